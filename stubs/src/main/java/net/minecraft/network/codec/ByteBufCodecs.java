// Stand-in of Minecraft: stream codecs of common types.
package net.minecraft.network.codec;

import java.io.IOException;
import java.io.UncheckedIOException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    /** A UTF-8 string of at most 32767 chars, length-prefixed. */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, s) -> new FriendlyByteBuf(buf).writeUtf(s),
            buf -> new FriendlyByteBuf(buf).readUtf());

    /** A compound in binary NBT. */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            (buf, tag) -> {
                try {
                    NbtIo.write(tag, new ByteBufOutputStream(buf));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            },
            buf -> {
                try {
                    // This read passes no size quota, unlike Minecraft's network read, which caps
                    // a received compound at a fixed byte count.
                    return NbtIo.read(new ByteBufInputStream(buf));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });

    private ByteBufCodecs() {
    }
}
