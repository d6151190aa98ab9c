package com.alletia.block;

import com.alletia.block.entity.AirRaidSirenBlockEntity;

import net.minecraft.core.BlockPos;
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

import org.jetbrains.annotations.Nullable;

/**
 * The air-raid siren. It sounds while powered and during an alert; AirRaidSirenBlockEntity plays
 * it, and SOUNDING lights it.
 */
public class AirRaidSirenBlock extends Block implements EntityBlock {

    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final BooleanProperty SOUNDING = BooleanProperty.create("sounding");

    public AirRaidSirenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(POWERED, false).setValue(SOUNDING, false));
    }

    /** Lights or darkens the siren at {@code pos}. */
    public static void setSounding(Level level, BlockPos pos, boolean sounding) {
        BlockState state = level.getBlockState(pos);
        // An idle siren asks for false on every tick, so the state is written only when it changes.
        if (state.getValue(SOUNDING) != sounding) level.setBlock(pos, state.setValue(SOUNDING, sounding), Block.UPDATE_ALL);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED, SOUNDING);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, @Nullable Orientation orientation, boolean movedByPiston) {
        boolean powered = level.hasNeighborSignal(pos);
        // Power lights the siren at once. When the power goes, the entity's tick darkens it once
        // no alert is left.
        if (!level.isClientSide() && powered != state.getValue(POWERED)) {
            level.setBlock(pos, state.setValue(POWERED, powered).setValue(SOUNDING, powered || state.getValue(SOUNDING)), Block.UPDATE_ALL);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AirRaidSirenBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide() ? null : (lvl, pos, st, be) -> {
            if (be instanceof AirRaidSirenBlockEntity siren) siren.tickServer();
        };
    }
}
