package com.alletia.system;

import com.alletia.Compat;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Off-thread blast planning. {@link #compute(Job)} is a pure function of an immutable {@link Job} - it reads nothing
 * from the live level and touches no entity, so it can run on the planner pool while the server thread keeps ticking.
 * <p>
 * Everything random is derived from the job's own seed (the blast seed mixed with the chunk), so the committed
 * crater is identical no matter how many worker threads the pool has or in what order chunks finish.
 */
public final class BlastPlanner {
    public static final int LOOKAHEAD = 6;

    public static final byte AIR = 0, LINING = 1;

    /**
     * The pool uses half the cores, clamped to 1..3, so planning never crowds the server. Daemon
     * threads don't hold the JVM open at shutdown, and the lower priority lets the server thread
     * win contention.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(Mth.clamp(
            Runtime.getRuntime().availableProcessors() / 2, 1, 3),
            new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger();

                @Override
                public Thread newThread(Runnable task) {
                    Thread thread = new Thread(task, "AlleTia blast planner #" + count.incrementAndGet());
                    thread.setDaemon(true);
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    return thread;
                }
            });

    private BlastPlanner() {
    }

    /**
     * An immutable snapshot of everything a plan needs: the blast and, copied out of the live level, the palette of
     * every section the blast can reach plus the terrain surface. {@code surface} holds the raw
     * {@code WORLD_SURFACE} heightmap (leaves count), so it tells {@link #compute(Job)} where the air column above
     * the ground ends.
     */
    public record Job(
            int chunkX, int chunkZ, int minSection,
            PalettedContainer<BlockState>[] sections, int[] surface,
            Params params, long seed
    ) {
    }

    public record Params(
            double x, double y, double z, int carveRadius, boolean cataclysm, boolean clean,
            boolean lining, int minBuild, int maxBuild, double centrePower, int flatRadius
    ) {
        /** Constructor without {@code flatRadius}, which defaults to 0. */
        public Params(double x, double y, double z, int carveRadius, boolean cataclysm, boolean clean,
                      boolean lining, int minBuild, int maxBuild, double centrePower) {
            this(x, y, z, carveRadius, cataclysm, clean, lining, minBuild, maxBuild, centrePower, 0);
        }

        /** How far horizontally the blast reaches, including the surface-flattened ground ring. */
        public int reach() {
            return Math.max(carveRadius, flatRadius);
        }
    }

    /** The planner's output: packed removal positions (see {@link #pack}) and their parallel kinds. */
    public static final class Plan {
        private final int[] positions;
        private final byte[] kinds;

        Plan(IntArrayList positions, ByteArrayList kinds) {
            this.positions = positions.toIntArray();
            this.kinds = kinds.toByteArray();
        }

        public int size() {
            return positions.length;
        }

        public int position(int index) {
            return positions[index];
        }

        public byte kind(int index) {
            return kinds[index];
        }
    }

    /**
     * Packs a chunk-local {@code (lx, y, lz)} as {@code (y - minBuild) << 8 | lz << 4 | lx}. The world's bottom is
     * supplied again at unpack time (see {@link #unpackY}), so both sides must use the same build range.
     */
    static int pack(int lx, int y, int lz, int minBuild) {
        // lx and lz must be 0..15 so they fit in 4 bits each, and y must be at least minBuild so
        // the high bits stay non-negative. With minBuild -64, (3, 70, 5) packs to 134 << 8 | 5 <<
        // 4 | 3 = 34387.
        return (y - minBuild) << 8 | lz << 4 | lx;
    }

    public static int unpackY(int packed, int minBuild) {
        return (packed >>> 8) + minBuild;
    }

    /** Snapshots the level data one blast needs out of a live chunk. */
    public static Job snapshot(LevelChunk chunk, Params params, long blastSeed) {
        int minSection = Compat.minSection(chunk);
        int count = chunk.getSectionsCount();
        @SuppressWarnings("unchecked")
        PalettedContainer<BlockState>[] sections = new PalettedContainer[count];

        int low = Mth.floor(params.y() - params.carveRadius()) - 1;
        int high = Mth.floor(params.y() + params.carveRadius()) + 1;
        if (params.cataclysm()) {
            // A cataclysmic detonation flattens the ground from the top of the world down to a shallow floor
            // below the detonation, so copy that whole band.
            double carvable = Math.min(params.carveRadius() * 0.16, 70.0);
            low = Mth.floor(params.y() - carvable) - 2;
            high = params.maxBuild();
        }
        if (params.flatRadius() > 0) {
            // Surface flattening reaches all the way up to the top of the world, so copy it too.
            high = params.maxBuild();
        }
        for (int i = 0; i < count; i++) {
            // The section bottom is the section index times 16. Sections wholly outside [low,
            // high] stay null.
            int bottom = (minSection + i) << 4;
            if (bottom + 15 < low || bottom > high) {
                continue;
            }
            LevelChunkSection section = chunk.getSection(i);
            // Skipped sections and all-air sections are both left null, and stateAt reads null as
            // air. Any read outside the copied band therefore sees air.
            if (!section.hasOnlyAir()) {
                // The copy means the worker never reads a container the server thread is still
                // mutating.
                sections[i] = section.getStates().copy();
            }
        }

        // The raw world surface (leaves count).
        int[] surface = new int[16 * 16];
        for (int i = 0; i < surface.length; i++) {
            // i & 15 is x and i >> 4 is z, the same lz << 4 | lx index that compute reads with.
            surface[i] = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, i & 15, i >> 4);
        }

        ChunkPos pos = chunk.getPos();
        // The multiply binds before the XOR. Each chunk gets its own stream that depends only on
        // the blast seed and the chunk position.
        long chunkSeed = blastSeed ^ pos.pack() * -7046029254386353131L;
        return new Job(pos.x(), pos.z(), minSection, sections, surface, params, chunkSeed);
    }

    public static CompletableFuture<Plan> submit(Job job) {
        return CompletableFuture.supplyAsync(() -> compute(job), POOL);
    }

    /** Plans one chunk's removals. Pure and allocation-light past the two output lists. Thread-safe. */
    public static Plan compute(Job job) {
        Params p = job.params();
        // Draws happen in a fixed column and height order, and only for blocks that reach a roll,
        // so the same snapshot always yields the same plan.
        RandomSource random = RandomSource.create(job.seed());
        IntArrayList positions = new IntArrayList();
        ByteArrayList kinds = new ByteArrayList();

        int baseX = job.chunkX() << 4;
        int baseZ = job.chunkZ() << 4;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                double dx = baseX + lx + 0.5 - p.x();
                double dz = baseZ + lz + 0.5 - p.z();
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                if (horizontal > p.reach()) {
                    continue;
                }
                int surface = job.surface()[lz << 4 | lx];
                if (horizontal > p.carveRadius()) {
                    // Outside the crater wall: weak blocks above roughly the blast height are razed.
                    raze(job, lx, lz, surface, random, positions, kinds);
                } else if (p.cataclysm()) {
                    flatten(job, lx, lz, horizontal, surface, random, positions, kinds);
                } else {
                    hollow(job, lx, lz, horizontal, surface, random, positions, kinds);
                }
            }
        }
        return new Plan(positions, kinds);
    }

    private static void hollow(
            Job job, int lx, int lz, double horizontal, int surface,
            RandomSource random, IntArrayList positions, ByteArrayList kinds
    ) {
        Params p = job.params();
        int carve = p.carveRadius();
        // This is the half-height of the sphere at this column. With carve 10 and horizontal 6,
        // the half-height is 8.
        int half = (int) Math.sqrt(Math.max(0, (double) carve * carve - horizontal * horizontal));
        int centreY = Mth.floor(p.y());
        int lowest = Math.max(p.minBuild() + 1, centreY - half);
        // The scan is capped at the column's surface, so empty air above the ground is never
        // scanned. The bottom and top build layers are never touched.
        int highest = Math.min(Math.min(p.maxBuild() - 1, centreY + half), surface);
        // MAX_VALUE is a sentinel meaning nothing in this column was removed. It disables lining.
        int deepest = Integer.MAX_VALUE;

        for (int y = lowest; y <= highest; y++) {
            double dy = y - p.y();
            double distance = Math.sqrt(horizontal * horizontal + dy * dy);
            if (distance > carve) {
                continue;
            }
            BlockState state = stateAt(job, lx, y, lz);
            if (state == null || state.isAir()) {
                continue;
            }
            // A breach needs real force, falling off away from the centre, with some jitter so the wall stays
            // ragged. A clean blast has no jitter and hits four times harder.
            double jitter = p.clean() ? 1.0 : 0.85 + random.nextDouble() * 0.3;
            // With centrePower 100 at half the carve radius, power is 100 * 0.5^1.6 ≈ 33. Blocks
            // that resist less than that are removed, before jitter.
            double power = p.centrePower() * (p.clean() ? 4.0 : 1.0) * Math.pow(1.0 - distance / carve, 1.6) * jitter;
            if (power <= state.getBlock().getExplosionResistance()) {
                continue;
            }
            positions.add(pack(lx, y, lz, p.minBuild()));
            kinds.add(AIR);
            deepest = Math.min(deepest, y);
        }

        if (p.lining() && deepest != Integer.MAX_VALUE && deepest - 1 > p.minBuild()) {
            double ratio = horizontal / carve;
            BlockState floor = stateAt(job, lx, deepest - 1, lz);
            // Only dry, weak ground under the deepest removal gets lined, more often near the centre.
            boolean loose = floor != null && !floor.isAir()
                    && floor.getFluidState().isEmpty()
                    && floor.getBlock().getExplosionResistance() < 50.0f;
            // The lining chance is 0.8 at the centre and falls to 0 at the wall. At ratio 0.5 it
            // is 0.6.
            if (loose && random.nextDouble() < 0.8 * (1.0 - ratio * ratio)) {
                positions.add(pack(lx, deepest - 1, lz, p.minBuild()));
                kinds.add(LINING);
            }
        }
    }

    /**
     * Cataclysmic scooping: each column is cleared from the surface down to a floor that follows
     * {@link NuclearBlast#cataclysmFloor}, with force falling off away from the centre. Near the centre, some
     * scooped columns get a lining block on their floor.
     */
    private static void flatten(
            Job job, int lx, int lz, double horizontal, int surface,
            RandomSource random, IntArrayList positions, ByteArrayList kinds
    ) {
        Params p = job.params();
        double ratio = horizontal / p.carveRadius();
        int floor = Mth.floor(p.y() + NuclearBlast.cataclysmFloor(ratio, p.carveRadius()));
        int top = Math.min(p.maxBuild() - 1, surface);
        // The floor is clamped after it is computed, so a deep cataclysm floor still never reaches
        // the bottom build layer.
        floor = Math.max(p.minBuild() + 1, floor);
        double falloff = Math.pow(1.0 - ratio, 1.2);
        boolean removedAny = false;

        for (int y = top; y > floor; y--) {
            BlockState state = stateAt(job, lx, y, lz);
            if (state == null || state.isAir()) {
                continue;
            }
            // The flat 60 keeps even the rim (falloff 0) removing anything that resists less than
            // 60.
            double power = 60.0 + p.centrePower() * falloff * (0.85 + random.nextDouble() * 0.3);
            if (power <= state.getBlock().getExplosionResistance()) {
                continue;
            }
            positions.add(pack(lx, y, lz, p.minBuild()));
            kinds.add(AIR);
            removedAny = true;
        }

        // Lining happens only inside 35% of the radius. The chance runs from 0.5 at the centre to
        // 0 at ratio 0.35. Short-circuiting means the random draw happens only when the earlier
        // tests pass.
        if (p.lining() && removedAny && ratio < 0.35 && random.nextDouble() < 0.5 * (1.0 - ratio / 0.35)) {
            BlockState ground = stateAt(job, lx, floor, lz);
            if (ground != null && !ground.isAir() && ground.getFluidState().isEmpty()
                    && ground.getBlock().getExplosionResistance() < 50.0f) {
                positions.add(pack(lx, floor, lz, p.minBuild()));
                kinds.add(LINING);
            }
        }
    }

    /**
     * The ring outside the crater wall: every block with explosion resistance below 50 between the surface and
     * roughly the blast height is removed.
     */
    private static void raze(
            Job job, int lx, int lz, int surface,
            RandomSource random, IntArrayList positions, ByteArrayList kinds
    ) {
        Params p = job.params();
        // About one column in four keeps one extra block, which leaves the razed edge ragged.
        // Every column draws here, whatever it holds.
        int floor = Math.max(p.minBuild() + 1, Mth.floor(p.y()) + (random.nextInt(4) == 0 ? 1 : 0));
        for (int y = Math.min(p.maxBuild() - 1, surface); y > floor; y--) {
            BlockState state = stateAt(job, lx, y, lz);
            if (state == null || state.isAir() || state.getBlock().getExplosionResistance() >= 50.0f) {
                continue;
            }
            positions.add(pack(lx, y, lz, p.minBuild()));
            kinds.add(AIR);
        }
    }

    private static BlockState stateAt(Job job, int lx, int y, int lz) {
        // An arithmetic shift and a mask give the right section and an in-section y of 0..15 for
        // negative y as well.
        int index = (y >> 4) - job.minSection();
        if (index < 0 || index >= job.sections().length) {
            // null means the height lies outside the chunk's sections, and every caller skips it.
            return null;
        }
        PalettedContainer<BlockState> section = job.sections()[index];
        return section == null ? Blocks.AIR.defaultBlockState() : section.get(lx, y & 15, lz);
    }
}
