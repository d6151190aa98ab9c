/*
 * Sends a launch console's state from server to client so the targeting screen can open. The state
 * is the console position, the target coordinates, whether a pad was found, a missile id, a silo
 * flag, a maximum range and a rocket index. The codec's write order and read order must match
 * field for field. Like ConsoleActionPayload, it ships the rocket index shifted by one so
 * NO_ROCKET encodes as zero.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: open the targeting screen for a launch console. */
public record OpenConsolePayload(
        BlockPos console,
        int x, int y, int z,
        boolean padFound,
        String missileId,
        boolean silo,
        int maxRange,
        int rocket) implements CustomPacketPayload {

    /** No rocket to show. */
    public static final int NO_ROCKET = -1;

    /**
     * Channel id shared by both sides; payloads are matched to this codec by this type.
     */
    public static final CustomPacketPayload.Type<OpenConsolePayload> TYPE =
            new CustomPacketPayload.Type<>(AlleTiaMod.id("open_console"));

    public static final StreamCodec<FriendlyByteBuf, OpenConsolePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBlockPos(payload.console());
                buffer.writeVarInt(payload.x());
                buffer.writeVarInt(payload.y());
                buffer.writeVarInt(payload.z());
                buffer.writeBoolean(payload.padFound());
                // Both writer and reader cap the id at 64 characters, and writing a longer id
                // makes encoding fail.
                buffer.writeUtf(payload.missileId(), 64);
                buffer.writeBoolean(payload.silo());
                // Written as a VarInt, which costs more bytes for larger ranges and five bytes for
                // any negative one.
                buffer.writeVarInt(payload.maxRange());
                buffer.writeVarInt(payload.rocket() + 1); // -1 → 0
            },
            buffer -> new OpenConsolePayload(
                    buffer.readBlockPos(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readBoolean(), buffer.readUtf(64),
                    buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt() - 1));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
