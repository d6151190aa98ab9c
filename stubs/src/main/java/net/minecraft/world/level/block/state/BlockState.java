// Stand-in of Minecraft: one state of a block (canonical instance per combination of property values).
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Answers questions about one block state by reading its block's Properties or by forwarding to
 * the block's behaviour methods, and caches some shape-based answers on the instance. Questions
 * that do not depend on the world use an empty getter at the origin.
 */
public class BlockState extends StateHolder<Block, BlockState> {
    private FluidState fluidState;
    private Boolean fullCollision;
    private Boolean blocksMotion;
    private Boolean solid;

    public BlockState(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    private BlockBehaviour.Properties props() {
        return owner.properties();
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.builtInRegistryHolder().is(tag);
    }

    public boolean isAir() {
        return props().isAir;
    }

    public FluidState getFluidState() {
        if (fluidState == null) {
            fluidState = owner.getFluidState(this);
        }
        return fluidState;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return props().destroyTime;
    }

    public int getLightEmission() {
        return props().lightEmission.applyAsInt(this);
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return props().mapColor;
    }

    public SoundType getSoundType() {
        return owner.getSoundType(this);
    }

    public boolean canOcclude() {
        return props().canOcclude;
    }

    /** Whether entities collide with it (a block with collision whose shape is not empty). */
    public boolean blocksMotion() {
        Boolean cached = blocksMotion;
        if (cached == null) {
            cached = props().hasCollision && !isAir() && !getCollisionShape(EmptyGetter.INSTANCE, BlockPos.ZERO).isEmpty();
            blocksMotion = cached;
        }
        return cached;
    }

    public boolean isSolid() {
        Boolean cached = solid;
        if (cached == null) {
            cached = computeSolid();
            solid = cached;
        }
        return cached;
    }

    private boolean computeSolid() {
        if (props().forceSolid) {
            return true;
        }
        if (isAir() || !props().hasCollision) {
            return false;
        }
        VoxelShape shape = getCollisionShape(EmptyGetter.INSTANCE, BlockPos.ZERO);
        if (shape.isEmpty()) {
            return false;
        }
        AABB box = shape.bounds();
        return box.getSize() >= 0.7291666666666666 || box.getYsize() >= 1.0;
    }

    /**
     * Judged from the collision shape here, unlike Minecraft, which uses the occlusion shape, so a
     * block whose collision shape differs from what it renders can answer differently.
     */
    public boolean isSolidRender() {
        return props().canOcclude && isCollisionShapeFullBlock(EmptyGetter.INSTANCE, BlockPos.ZERO);
    }

    public boolean canBeReplaced() {
        return owner.canBeReplaced(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        if (level == EmptyGetter.INSTANCE || !(owner instanceof EntityBlock)) {
            if (fullCollision == null) {
                fullCollision = isFull(getCollisionShape(EmptyGetter.INSTANCE, BlockPos.ZERO));
            }
            return fullCollision;
        }
        return isFull(getCollisionShape(level, pos));
    }

    private static boolean isFull(VoxelShape shape) {
        if (shape.isEmpty()) {
            return false;
        }
        AABB box = shape.bounds();
        // A full block needs a single box here, while Minecraft counts any shape whose boxes
        // together fill the cell, so a cube built from several boxes is not full in this stub.
        return box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1
                && shape.toAabbs().size() == 1;
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        VoxelShape shape = getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return false;
        }
        // The face is sturdy when one box of the shape covers that whole face of the cell.
        for (AABB box : shape.toAabbs()) {
            boolean covers = switch (direction.getAxis()) {
                case X -> box.minY <= 0 && box.maxY >= 1 && box.minZ <= 0 && box.maxZ >= 1;
                case Y -> box.minX <= 0 && box.maxX >= 1 && box.minZ <= 0 && box.maxZ >= 1;
                case Z -> box.minX <= 0 && box.maxX >= 1 && box.minY <= 0 && box.maxY >= 1;
            };
            boolean touches = switch (direction) {
                case DOWN -> box.minY <= 0;
                case UP -> box.maxY >= 1;
                case NORTH -> box.minZ <= 0;
                case SOUTH -> box.maxZ >= 1;
                case WEST -> box.minX <= 0;
                case EAST -> box.maxX >= 1;
            };
            if (covers && touches) {
                return true;
            }
        }
        return false;
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return props().isRedstoneConductor.test(this, level, pos);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getDirectSignal(this, level, pos, direction);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighbour, @Nullable Orientation orientation,
            boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighbour, orientation, movedByPiston);
    }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
            BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighbourPos, neighbourState, random);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public List<ItemStack> getDrops(LootParams.Builder params) {
        return owner.getDrops(this, params);
    }

    /** A getter with nothing in it, for shape questions that do not depend on the world. */
    static final class EmptyGetter implements BlockGetter {
        static final EmptyGetter INSTANCE = new EmptyGetter();

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }

        @Override
        @Nullable
        public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        @Override
        public int getMinY() {
            return 0;
        }

        @Override
        public int getHeight() {
            return 0;
        }
    }
}
