package com.alletia.block;

import com.alletia.Compat;
import com.alletia.block.entity.NukeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The nuke block. A click or a redstone signal arms it; the fuse lives in NukeBlockEntity, and
 * ARMED lights the casing.
 */
public class NukeBlock extends Block implements EntityBlock {

    public static final BooleanProperty ARMED = BooleanProperty.create("armed");

    public NukeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(ARMED, false));
    }

    /** Arms the warhead at {@code pos}; an armed one keeps its running fuse. */
    public static void arm(Level level, BlockPos pos, BlockState state, @Nullable Player by) {
        if (level.getBlockEntity(pos) instanceof NukeBlockEntity nuke) {
            nuke.arm(by);
            if (nuke.armed()) level.setBlock(pos, state.setValue(ARMED, true), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ARMED);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide()) arm(level, pos, state, player);
        return Compat.success(level.isClientSide());
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, @Nullable Orientation orientation, boolean movedByPiston) {
        // Arms in the neighbour update itself. Losing the signal does not disarm it.
        if (!level.isClientSide() && level.hasNeighborSignal(pos)) arm(level, pos, state, null);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NukeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks whatever ARMED shows: an entity armed on its own sets ARMED on its next server tick.
        return (lvl, pos, st, be) -> {
            if (be instanceof NukeBlockEntity nuke) NukeBlockEntity.serverTick(lvl, pos, st, nuke);
        };
    }
}
