/*
 * Reports one blast's crater progress as five varints: id, spec, permille, front and radius.
 * Permille runs in thousandths, so 500 is halfway. The writer and reader use the same field order,
 * which any new field must keep matching on both sides of the codec.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Crater progress of one blast: progress in permille, current front and final radius. */
public record CraterProgressPayload(int id, int spec, int permille, int front, int radius) implements CustomPacketPayload {
    public static final Type<CraterProgressPayload> TYPE = new Type<>(AlleTiaMod.id("crater_progress"));
    public static final StreamCodec<FriendlyByteBuf, CraterProgressPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.id()); buf.writeVarInt(p.spec());
                buf.writeVarInt(p.permille()); buf.writeVarInt(p.front()); buf.writeVarInt(p.radius()); },
            buf -> new CraterProgressPayload(buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
