/*
 * Runs the assembly table block. The block state holds only the horizontal FACING, set at
 * placement so the table faces its placer. Everything about a build lives in
 * AssemblyTableBlockEntity. A click on the server reads the entity's state and either collects a
 * DONE warhead for the player or opens the bench for a server player. The client only returns the
 * shared result. Both sides get a ticker, so the entity receives clientTick on the client and
 * serverTick on the server on every tick.
 */
package com.alletia.block;

import com.alletia.Compat;
import com.alletia.block.entity.AssemblyTableBlockEntity;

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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The assembly table. A click opens the bench, or hands over the finished warhead; the build
 * itself runs in AssemblyTableBlockEntity.
 */
public class AssemblyTableBlock extends Block implements EntityBlock {

    public AssemblyTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is the default, so a state made without any placement context still has a valid
        // FACING.
        this.registerDefaultState(this.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be registered here; setValue on a property the state definition lacks
        // throws, so the constructor and placement would both fail without it.
        builder.add(HorizontalDirectionalBlock.FACING);
    }

    /**
     * With getOpposite, a player looking north places a table whose FACING is south.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placing player.
        return defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server acts. A missing entity, or an entity of another type, does nothing. A
        // player who is not a ServerPlayer can still collect a DONE warhead, but for them the
        // bench never opens.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AssemblyTableBlockEntity table) {
            // A finished warhead is collected; otherwise the bench opens.
            if (table.state() == AssemblyTableBlockEntity.State.DONE) table.collect(player);
            else if (player instanceof ServerPlayer serverPlayer) table.open(serverPlayer);
        }
        // The same result comes back whether a warhead was collected, the bench opened or nothing
        // happened; only the side decides it.
        return Compat.success(level.isClientSide());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AssemblyTableBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // This ticker runs on both sides, unlike a server-only one. Each lambda ignores an entity
        // that is not an AssemblyTableBlockEntity.
        return level.isClientSide()
                ? (lvl, pos, st, be) -> {
                    if (be instanceof AssemblyTableBlockEntity table) table.clientTick();
                }
                : (lvl, pos, st, be) -> {
                    if (be instanceof AssemblyTableBlockEntity table) table.serverTick();
                };
    }
}
