// Stand-in of Minecraft: how a synched entity value is sent and copied.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface EntityDataSerializer<T> {
    StreamCodec<? super FriendlyByteBuf, T> codec();

    /** A copy safe to hand to another side (immutable values return themselves). */
    default T copy(T value) {
        return value;
    }

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super FriendlyByteBuf, T> codec) {
        return () -> codec;
    }
}
