/*
 * Carries a single corruption effect event. It holds a world position as three doubles and four
 * integers: radius, spec, core and event. The codec writes the doubles first and then the four
 * varints. The reader must consume them in exactly that order, or the values shift into the wrong
 * fields.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One-shot corruption FX at a position, with radius, spec, core and event values. */
public record CorruptFxPayload(double x, double y, double z, int radius, int spec, int core, int event)
        implements CustomPacketPayload {
    public static final Type<CorruptFxPayload> TYPE = new Type<>(AlleTiaMod.id("corrupt_fx"));
    public static final StreamCodec<FriendlyByteBuf, CorruptFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeDouble(p.x()); buf.writeDouble(p.y()); buf.writeDouble(p.z());
                buf.writeVarInt(p.radius()); buf.writeVarInt(p.spec());
                buf.writeVarInt(p.core());
                buf.writeVarInt(p.event()); },
            buf -> new CorruptFxPayload(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
