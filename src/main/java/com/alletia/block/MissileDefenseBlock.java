/*
 * Connects the missile defence battery block to MissileDefenseBlockEntity. That entity gets
 * tickServer on every server tick, and the client gets no ticker. READY is the only state
 * property, and setReady rewrites it at a given position.
 */
package com.alletia.block;

import com.alletia.block.entity.MissileDefenseBlockEntity;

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

import org.jetbrains.annotations.Nullable;

/**
 * The missile defence battery. MissileDefenseBlockEntity watches the sky and fires; READY lights
 * the battery while it is loaded.
 */
public class MissileDefenseBlock extends Block implements EntityBlock {

    public static final BooleanProperty READY = BooleanProperty.create("ready");

    public MissileDefenseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new battery is loaded.
        this.registerDefaultState(this.defaultBlockState().setValue(READY, true));
    }

    public static void setReady(Level level, BlockPos pos, boolean ready) {
        // This writes the state and sends a full block update on every call, even when READY
        // already holds the value, so calling it every tick updates the block every tick. It reads
        // whatever state is at pos, and setValue throws if that state has no READY property.
        level.setBlock(pos, level.getBlockState(pos).setValue(READY, ready), Block.UPDATE_ALL);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(READY);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MissileDefenseBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null on the client, so tickServer runs only on the server, and only for an entity of the
        // expected type.
        return level.isClientSide() ? null : (lvl, pos, st, be) -> {
            if (be instanceof MissileDefenseBlockEntity defense) defense.tickServer();
        };
    }
}
