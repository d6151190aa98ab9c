/*
 * Runs the launch console block. A click from a server player opens the panel on
 * LaunchConsoleBlockEntity. A scheduled block tick asks that entity to clear ACTIVE. The block
 * returns no ticker, so the entity gets no per-tick calls. That scheduled tick is the only timed
 * step, and the only path in this class that leads to ACTIVE being turned off.
 */
package com.alletia.block;

import com.alletia.Compat;
import com.alletia.block.entity.LaunchConsoleBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The launch console. A click opens its panel; ACTIVE lights it after a launch until the block
 * tick LaunchConsoleBlockEntity schedules turns it off.
 */
public class LaunchConsoleBlock extends Block implements EntityBlock {

    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public LaunchConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The console starts dark until a launch lights it.
        this.registerDefaultState(this.defaultBlockState().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The ServerPlayer check keeps panel opening on the server; on the client the click only
        // returns a result.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof LaunchConsoleBlockEntity console) {
            console.openPanel(serverPlayer);
        }
        return Compat.success(level.isClientSide());
    }

    /**
     * This runs only when a tick has been scheduled for this position. Resetting the state is left
     * to the entity's clearActive rather than done here. If the entity is gone, nothing is
     * cleared.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof LaunchConsoleBlockEntity console) console.clearActive();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaunchConsoleBlockEntity(pos, state);
    }
}
