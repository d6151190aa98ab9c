package com.alletia.block;

import com.mojang.serialization.MapCodec;
import com.alletia.compat.ItemInteractionResult;
import com.alletia.item.WarheadMissileItem;
import com.alletia.item.WorldBreakerItem;
import com.alletia.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * One cell of the 3x3 frame that surrounds a missile launcher. The frame is an invisible deck;
 * breaking a frame block takes the launcher at the centre with it, and interacting with any
 * frame block opens the launcher's terminal.
 */
public class LauncherFrameBlock extends Block {
    public static final MapCodec<LauncherFrameBlock> CODEC = MapCodec.unit(() -> null);

    /** Position within the 3x3 ring; (1, 1) is the centre that holds the launcher body. */
    public static final IntegerProperty PART_X = IntegerProperty.create("part_x", 0, 2);

    /**
     * The z counterpart of PART_X, with the same 0..2 range and (1, 1) as the centre.
     */
    public static final IntegerProperty PART_Z = IntegerProperty.create("part_z", 0, 2);

    /** The platform deck, 9 of 16 px tall. */
    private static final VoxelShape DECK = Shapes.box(0, 0, 0, 1, 0.5625, 1);

    public LauncherFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(defaultBlockState()
            .setValue(PART_X, 0)
            .setValue(PART_Z, 0));
    }

    /** The frame cell at offset (dx, dz) from the launcher centre. */
    public static BlockState part(int dx, int dz) {
        // dx and dz must be in -1..1; anything else falls outside PART_X/PART_Z and setValue
        // rejects it. For example, part(-1, 1) gives (0, 2), and part(0, 0) gives the centre cell
        // (1, 1).
        return ModBlocks.LAUNCHER_FRAME.get().defaultBlockState()
            .setValue(PART_X, dx + 1)
            .setValue(PART_Z, dz + 1);
    }

    /** The launcher body's position for a frame cell (the inverse of {@link #part}). */
    public static BlockPos centre(BlockPos framePos, BlockState state) {
        // The centre stays on the same y. For example, PART_X=0, PART_Z=2 offsets by (+1, 0, -1).
        return framePos.offset(1 - state.getValue(PART_X), 0, 1 - state.getValue(PART_Z));
    }

    @Override
    public MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART_X, PART_Z);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every cell has the same outline. With no collision override, collision follows this
        // shape too.
        return DECK;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // No model is drawn, but the DECK outline and collision still apply.
        return RenderShape.INVISIBLE;
    }

    protected ItemInteractionResult alletia$useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // missile and world breaker items skip the frame's own interaction
        if (stack.getItem() instanceof WarheadMissileItem || stack.getItem() instanceof WorldBreakerItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // every frame reaches the one terminal, at the centre
        return MissileLauncherBlock.openTerminal(level, centre(pos, state), player);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos centre = centre(pos, state);
        // This runs only on the server and only while the body is still there, so breaking a
        // second frame cell adds nothing.
        if (!level.isClientSide() && level.getBlockState(centre).is(ModBlocks.MISSILE_LAUNCHER.get())) {
            if (player.isCreative()) {
                // In creative the body is removed with drops suppressed, while neighbours and
                // clients are still told.
                level.setBlock(centre, Blocks.AIR.defaultBlockState(), Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
            } else {
                // survival mining breaks the launcher body with its drops
                level.destroyBlock(centre, true, player);
            }
        }
        // The super call handles the frame block's own break.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        // This runs after removal, so the frame's old state is still needed to find the centre. In
        // survival the body is already gone from playerWillDestroy, so it does not drop twice.
        BlockPos centre = centre(pos, state);
        // frame removed by other means while the launcher stands: the launcher goes too
        if (!level.getBlockState(pos).is(this) && level.getBlockState(centre).is(ModBlocks.MISSILE_LAUNCHER.get())) {
            level.destroyBlock(centre, true);
        }
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
    }

    /** The launcher body at the centre of the installation containing {@code pos}, frame or body. */
    @Nullable
    public static BlockPos launcherAt(Level level, BlockPos pos) {
        // Any block that is neither a frame nor a launcher body yields null.
        BlockState state = level.getBlockState(pos);
        if (state.is(ModBlocks.MISSILE_LAUNCHER.get())) {
            return pos;
        }
        if (state.is(ModBlocks.LAUNCHER_FRAME.get())) {
            return centre(pos, state);
        }
        return null;
    }
    @Override
    public InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return alletia$useItemOn(stack, state, level, pos, player, hand, hit).result();
    }
}
