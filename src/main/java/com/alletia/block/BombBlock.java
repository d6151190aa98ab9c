/*
 * Implements a placeable bomb whose warhead form fixes its outline and collision boxes, while its
 * block entity holds the warhead, the countdown and an exhibit flag. Players arm it with a
 * bare-handed click or with flint and steel or a fire charge, and a redstone signal can also arm
 * it. Sneak-clicking disarms an armed bomb or shows an unarmed bomb's info. The ARMED state
 * property decides whether a server ticker exists, so the countdown runs only while armed. Drops
 * and pick-block both rebuild the warhead item from the block entity.
 */
package com.alletia.block;

import com.alletia.Compat;
import com.alletia.block.entity.BombBlockEntity;
import com.alletia.compat.ItemInteractionResult;
import com.alletia.item.WarheadBombItem;
import com.alletia.registry.ModArsenal;
import com.alletia.warhead.Warhead;

import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class BombBlock extends Block implements EntityBlock {

    /**
     * Reaches a quarter block past each side and half a block above, giving a 1.5 by 1.5 by 1.5
     * box. getShape uses it only as the outline of a corrupted warhead.
     */
    private static final VoxelShape BIG = Shapes.box(-0.25, 0, -0.25, 1.25, 1.5, 1.25);

    /**
     * Defaults to false; getTicker reads it to decide whether the countdown ticks at all.
     */
    public static final BooleanProperty ARMED = BooleanProperty.create("armed");
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;

    private final Warhead.Form form;
    /**
     * Computed once per block instance from the form. The box is the same for every FACING value
     * and is never rotated.
     */
    private final VoxelShape shape;

    public BombBlock(Warhead.Form form, BlockBehaviour.Properties properties) {
        super(properties);
        this.form = form;
        this.shape = shapeFor(form);
        // Unarmed and facing north by default; getStateForPlacement replaces only the facing.
        this.registerDefaultState(this.defaultBlockState().setValue(ARMED, false).setValue(FACING, Direction.NORTH));
    }

    public Warhead.Form form() {
        return form;
    }

    /**
     * Boxes are in block units from 0 to 1; TORPEDO, for example, spans the full x width, 0.375 in
     * z and 0.4375 high. The switch expression has no default, so every Form constant needs a case
     * here or the code won't compile.
     */
    private static VoxelShape shapeFor(Warhead.Form form) {
        return switch (form) {
            case SHELL     -> Shapes.box(0.125, 0, 0.3125, 0.875, 0.375, 0.6875);
            case SUITCASE  -> Shapes.box(0.125, 0, 0.25, 0.875, 0.625, 0.75);
            case GRAVITY   -> Shapes.box(0.0625, 0, 0.3125, 0.9375, 0.5, 0.6875);
            case SPHERE    -> Shapes.box(0.1875, 0, 0.1875, 0.8125, 0.625, 0.8125);
            case CYLINDER  -> Shapes.box(0.125, 0, 0.3125, 0.875, 0.625, 0.6875);
            case TORPEDO   -> Shapes.box(0, 0, 0.3125, 1, 0.4375, 0.6875);
            case CONE      -> Shapes.box(0.25, 0, 0.25, 0.75, 0.875, 0.75);
            case MINE      -> Shapes.box(0.125, 0, 0.125, 0.875, 0.25, 0.875);
            case GRENADE   -> Shapes.box(0.3125, 0, 0.3125, 0.6875, 0.5, 0.6875);
            case MISSILE   -> Shapes.box(0.25, 0, 0.25, 0.75, 1, 0.75);
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ARMED, FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placer; a player looking north places a bomb facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Affects only the outline and hit box. If the block entity isn't there yet, the form's
        // own shape is used.
        return level.getBlockEntity(pos) instanceof BombBlockEntity bomb && bomb.warhead().is(Warhead.Trait.CORRUPTED)
                ? BIG : shape;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Always the form box, so a corrupted bomb's enlarged outline never blocks movement.
        return shape;
    }

    /**
     * Returns the compat result, which useItemOn unwraps. The warhead-item check runs first so
     * that item's own use takes over from any block handling.
     */
    protected ItemInteractionResult alletia$useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Warhead items skip the block interaction and fall through to the item's own use.
        if (stack.getItem() instanceof WarheadBombItem) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        // Flint and steel / fire charge lights the fuse.
        if ((stack.is(Items.FLINT_AND_STEEL) || stack.is(Items.FIRE_CHARGE)) && !state.getValue(ARMED)
                && level.getBlockEntity(pos) instanceof BombBlockEntity bomb) {
            // Only the server changes the bomb; the client merely reports success.
            if (!level.isClientSide()) {
                // Lighting the fuse also clears exhibit status.
                bomb.setExhibit(false);
                // Passes the clicking player, whereas redstone arming passes null.
                bomb.arm(player);
                Compat.message(player, Component.translatable("message.alletia.bomb_armed",
                        bomb.displayName(), String.valueOf(bomb.secondsLeft())).withStyle(ChatFormatting.RED), true);
            }
            // Success is flagged on the client side and a plain consume on the server.
            return ItemInteractionResult.sidedSuccess(level.isClientSide());
        }
        // Other items, and fire items on a bomb that is already armed, end up here.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client always reports SUCCESS without inspecting the block entity; the server makes
        // the real decision.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof BombBlockEntity bomb)) return InteractionResult.PASS;

        // An exhibit bomb only shows its info; a bare-handed click doesn't arm it.
        if (bomb.exhibit()) {
            Compat.message(player, Component.translatable("message.alletia.exhibit_bomb",
                    bomb.displayName(), String.valueOf(bomb.warhead().radius())).withStyle(ChatFormatting.GOLD), true);
            return InteractionResult.CONSUME;
        }

        // An armed bomb is disarmed by a sneak-click, while a plain click only reports the seconds
        // left.
        if (state.getValue(ARMED)) {
            if (player.isShiftKeyDown()) {
                bomb.disarm();
                Compat.message(player, Component.translatable("message.alletia.bomb_disarmed",
                        bomb.displayName()).withStyle(ChatFormatting.GREEN), true);
            } else {
                Compat.message(player, Component.translatable("message.alletia.bomb_counting",
                        bomb.displayName(), String.valueOf(bomb.secondsLeft())).withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.CONSUME;
        }

        // Sneaking on an unarmed bomb shows its radius instead of arming it.
        if (player.isShiftKeyDown()) {
            Compat.message(player, Component.translatable("message.alletia.bomb_info",
                    bomb.displayName(), String.valueOf(bomb.warhead().radius())).withStyle(ChatFormatting.AQUA), true);
            return InteractionResult.CONSUME;
        }

        // Unlike the fire-item path, no exhibit reset is needed here because exhibits already
        // returned above.
        bomb.arm(player);
        Compat.message(player, Component.translatable("message.alletia.bomb_armed",
                bomb.displayName(), String.valueOf(bomb.secondsLeft())).withStyle(ChatFormatting.RED), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, @Nullable Orientation orientation, boolean movedByPiston) {
        // Any neighbour update while a signal is present arms the bomb. Bombs that are already
        // armed are skipped, so arm is not called twice.
        if (level.isClientSide() || state.getValue(ARMED) || !level.hasNeighborSignal(pos)) return;
        // There is no player behind a redstone signal, hence null.
        if (level.getBlockEntity(pos) instanceof BombBlockEntity bomb) bomb.arm(null);
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Without the block entity in the loot parameters, the bomb drops nothing.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof BombBlockEntity bomb) {
            if (bomb.exhibit()) {
                return Collections.emptyList(); // exhibits drop nothing
            }
            // Building the item from the warhead carries its data over into the drop.
            return List.of(ModArsenal.stack(bomb.warhead()));
        }
        return Collections.emptyList();
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Pick-block gives the same warhead item as a break would, and this includes exhibits.
        return level.getBlockEntity(pos) instanceof BombBlockEntity bomb
                ? ModArsenal.stack(bomb.warhead())
                : super.getCloneItemStack(level, pos, state, includeData);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BombBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns null on the client and while unarmed, so tickCountdown runs only server-side on
        // armed bombs.
        return level.isClientSide() || !state.getValue(ARMED) ? null : (lvl, pos, st, be) -> {
            if (be instanceof BombBlockEntity bomb) bomb.tickCountdown();
        };
    }

    @Override
    public InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The platform's override delegates to the compat method and keeps only its
        // InteractionResult.
        return alletia$useItemOn(stack, state, level, pos, player, hand, hit).result();
    }
}
