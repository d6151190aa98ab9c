/*
 * Carries one tsunami's rays so they can be sent over the network, keyed by an id, centred on (x,
 * z) and paired with a sea value. The codec writes the header fields, then a ray count and one
 * short distance plus one byte height per ray, and the decoder reads them back in that same order.
 * The decoder also limits how many rays it builds, and spent() reports a payload that carries no
 * rays.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The rays of one tsunami around {@code (x, z)}: for each ray, how far it travelled
 * ({@code distance}) and how high the water rose there ({@code height}).
 */
public record TsunamiPayload(int id, double x, double z, int sea, short[] distance, byte[] height)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TsunamiPayload> TYPE =
            new CustomPacketPayload.Type<>(AlleTiaMod.id("tsunami"));

    /**
     * True when no rays are carried, which includes a decoded packet whose count came out as zero.
     */
    public boolean spent() {
        return distance.length == 0;
    }

    public static final StreamCodec<FriendlyByteBuf, TsunamiPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.id());
                buf.writeDouble(payload.x());
                buf.writeDouble(payload.z());
                buf.writeVarInt(payload.sea());
                buf.writeVarInt(payload.distance().length);
                // Pairs are interleaved, with one distance then its height, and height is read at
                // the same indices as distance, so the two arrays are expected to match
                // one-to-one.
                for (int i = 0; i < payload.distance().length; i++) {
                    buf.writeShort(payload.distance()[i]);
                    buf.writeByte(payload.height()[i]);
                }
            },
            buf -> {
                int id = buf.readVarInt();
                double x = buf.readDouble();
                double z = buf.readDouble();
                int sea = buf.readVarInt();
                // Capped so a malformed packet cannot force a huge allocation.
                int count = Math.min(buf.readVarInt(), buf.readableBytes() / 3);
                // Each ray takes three bytes, two for the short and one for the byte, so with 30
                // bytes left a declared count of 1000 yields 10 rays.
                short[] distance = new short[count];
                byte[] height = new byte[count];
                for (int i = 0; i < count; i++) {
                    distance[i] = buf.readShort();
                    height[i] = buf.readByte();
                }
                return new TsunamiPayload(id, x, z, sea, distance, height);
            });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
