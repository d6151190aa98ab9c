/*
 * Carries one ride's state: four floats, a packed int and a handling mode ordinal. The codec
 * writes the floats and the int at fixed width and the ordinal as a varint. A five-argument
 * constructor fills the ordinal from the local driver.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;
import com.alletia.vehicle.Handling;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One ride's state. {@code handling} is the ordinal of the {@link Handling} mode.
 */
public record VehicleStatePayload(float a, float b, float c, float d, int packed, int handling)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VehicleStatePayload> TYPE =
            new CustomPacketPayload.Type<>(AlleTiaMod.id("vehicle_state"));

    /** Fills {@code handling} from this client's own driving mode. */
    public VehicleStatePayload(float a, float b, float c, float d, int packed) {
        // Reads Handling.localDriver() when the payload is built, while decoding uses the
        // six-argument form, so a received packet keeps the sender's ordinal rather than the
        // receiver's.
        this(a, b, c, d, packed, Handling.localDriver().mode().ordinal());
    }

    /**
     * The decoder reads inside a constructor call, and Java evaluates arguments left to right, so
     * the reads follow this write order.
     */
    public static final StreamCodec<FriendlyByteBuf, VehicleStatePayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeFloat(pkt.a());
                buf.writeFloat(pkt.b());
                buf.writeFloat(pkt.c());
                buf.writeFloat(pkt.d());
                buf.writeInt(pkt.packed());
                buf.writeVarInt(pkt.handling());
            },
            buf -> new VehicleStatePayload(buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
