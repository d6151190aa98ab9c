// Stand-in of Minecraft: a world (either side): blocks in chunk sections, block entities, entities, ticks, redstone.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            Identifier.withDefaultNamespace("overworld"));

    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;
    /** Order in which the six neighbours are told about a change. */
    private static final Direction[] UPDATE_ORDER = {
        Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH
    };
    private static RegistryAccess builtInAccess;

    private final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected final RandomSource random = RandomSource.create();
    /**
     * Chunks stay in this map once made and are never unloaded, unlike Minecraft, whose chunk
     * source loads and unloads them.
     */
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final ChunkSource chunkSource;
    private long gameTime;
    private float rainLevel;
    private float thunderLevel;
    @Nullable
    private DamageSources damageSources;

    private final List<Entity> entities = new ArrayList<>();
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();

    /** Block entities with their tickers, in the order they were added. */
    private final Map<BlockPos, TickingBlockEntity> tickingBlockEntities = new LinkedHashMap<>();
    private final PriorityQueue<ScheduledBlockTick> blockTicks = new PriorityQueue<>();
    private long tickSequence;
    private boolean tickingEntities;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
        this.chunkSource = createChunkSource();
    }

    /** A client-side overworld. */
    protected Level() {
        this(true, OVERWORLD);
    }

    protected ChunkSource createChunkSource() {
        return new ChunkSource(this);
    }

    // ---------------------------------------------------------------- identity and services

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * All levels share one lazily built access over the built-in registries only; in Minecraft
     * each level keeps the access it was created with, which includes data-driven registries.
     */
    public RegistryAccess registryAccess() {
        synchronized (Level.class) {
            if (builtInAccess == null) {
                builtInAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
            }
            return builtInAccess;
        }
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    /** Advances the game time by one tick. */
    protected void tickTime() {
        gameTime++;
    }

    /** Stand-in helper for the client side: takes the server's clock. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    public boolean isThundering() {
        // Nothing here sets the thunder level, so this stays false; Minecraft reads the
        // interpolated thunder level, and only in dimensions with sky light and no ceiling.
        return thunderLevel > 0.9F && isRaining();
    }

    public float getRainLevel(float partialTick) {
        // The partial tick is ignored; Minecraft interpolates between the previous and current
        // rain level.
        return rainLevel;
    }

    public void setRainLevel(float level) {
        // Stored as given; Minecraft clamps it to 0 to 1 and sets the previous level too.
        this.rainLevel = level;
    }

    @Override
    public int getSeaLevel() {
        // Fixed at 63 here; a Minecraft server level takes sea level from its chunk generator.
        return 63;
    }

    @Override
    public int getMinY() {
        // Fixed here; Minecraft takes the minimum Y and height from the dimension type.
        return MIN_Y;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    /**
     * Does nothing here; Minecraft closes the chunk source.
     */
    @Override
    public void close() {
    }

    // ---------------------------------------------------------------- chunks

    /** Makes the contents of a chunk that is asked for the first time (all air here; the server makes flat land). */
    protected LevelChunk generateChunk(int chunkX, int chunkZ) {
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** Stand-in helper: the chunk if it exists already, else null (never generates). */
    @Nullable
    public LevelChunk getLoadedChunk(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.pack(chunkX, chunkZ));
    }

    /** The chunk, generated now if it does not exist yet. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = generateChunk(chunkX, chunkZ);
            chunks.put(key, chunk);
            chunk.afterGenerated();
        }
        return chunk;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Stand-in helper: every chunk that exists. */
    public Iterable<LevelChunk> loadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(ChunkPos.pack(chunkX, chunkZ));
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    // ---------------------------------------------------------------- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            // Plain air here; Minecraft gives void air above and below the build limits.
            return Blocks.AIR.defaultBlockState();
        }
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return null;
        }
        LevelChunk chunk = getLoadedChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!isOutsideBuildHeight(pos)) {
            getChunkAt(pos).addAndRegisterBlockEntity(blockEntity);
        }
    }

    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = getLoadedChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) {
            chunk.markUnsaved();
        }
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) {
            return false;
        }
        BlockState now = getBlockState(pos);
        if (now == state) {
            if ((flags & Block.UPDATE_CLIENTS) != 0 && (!isClientSide || (flags & Block.UPDATE_INVISIBLE) == 0)) {
                sendBlockUpdated(pos, old, state, flags);
            }
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                updateNeighborsAt(pos, old.getBlock());
            }
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
                int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
                updateNeighbourShapes(pos, state, neighbourFlags, recursionLeft - 1);
            }
            onBlockStateChange(pos, old, now);
        }
        return true;
    }

    /** Tells the six neighbours' shapes about a change at pos (doors keep their halves together this way). */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction direction : UPDATE_ORDER) {
            BlockPos neighbourPos = pos.relative(direction);
            if (isOutsideBuildHeight(neighbourPos) || !isLoaded(neighbourPos)) {
                continue;
            }
            BlockState neighbour = getBlockState(neighbourPos);
            BlockState updated = neighbour.updateShape(this, this, neighbourPos, direction.getOpposite(), pos, state, random);
            if (updated != neighbour) {
                if (updated.isAir()) {
                    if (!isClientSide) {
                        destroyBlock(neighbourPos, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
                    }
                } else {
                    setBlock(neighbourPos, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
                }
            }
        }
    }

    /** Called after a block changed (points of interest and the like). */
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** Sends a changed block to the clients (the server level passes it to its chunk cache). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock && this instanceof ServerLevel server) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            dropResources(state, server, pos, be, breaker);
        }
        // Always air here; Minecraft leaves the block's fluid behind, so a waterlogged block turns
        // to water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Spawns the items a block drops (from its getDrops) as item entities. */
    private static void dropResources(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be,
            @Nullable Entity breaker) {
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, be)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, breaker);
        for (ItemStack stack : state.getDrops(params)) {
            if (!stack.isEmpty()) {
                net.minecraft.world.Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, stack);
            }
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Every call queues a tick, even if one is already pending for the same position and
        // block; Minecraft keeps only one such tick.
        blockTicks.add(new ScheduledBlockTick(pos.immutable(), block, gameTime + delay, tickSequence++));
    }

    /** Runs the scheduled block ticks that are due. */
    protected void runBlockTicks() {
        if (!(this instanceof ServerLevel server)) {
            return;
        }
        List<ScheduledBlockTick> due = new ArrayList<>();
        while (!blockTicks.isEmpty() && blockTicks.peek().dueTime <= gameTime) {
            due.add(blockTicks.poll());
        }
        for (ScheduledBlockTick tick : due) {
            if (!isLoaded(tick.pos)) {
                continue;
            }
            BlockState state = getBlockState(tick.pos);
            if (state.is(tick.block)) {
                state.tick(server, tick.pos, random);
            }
        }
    }

    private record ScheduledBlockTick(BlockPos pos, Block block, long dueTime, long sequence)
            implements Comparable<ScheduledBlockTick> {
        @Override
        public int compareTo(ScheduledBlockTick other) {
            int c = Long.compare(dueTime, other.dueTime);
            return c != 0 ? c : Long.compare(sequence, other.sequence);
        }
    }

    // ---------------------------------------------------------------- block entity ticking

    /** Looks the ticker up again (after the block entity was added or its state changed). */
    public void updateBlockEntityTicker(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockState state = blockEntity.getBlockState();
        BlockEntityTicker<BlockEntity> ticker = null;
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            @SuppressWarnings("unchecked")
            BlockEntityTicker<BlockEntity> found = entityBlock.getTicker(this, state,
                    (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) blockEntity.getType());
            ticker = found;
        }
        if (ticker == null) {
            tickingBlockEntities.remove(pos);
        } else {
            tickingBlockEntities.put(pos, new TickingBlockEntity(blockEntity, ticker));
        }
    }

    /** Forgets the ticker of a removed block entity. */
    public void removeBlockEntityTicker(BlockPos pos, BlockEntity blockEntity) {
        TickingBlockEntity ticking = tickingBlockEntities.get(pos);
        if (ticking != null && ticking.blockEntity == blockEntity) {
            tickingBlockEntities.remove(pos);
        }
    }

    /** Ticks every block entity that has a ticker. */
    public void tickBlockEntities() {
        for (TickingBlockEntity ticking : new ArrayList<>(tickingBlockEntities.values())) {
            BlockEntity be = ticking.blockEntity;
            if (be.isRemoved()) {
                removeBlockEntityTicker(be.getBlockPos(), be);
                continue;
            }
            if (tickingBlockEntities.get(be.getBlockPos()) != ticking) {
                continue;
            }
            BlockState state = getBlockState(be.getBlockPos());
            if (be.getType().isValid(state)) {
                ticking.ticker.tick(this, be.getBlockPos(), state, be);
            }
        }
    }

    private record TickingBlockEntity(BlockEntity blockEntity, BlockEntityTicker<BlockEntity> ticker) {
    }

    // ---------------------------------------------------------------- redstone and neighbours

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : UPDATE_ORDER) {
            neighborChanged(pos.relative(direction), block, pos);
        }
    }

    public void neighborChanged(BlockPos pos, Block neighbour, BlockPos from) {
        if (isClientSide || isOutsideBuildHeight(pos) || !isLoaded(pos)) {
            return;
        }
        getBlockState(pos).handleNeighborChanged(this, pos, neighbour, null, false);
    }

    /** The signal the block at pos gives towards the block on its opposite side (conductors pass direct signals). */
    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    public int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getDirectSignal(pos.relative(direction), direction));
            if (best >= 15) {
                return best;
            }
        }
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (getSignal(pos.relative(direction), direction) > 0) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- heights and sky

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (x < -30000000 || z < -30000000 || x >= 30000000 || z >= 30000000) {
            return getSeaLevel() + 1;
        }
        // Generates the chunk if needed; Minecraft returns the minimum Y for a chunk that is not
        // loaded.
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    public boolean canSeeSky(BlockPos pos) {
        // Decided from the blocks above with no light engine; Minecraft checks for full sky light.
        if (pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ())) {
            return true;
        }
        int top = getMaxY();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(pos.getX(), pos.getY() + 1, pos.getZ());
        for (int y = pos.getY() + 1; y <= top; y++) {
            cursor.set(pos.getX(), y, pos.getZ());
            BlockState state = getBlockState(cursor);
            if (state.canOcclude() && state.isCollisionShapeFullBlock(this, cursor)) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- collisions and ray casts

    /** Whether no block collision shape intersects the box. */
    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    /**
     * The entity is ignored: no entity collision context, no solid entities and no world border;
     * Minecraft considers all three.
     */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX - 1.0E-7);
        int x1 = (int) Math.floor(box.maxX + 1.0E-7);
        int y0 = (int) Math.floor(box.minY - 1.0E-7);
        int y1 = (int) Math.floor(box.maxY + 1.0E-7);
        int z0 = (int) Math.floor(box.minZ - 1.0E-7);
        int z1 = (int) Math.floor(box.maxZ + 1.0E-7);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    cursor.set(x, y, z);
                    BlockState state = getBlockState(cursor);
                    if (state.isAir()) {
                        continue;
                    }
                    for (AABB part : state.getCollisionShape(this, cursor).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /** Casts a ray through the blocks from ctx.from to ctx.to; the first block (or fluid) shape hit, else a miss. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom();
        Vec3 to = ctx.getTo();
        if (from.equals(to)) {
            return miss(from, to);
        }
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x);
        int endY = (int) Math.floor(to.y);
        int endZ = (int) Math.floor(to.z);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double maxX = deltaX * (stepX > 0 ? 1.0 - frac(from.x) : frac(from.x));
        double maxY = deltaY * (stepY > 0 ? 1.0 - frac(from.y) : frac(from.y));
        double maxZ = deltaZ * (stepZ > 0 ? 1.0 - frac(from.z) : frac(from.z));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int guard = 0;
        while (true) {
            cursor.set(x, y, z);
            BlockHitResult hit = clipCell(ctx, cursor, from, to);
            if (hit != null) {
                return hit;
            }
            if ((x == endX && y == endY && z == endZ) || ++guard > 4096) {
                break;
            }
            if (maxX < maxY && maxX < maxZ) {
                if (maxX > 1.0) {
                    break;
                }
                x += stepX;
                maxX += deltaX;
            } else if (maxY < maxZ) {
                if (maxY > 1.0) {
                    break;
                }
                y += stepY;
                maxY += deltaY;
            } else {
                if (maxZ > 1.0) {
                    break;
                }
                z += stepZ;
                maxZ += deltaZ;
            }
        }
        return miss(from, to);
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    private static BlockHitResult miss(Vec3 from, Vec3 to) {
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, nearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ax >= ay && ax >= az) {
            return x >= 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return y >= 0 ? Direction.UP : Direction.DOWN;
        }
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    @Nullable
    private BlockHitResult clipCell(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        if (isOutsideBuildHeight(pos)) {
            return null;
        }
        BlockState state = getBlockState(pos);
        BlockHitResult block = clipShape(ctx.getBlockShape(state, this, pos), pos, from, to);
        FluidState fluid = state.getFluidState();
        BlockHitResult liquid = fluid.isEmpty() ? null : clipShape(ctx.getFluidShape(fluid, this, pos), pos, from, to);
        if (block == null) {
            return liquid;
        }
        if (liquid == null) {
            return block;
        }
        return from.distanceToSqr(block.getLocation()) <= from.distanceToSqr(liquid.getLocation()) ? block : liquid;
    }

    @Nullable
    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        if (shape.isEmpty()) {
            return null;
        }
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB part : shape.toAabbs()) {
            AABB box = part.move(pos.getX(), pos.getY(), pos.getZ());
            if (box.contains(from)) {
                return new BlockHitResult(from, nearest(from.x - to.x, from.y - to.y, from.z - to.z), pos.immutable(), true);
            }
            var point = box.clip(from, to);
            if (point.isPresent()) {
                Vec3 at = point.get();
                double distance = from.distanceToSqr(at);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new BlockHitResult(at, face(box, at), pos.immutable(), false);
                }
            }
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 at) {
        double e = 1.0E-6;
        if (Math.abs(at.x - box.minX) < e) {
            return Direction.WEST;
        }
        if (Math.abs(at.x - box.maxX) < e) {
            return Direction.EAST;
        }
        if (Math.abs(at.y - box.minY) < e) {
            return Direction.DOWN;
        }
        if (Math.abs(at.y - box.maxY) < e) {
            return Direction.UP;
        }
        if (Math.abs(at.z - box.minZ) < e) {
            return Direction.NORTH;
        }
        return Direction.SOUTH;
    }

    // ---------------------------------------------------------------- explosions

    /** What an explosion does to blocks. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }

    /**
     * A TNT-like explosion: rays from the centre break the blocks they have the power for, and entities
     * within twice the radius are hurt and pushed. Items are not dropped.
     */
    public void explode(@Nullable Entity source, double x, double y, double z, float radius,
            ExplosionInteraction interaction) {
        if (isClientSide || !(this instanceof ServerLevel server)) {
            return;
        }
        boolean breaksBlocks = switch (interaction) {
            case NONE, TRIGGER -> false;
            case MOB -> server.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.MOB_GRIEFING);
            case BLOCK, TNT -> true;
        };
        if (breaksBlocks) {
            java.util.Set<BlockPos> broken = new java.util.LinkedHashSet<>();
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 16; j++) {
                    for (int k = 0; k < 16; k++) {
                        if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) {
                            continue;
                        }
                        double rx = i / 15.0 * 2.0 - 1.0;
                        double ry = j / 15.0 * 2.0 - 1.0;
                        double rz = k / 15.0 * 2.0 - 1.0;
                        double len = Math.sqrt(rx * rx + ry * ry + rz * rz);
                        rx = rx / len * 0.3;
                        ry = ry / len * 0.3;
                        rz = rz / len * 0.3;
                        float power = radius * (0.7F + random.nextFloat() * 0.6F);
                        double px = x;
                        double py = y;
                        double pz = z;
                        while (power > 0.0F) {
                            BlockPos pos = BlockPos.containing(px, py, pz);
                            if (isOutsideBuildHeight(pos)) {
                                break;
                            }
                            BlockState state = getBlockState(pos);
                            FluidState fluid = state.getFluidState();
                            if (!state.isAir() || !fluid.isEmpty()) {
                                float resistance = Math.max(state.getBlock().getExplosionResistance(),
                                        fluid.isEmpty() ? 0.0F : 100.0F);
                                power -= (resistance + 0.3F) * 0.3F;
                            }
                            if (power > 0.0F && !state.isAir()) {
                                broken.add(pos);
                            }
                            px += rx;
                            py += ry;
                            pz += rz;
                            power -= 0.22500001F;
                        }
                    }
                }
            }
            for (BlockPos pos : broken) {
                // Blocks just become air here; in Minecraft each block reacts to the blast, so TNT
                // is lit.
                setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        double reach = radius * 2.0;
        AABB area = new AABB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        Vec3 centre = new Vec3(x, y, z);
        for (Entity entity : getEntities(source, area, e -> true)) {
            double distance = Math.sqrt(entity.distanceToSqr(centre)) / reach;
            if (distance > 1.0) {
                continue;
            }
            Vec3 away = new Vec3(entity.getX() - x, entity.getEyeY() - y, entity.getZ() - z);
            double impact = 1.0 - distance;
            // Damage and push are not scaled by how much of the entity the blast can reach, as
            // Minecraft does with its exposure check.
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            entity.hurtServer(server, damageSources().explosion(source, source), damage);
            if (away.lengthSqr() > 1.0E-8) {
                entity.setDeltaMovement(entity.getDeltaMovement().add(away.normalize().scale(impact)));
            }
        }
    }

    // ---------------------------------------------------------------- entities

    public boolean addFreshEntity(Entity entity) {
        // Only the id is checked; Minecraft refuses an entity whose UUID is already in the level,
        // while here a second one takes over the UUID lookup.
        if (entity.isRemoved() || entitiesById.containsKey(entity.getId())) {
            return false;
        }
        if (entity.level() != this) {
            entity.setLevel(this);
        }
        entities.add(entity);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Stand-in helper: takes an entity out of the level now (it is not marked removed). */
    public void removeEntityFromLevel(Entity entity) {
        entities.remove(entity);
        if (entitiesById.get(entity.getId()) == entity) {
            entitiesById.remove(entity.getId());
        }
        if (entitiesByUuid.get(entity.getUUID()) == entity) {
            entitiesByUuid.remove(entity.getUUID());
        }
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Stand-in helper: every entity in the level (not removed), in the order they were added. */
    public List<Entity> allEntities() {
        List<Entity> list = new ArrayList<>(entities.size());
        for (Entity entity : entities) {
            if (!entity.isRemoved()) {
                list.add(entity);
            }
        }
        return list;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player player : players()) {
            if (player.isSpectator()) {
                continue;
            }
            double d = player.distanceToSqr(entity);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestDistance) {
                best = player;
                bestDistance = d;
            }
        }
        return best;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /**
     * Ticks every entity that is not riding (riders are ticked through their vehicle), then drops
     * removed entities from the level.
     */
    public void tickEntities() {
        if (tickingEntities) {
            return;
        }
        tickingEntities = true;
        try {
            for (Entity entity : new ArrayList<>(entities)) {
                if (entity.isRemoved() || entity.isPassenger()) {
                    continue;
                }
                entity.setOldPosAndRot();
                entity.tickCount++;
                entity.tick();
                tickPassengers(entity);
            }
        } finally {
            tickingEntities = false;
        }
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isRemoved()) {
                removeEntityFromLevel(entity);
            }
        }
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : new ArrayList<>(vehicle.getPassengers())) {
            if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
                continue;
            }
            passenger.setOldPosAndRot();
            passenger.tickCount++;
            passenger.rideTick();
            tickPassengers(passenger);
        }
    }

    // ---------------------------------------------------------------- sounds and particles (dropped)

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
            double dx, double dy, double dz) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }
}
