package com.alletia.block;

import com.alletia.block.entity.MissileLauncherBlockEntity;
import com.alletia.compat.ItemInteractionResult;
import com.alletia.item.WarheadMissileItem;
import com.alletia.item.WorldBreakerItem;
import com.alletia.launcher.LauncherGeometry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The body of a missile launcher, at the centre of its 3x3 frame. Placing it lays the frame and
 * turns the rail to FACING; a click on the body or any frame cell opens the operator terminal.
 */
public class MissileLauncherBlock extends Block implements EntityBlock {

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    /** The platform deck, as high as the frame's. */
    private static final VoxelShape DECK = Shapes.box(0, 0, 0, 1, LauncherGeometry.DECK_TOP, 1);

    public MissileLauncherBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    /** Opens the terminal of the launcher at {@code pos} for a player. */
    public static InteractionResult openTerminal(Level level, BlockPos pos, Player player) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof MissileLauncherBlockEntity launcher) {
            launcher.openTerminal(serverPlayer);
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The rail points the way the placing player looks.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (level.isClientSide()) return;
        // The eight frame cells around the body; whatever stood there is replaced.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) level.setBlock(pos.offset(dx, 0, dz), LauncherFrameBlock.part(dx, dz), Block.UPDATE_ALL);
            }
        }
        if (level.getBlockEntity(pos) instanceof MissileLauncherBlockEntity launcher) {
            launcher.initialiseFacing(state.getValue(FACING).toYRot());
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return DECK;
    }

    protected ItemInteractionResult alletia$useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // missile and world breaker items load the rail through their own use, as on the frame
        if (stack.getItem() instanceof WarheadMissileItem || stack.getItem() instanceof WorldBreakerItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return openTerminal(level, pos, player);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MissileLauncherBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The server runs the sequence; the client eases the head, counts the sequence down between
        // updates and plays the launch effects.
        return level.isClientSide()
                ? (lvl, pos, st, be) -> {
                    if (be instanceof MissileLauncherBlockEntity launcher) {
                        launcher.tickTurret();
                        launcher.tickClientCountdown();
                        com.alletia.client.launcher.LauncherClientFx.tick(launcher);
                    }
                }
                : (lvl, pos, st, be) -> {
                    if (be instanceof MissileLauncherBlockEntity launcher) launcher.serverTick();
                };
    }

    @Override
    public InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return alletia$useItemOn(stack, state, level, pos, player, hand, hit).result();
    }
}
