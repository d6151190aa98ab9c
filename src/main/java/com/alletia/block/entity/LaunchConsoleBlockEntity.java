/*
 * Stores one target position and fires the nearest launch pad found in a cube around the console.
 * openPanel and launch both find that pad with findPad on each call; no pad reference is stored.
 * The panel payload carries the aim point, the pad's loaded warhead id, whether that pad has a
 * silo, and the configured strike range. launch checks pad, target and the remote-strike flag in
 * that order, then hands the target to the pad and starts its sequence. A started sequence sets
 * the block's ACTIVE state and queues a block tick, and clearActive turns ACTIVE back off. The
 * target is the only state saved and loaded.
 */
package com.alletia.block.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.NuclearConfig;
import com.alletia.block.LaunchConsoleBlock;
import com.alletia.network.ModNetwork;
import com.alletia.network.OpenConsolePayload;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModSounds;
import com.alletia.system.SiloDoors;
import com.alletia.warhead.Warheads;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The Launch Console's brain — a panel that fires the nearest {@link LaunchPadBlockEntity}
 * within reach at the target coordinates set on the console. Remote strikes can be disabled in
 * {@link NuclearConfig}.
 *
 * <p>The panel is opened by an {@link OpenConsolePayload}; FIRE ends up in {@link #launch}.
 *
 * <p>Targeted coordinates persist on the entity, so a console keeps its orders.
 */
public class LaunchConsoleBlockEntity extends BlockEntity {
    /**
     * Half-width of the search cube: offsets run from -8 to 8 on each axis, so 17 × 17 × 17 = 4913
     * positions are checked, the console's own included.
     */
    private static final int PAD_REACH = 8;

    @Nullable private BlockPos target;

    public LaunchConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAUNCH_CONSOLE.get(), pos, state);
    }

    @Nullable
    public BlockPos target() {
        return target;
    }

    public void setTarget(BlockPos target) {
        this.target = target;
        setChanged();
    }

    /** Open the panel for {@code player}, reporting the nearest pad's missile and silo. */
    public void openPanel(ServerPlayer player) {
        // With no target set, the panel opens aimed at the console itself.
        BlockPos aim = target != null ? target : worldPosition;
        LaunchPadBlockEntity pad = findPad();
        // Empty when no pad is found or the pad is not loaded. The World Breaker warhead is sent
        // under its own missile id; any other warhead is sent by its warhead id.
        String missile = pad != null && pad.loaded()
                ? (pad.warhead() == Warheads.WORLD_BREAKER
                    ? "world_breaker_missile"
                    : pad.warhead().id())
                : "";
        // The fifth argument says whether a pad was found. The last argument is -1 where the
        // launch complex sends its rocket ordinal.
        ModNetwork.sendTo(player, new OpenConsolePayload(worldPosition, aim.getX(), aim.getY(),
                aim.getZ(), pad != null, missile, pad != null && SiloDoors.hasSilo(level, pad.getBlockPos()),
                NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE), -1));
    }

    /** The nearest Launch Pad within reach, or {@code null}. */
    @Nullable
    public LaunchPadBlockEntity findPad() {
        if (level == null) return null;
        LaunchPadBlockEntity best = null;
        // Comparison uses a strict less-than, so on equal distances the pad found first in scan
        // order (dx, then dy, then dz, each from -8 upward) is kept.
        double bestDist = Double.MAX_VALUE;
        for (int dx = -PAD_REACH; dx <= PAD_REACH; dx++) {
            for (int dy = -PAD_REACH; dy <= PAD_REACH; dy++) {
                for (int dz = -PAD_REACH; dz <= PAD_REACH; dz++) {
                    BlockPos scan = worldPosition.offset(dx, dy, dz);
                    if (level.getBlockEntity(scan) instanceof LaunchPadBlockEntity pad) {
                        // Squared distance is enough for ranking; a pad at offset (3, 0, 4) scores
                        // 9 + 16 = 25.
                        double dist = scan.distSqr(worldPosition);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = pad;
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Fire the nearest pad at the console's target. */
    public LaunchPadBlockEntity.Result launch(@Nullable ServerPlayer player) {
        // Off the server this returns EMPTY and sends no message.
        if (!(level instanceof ServerLevel server)) return LaunchPadBlockEntity.Result.EMPTY;
        LaunchPadBlockEntity pad = findPad();
        if (pad == null) {
            say(player, "message.alletia.no_pad_found", ChatFormatting.RED);
            return LaunchPadBlockEntity.Result.EMPTY;
        }
        if (target == null) {
            say(player, "message.alletia.no_target_set", ChatFormatting.RED);
            return LaunchPadBlockEntity.Result.NO_TARGET;
        }
        // A disabled remote strike is reported to callers as OUT_OF_RANGE, although the player
        // sees the remote_disabled message.
        if (!NuclearConfig.flag(NuclearConfig.REMOTE_STRIKES)) {
            say(player, "message.alletia.remote_disabled", ChatFormatting.RED);
            return LaunchPadBlockEntity.Result.OUT_OF_RANGE;
        }

        pad.setTarget(target);
        LaunchPadBlockEntity.Result result = pad.beginLaunch();
        // Only SEQUENCE_STARTED lights the console, plays the confirm sound and queues a tick.
        // Every other result becomes a red message from the result's own key, with the strike
        // range as its argument.
        if (result == LaunchPadBlockEntity.Result.SEQUENCE_STARTED) {
            server.setBlock(worldPosition, getBlockState().setValue(LaunchConsoleBlock.ACTIVE, true), Block.UPDATE_ALL);
            server.playSound(null, worldPosition, ModSounds.CONSOLE_CONFIRM.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
            if (player != null) {
                Compat.message(player, Component.translatable("message.alletia.launched",
                        target.getX() + ", " + target.getY() + ", " + target.getZ())
                        .withStyle(ChatFormatting.RED), true);
            }
            // Queues a block tick on this console's block 200 ticks from now.
            server.scheduleTick(worldPosition, getBlockState().getBlock(), 200);
        } else if (player != null) {
            Compat.message(player, Component.translatable(
                    result.messageKey(),
                    String.valueOf(NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE))).withStyle(ChatFormatting.RED), true);
        }
        return result;
    }

    /** Turn the console's {@code active} state back off. */
    public void clearActive() {
        // Skips the block update when ACTIVE is already off.
        if (level != null && getBlockState().getValue(LaunchConsoleBlock.ACTIVE)) {
            level.setBlock(worldPosition, getBlockState().setValue(LaunchConsoleBlock.ACTIVE, false), Block.UPDATE_ALL);
        }
    }

    private static void say(@Nullable ServerPlayer player, String key, ChatFormatting style) {
        if (player != null) Compat.message(player, Component.translatable(key).withStyle(style), true);
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        // The target is written only when one is set.
        if (target != null) Nbt.putBlockPos(tag, "Target", target);
        Nbt.write(output, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = Nbt.read(input);
        target = Nbt.getBlockPos(tag, "Target");
    }

}
