/*
 * Carries a console position, a target x/y/z, a launch flag and a rocket index from client to
 * server. The codec writes and reads the fields in one fixed order, and both sides must keep that
 * order.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: set the launch target and optionally launch. */
public record ConsoleActionPayload(BlockPos console, int x, int y, int z, boolean launch, int rocket) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ConsoleActionPayload> TYPE =
            new CustomPacketPayload.Type<>(AlleTiaMod.id("console_action"));

    public static final StreamCodec<FriendlyByteBuf, ConsoleActionPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBlockPos(payload.console());
                buffer.writeVarInt(payload.x());
                buffer.writeVarInt(payload.y());
                buffer.writeVarInt(payload.z());
                buffer.writeBoolean(payload.launch());
                // The index is shifted up by one so -1 (no rocket) travels as 0; the reader
                // subtracts one again, turning 0 back into -1 and 3 back into 2.
                buffer.writeVarInt(payload.rocket() + 1);
            },
            buffer -> new ConsoleActionPayload(
                    buffer.readBlockPos(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readBoolean(), buffer.readVarInt() - 1));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
