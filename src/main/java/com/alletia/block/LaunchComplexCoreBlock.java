/*
 * Runs the launch complex core block. FACING is taken from the placing player's look direction and
 * kept in the state. A click from a server player hands off to openPanel on
 * LaunchComplexBlockEntity. A server-only ticker calls serverTick on every tick, while the client
 * entity gets no ticker at all.
 */
package com.alletia.block;

import com.alletia.Compat;
import com.alletia.block.entity.LaunchComplexBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The core of a launch complex. The complex is built ahead of it, along FACING; a click opens its
 * panel, building the complex first if needed.
 */
public class LaunchComplexCoreBlock extends Block implements EntityBlock {

    /**
     * This reuses the vanilla horizontal facing property, so only the four horizontal directions
     * can be stored.
     */
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    public LaunchComplexCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is the default, so a state made without placement context is still valid.
        this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * There is no getOpposite here, so a player looking east places a core with FACING east.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The complex rises ahead of the placing player, the way they look.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client the player is never a ServerPlayer, so this check alone keeps the panel
        // server-side. A missing or foreign entity at pos does nothing.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof LaunchComplexBlockEntity core) {
            core.openPanel(serverPlayer);
        }
        // The result depends only on the side, not on whether a panel was opened.
        return Compat.success(level.isClientSide());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaunchComplexBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null on the client, so the entity's logic runs only on the server.
        return level.isClientSide() ? null : (lvl, pos, st, be) -> {
            if (be instanceof LaunchComplexBlockEntity core) core.serverTick();
        };
    }
}
