/*
 * Sends a ride's target block position together with a flag asking for the target to be cleared.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A ride's target position, or a request to clear it.
 */
public record VehicleTargetPayload(BlockPos target, boolean clear) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VehicleTargetPayload> TYPE =
            new CustomPacketPayload.Type<>(AlleTiaMod.id("vehicle_target"));

    public static final StreamCodec<FriendlyByteBuf, VehicleTargetPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.target());
                // The position is written even when clear is set, so every packet has the same
                // layout and the decoder needs no branch.
                buf.writeBoolean(pkt.clear());
            },
            buf -> new VehicleTargetPayload(buf.readBlockPos(), buf.readBoolean()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
