/*
 * Runs the launch pad block. The state holds a LOADED flag, and the shape is cut at the clamp
 * height where the missile stands. A LaunchPadBlockEntity holds the seated missile and runs the
 * launch. Each server tick calls tickSequence. A neighbour update that finds a signal calls launch
 * directly, and the entity decides whether anything happens. When the pad is broken, the same
 * entity is read from the loot parameters so that an exhibit pad drops nothing.
 */
package com.alletia.block;

import com.alletia.block.entity.LaunchPadBlockEntity;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The launch pad. Missiles are seated by the items used on it; LaunchPadBlockEntity runs the
 * launch, and a redstone signal fires a loaded pad at once.
 */
public class LaunchPadBlock extends Block implements EntityBlock {

    /**
     * LOADED starts false; this class only declares and registers it and never changes it itself.
     */
    public static final BooleanProperty LOADED = BooleanProperty.create("loaded");

    /** The deck, up to the clamp top the missile stands on. */
    private static final VoxelShape DECK = Shapes.box(0, 0, 0, 1, LaunchPadBlockEntity.CLAMP_TOP, 1);

    public LaunchPadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(LOADED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LOADED);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every state gets the same DECK, so LOADED does not change the shape. With no collision
        // override, the collision box follows this shape too.
        return DECK;
    }

    /**
     * This calls launch on every neighbour update while a signal is present, not just when power
     * rises, so a pad that stays powered gets launch again on each neighbour change.
     */
    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, @Nullable Orientation orientation, boolean movedByPiston) {
        // A signal skips the countdown; a pad that is empty or already launching ignores it.
        if (!level.isClientSide() && level.hasNeighborSignal(pos)
                && level.getBlockEntity(pos) instanceof LaunchPadBlockEntity pad) pad.launch();
    }

    /**
     * If the parameters carry no block entity, an entity of another type, or a pad that is not an
     * exhibit, the normal loot table drops are returned.
     */
    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // An exhibit pad drops nothing, like an exhibit bomb.
        return params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof LaunchPadBlockEntity pad && pad.exhibit()
                ? Collections.emptyList() : super.getDrops(state, params);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaunchPadBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Server-only ticker: the client entity never runs the launch sequence.
        return level.isClientSide() ? null : (lvl, pos, st, be) -> {
            if (be instanceof LaunchPadBlockEntity pad) pad.tickSequence();
        };
    }
}
