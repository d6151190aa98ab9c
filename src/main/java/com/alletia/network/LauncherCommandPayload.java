/*
 * Sends a launcher command from client to server: the launcher position, an Action, a yaw and
 * elevation, and a target position. Actions that need no angles or target are built with the of
 * factory, which fills those fields with zeros. The action travels as its enum ordinal, so the
 * order of Action's constants is part of the wire format.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: aim, set a target, direct a launch, or stow a launcher. */
public record LauncherCommandPayload(BlockPos launcher, Action action, float yaw, float elevation, BlockPos target) implements CustomPacketPayload {

    /**
     * Reordering or inserting constants changes what the ordinals already in use mean on the wire.
     */
    public enum Action {
        /** Set azimuth/elevation directly. */
        AIM,
        /** Set the target position. */
        TARGET,
        /** Let the launcher aim itself. */
        AUTO_AIM,
        /** Begin a launch. */
        LAUNCH,
        /** Abort the launch in progress. */
        ABORT,
        /** Stow the launcher. */
        STOW
    }

    public static final CustomPacketPayload.Type<LauncherCommandPayload> TYPE =
            new CustomPacketPayload.Type<>(AlleTiaMod.id("launcher_command"));

    /**
     * The decoder wraps any index with floorMod instead of failing; with six actions, 7 reads as
     * TARGET and -1 reads as STOW.
     */
    public static final StreamCodec<FriendlyByteBuf, LauncherCommandPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBlockPos(payload.launcher());
                buffer.writeVarInt(payload.action().ordinal());
                buffer.writeFloat(payload.yaw());
                buffer.writeFloat(payload.elevation());
                buffer.writeBlockPos(payload.target());
            },
            buffer -> new LauncherCommandPayload(
                    buffer.readBlockPos(),
                    Action.values()[Math.floorMod(buffer.readVarInt(), Action.values().length)],
                    buffer.readFloat(), buffer.readFloat(),
                    buffer.readBlockPos()));

    /**
     * Yaw and elevation are sent as 0.0 and the target as BlockPos.ZERO, so the payload always has
     * every field set.
     */
    public static LauncherCommandPayload of(final BlockPos launcher, final Action action) {
        return new LauncherCommandPayload(launcher, action, 0.0f, 0.0f, BlockPos.ZERO);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
