/*
 * Tells the client to open a launcher's terminal screen. Only the launcher's block position is
 * sent, so the codec writes and reads a single BlockPos.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: open a launcher's terminal screen. */
public record OpenLauncherPayload(BlockPos pos) implements CustomPacketPayload {

    /**
     * Registered id of the channel; a sender and a receiver must use the same type for the codec
     * to be picked.
     */
    public static final CustomPacketPayload.Type<OpenLauncherPayload> TYPE =
            new CustomPacketPayload.Type<>(AlleTiaMod.id("open_launcher"));

    public static final StreamCodec<FriendlyByteBuf, OpenLauncherPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeBlockPos(payload.pos()),
            buffer -> new OpenLauncherPayload(buffer.readBlockPos()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
