package com.alletia.block;

import com.mojang.serialization.MapCodec;
import com.alletia.Compat;
import com.alletia.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Blast Door: a heavy iron door. The two-block door geometry comes from {@link DoorBlock};
 * this subclass opens and shuts it by hand or by redstone, playing the blast door sound.
 */
public class BlastDoorBlock extends DoorBlock {
    public static final MapCodec<BlastDoorBlock> CODEC = MapCodec.unit(() -> null);

    public BlastDoorBlock(BlockBehaviour.Properties properties) {
        super(BlockSetType.IRON, properties);
    }

    @Override
    public MapCodec<? extends DoorBlock> codec() {
        return CODEC;
    }

    /** Toggles the door by hand, with the blast door sound on the server. */
    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                            BlockHitResult hit) {
        // Toggles from the current OPEN value. POWERED is left untouched, so a door opened by hand
        // stays open until the redstone level next changes.
        setOpen(player, level, state, pos, !state.getValue(OPEN));
        if (!level.isClientSide()) {
            level.playSound(null, pos, ModSounds.BLAST_DOOR.get(), SoundSource.BLOCKS, 1.1F, 1.0F);
        }
        return Compat.success(level.isClientSide());
    }

    /**
     * Checks redstone at this half and the other half; when the power changes, the door opens
     * while powered and closes when the power is cut.
     */
    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour,
                                @Nullable Orientation orientation, boolean movedByPiston) {
        // The lower half also reads the block above it, and the upper half the block below. This
        // lets a signal at either block of the door power both halves.
        boolean powered = level.hasNeighborSignal(pos)
            || level.hasNeighborSignal(pos.relative(state.getValue(HALF) == DoubleBlockHalf.LOWER
                ? Direction.UP : Direction.DOWN));
        // The door reacts only when the power differs from the stored POWERED value, so a steady
        // signal never overrides a door toggled by hand.
        if (!level.isClientSide() && powered != state.getValue(POWERED)) {
            // Plays the sound only when OPEN will actually flip. Power reaching a door already
            // opened by hand stays silent.
            if (powered != state.getValue(OPEN)) {
                level.playSound(null, pos, ModSounds.BLAST_DOOR.get(), SoundSource.BLOCKS, 1.1F, 1.0F);
            }
            // POWERED and OPEN are written together so the next check compares against this new
            // level. Flag 2 sends the change to clients.
            level.setBlock(pos, state.setValue(POWERED, powered).setValue(OPEN, powered), Block.UPDATE_CLIENTS);
        }
    }
}
