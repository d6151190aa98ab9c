package com.alletia.system;

import com.alletia.Compat;
import com.alletia.NuclearConfig;
import com.alletia.entity.DebrisEntity;
import com.alletia.network.TsunamiPayload;
import com.alletia.platform.Platform;
import com.alletia.registry.ModSounds;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Radial tsunami simulation. Each wave is a ring of rays whose front distance
 * and crest height advance with the water depth beneath them; the front fills
 * the columns it passes with water blocks, shoves entities outward, and the
 * flooded columns are drained again after a dwell time.
 *
 * <p>Rays stop when they reach an unloaded chunk, run out of height, or pass
 * the maximum radius. Geometry is written through FastBlocks only.
 */
public final class Tsunami {
    private static final Map<ResourceKey<Level>, List<Wave>> ACTIVE = new HashMap<>();

    private static final long FLOOD_NANOS = 5_000_000; // per-tick flood slice
    private static final int DRAIN_BUDGET = 24_000; // block checks per tick while draining
    private static final int SPREAD = 16;
    private static final int NO_SEA = Integer.MIN_VALUE;
    private static final int DWELL = 90; // ticks (4.5 s) before a flooded column drains
    private static final int CLIENT_RAYS = 360;

    // debris: churn but don't carpet — hard caps per tick and per wave
    private static final int DEBRIS_PER_TICK = 6;
    private static final int DEBRIS_TOTAL = 300;

    private static int nextId;

    private Tsunami() {
    }

    /**
     * Launch a wave. The sea level is surveyed on a ring around the centre,
     * retried on a wider ring if the first has too little water. Returns false
     * if this point can't generate one.
     */
    public static boolean start(ServerLevel level, Vec3 center, int radius, double power) {
        if (!NuclearConfig.flag(NuclearConfig.TSUNAMI)) return false;
        if (!level.hasChunkAt(net.minecraft.core.BlockPos.containing(center))) return false; // no blind triggers
        // The inner ring is radius / 2, kept within 8..48: radius 40 gives 20, radius 200 gives
        // 48. The retry ring is 1.2 × radius, kept within 16..96.
        int sea = surveyWater(level, center, Math.max(8, Math.min(radius / 2, 48)), 3);
        if (sea == NO_SEA) sea = surveyWater(level, center, Math.max(16, Math.min((int) (radius * 1.2), 96)), 4);
        if (sea == NO_SEA) return false;
        Wave wave = new Wave(level, center, sea, radius, power);
        ACTIVE.computeIfAbsent(level.dimension(), dim -> new ArrayList<>()).add(wave);
        level.playSound(null, center.x, center.y, center.z, ModSounds.TSUNAMI.get(),
                SoundSource.WEATHER, 16.0f, 0.8f);
        return true;
    }

    private static int surveyWater(ServerLevel level, Vec3 center, int reach, int fraction) {
        int wet = 0;
        int samples = 0;
        long sum = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int k = 0; k < 48; k++) {
            double angle = k * (Math.PI / 24);
            int x = Mth.floor(center.x + Math.cos(angle) * reach);
            int z = Mth.floor(center.z + Math.sin(angle) * reach);
            LevelChunk chunk = FastBlocks.loadedChunk(level, x, z);
            if (chunk == null) continue;
            int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
            pos.set(x, surface, z);
            samples++;
            if (chunk.getBlockState(pos).getFluidState().is(FluidTags.WATER)) {
                wet++;
                // sea is one block above the top water block. floodColumn starts at sea and
                // depthAt measures from sea - 1.
                sum += surface + 1;
            }
        }
        // A fraction of 3 needs at least a third of the loaded samples wet, and 4 a quarter. With
        // all 48 loaded and fraction 3, 16 wet samples pass and 15 fail.
        if (samples == 0 || wet * fraction < samples) return NO_SEA;
        return (int) (sum / wet);
    }

    /** Advance every wave in {@code level}. Cheap to call every tick. */
    public static void tick(ServerLevel level) {
        List<Wave> waves = ACTIVE.get(level.dimension());
        if (waves == null || waves.isEmpty()) return;
        Iterator<Wave> it = waves.iterator();
        while (it.hasNext()) if (it.next().tick()) it.remove();
    }

    /** Does this level have live simulation worth ticking? */
    public static boolean active(ServerLevel level) {
        List<Wave> waves = ACTIVE.get(level.dimension());
        return waves != null && !waves.isEmpty();
    }

    /** Drop all waves for a dying level. Draining waves are abandoned, not finished. */
    public static void forget(ServerLevel level) {
        // Water already placed stays in the world.
        ACTIVE.remove(level.dimension());
    }

    /**
     * Front distances per ray of the first wave whose centre lies within two
     * blocks of {@code near}. Empty when no wave is close.
     */
    public static float[] frontNear(ServerLevel level, Vec3 near) {
        List<Wave> waves = ACTIVE.get(level.dimension());
        if (waves != null) for (Wave wave : waves) {
            if (wave.center.distanceTo(near) < 2.0) {
                // A copy is returned, so callers cannot move the live front.
                return wave.distance.clone();
            }
        }
        return new float[0];
    }

    /** Front distances per ray of every wave in the level. */
    public static List<float[]> fronts(ServerLevel level) {
        List<Wave> waves = ACTIVE.get(level.dimension());
        List<float[]> out = new ArrayList<>();
        if (waves != null) for (Wave wave : waves) {
            out.add(wave.distance.clone());
        }
        return out;
    }

    private static final class Wave {
        private final int id = nextId++;
        private final ServerLevel level;
        private final Vec3 center;
        private final int sea;
        private final double maxRadius;
        private final double startHeight;
        private final double startRadius;
        private final double startDepth;
        private final int rays;
        private final float[] distance;
        private final float[] height;
        private final boolean[] alive;
        private final int[] lastGround;

        private final LongArrayList flooded = new LongArrayList();
        private final IntArrayList floodedAt = new IntArrayList();
        private final LongOpenHashSet floodedSeen = new LongOpenHashSet();

        private int drainCursor;
        private int age;
        private int placed;
        private int debris;
        private int debrisThisTick;
        private boolean spentSent;

        Wave(ServerLevel level, Vec3 center, int sea, int radius, double power) {
            this.level = level;
            this.center = center;
            this.sea = sea;
            // capped at the configured reach
            this.maxRadius = Math.min(radius * 3.2 * power,
                    NuclearConfig.number(NuclearConfig.TSUNAMI_REACH));
            // radius 50 at power 1 gives 4 + 8 = 12 blocks, capped at 32.
            this.startHeight = Math.min(4.0 + radius * 0.16 * power, 32.0);
            this.startRadius = Math.max(4.0, radius * 0.4);
            // about one ray per 1.6 blocks of the final circumference
            this.rays = Mth.clamp((int) Math.round(2 * Math.PI * this.maxRadius / 1.6), 96, 900);
            this.distance = new float[rays];
            this.height = new float[rays];
            this.alive = new boolean[rays];
            this.lastGround = new int[rays];
            // start has checked that the centre chunk is loaded, so depthAt is not NaN here.
            // Math.max would pass a NaN through. The floor of 4 keeps the shoaling ratio from
            // blowing up over shallow water.
            this.startDepth = Math.max(4.0, depthAt(Mth.floor(center.x), Mth.floor(center.z)));
            // the front is a jagged coast, not a compass: three harmonics of
            // smooth, wave-unique angular noise turn the circle into a ragged rim
            double[] phase = {level.getRandom().nextDouble() * 6.3,
                    level.getRandom().nextDouble() * 6.3, level.getRandom().nextDouble() * 6.3};
            for (int i = 0; i < rays; i++) {
                double theta = angle(i);
                // The wobble stays within 0.75..1.25 of the launch height.
                double wobble = 1.0 + 0.12 * Math.sin(theta * 3 + phase[0])
                        + 0.08 * Math.sin(theta * 7 + phase[1])
                        + 0.05 * Math.sin(theta * 13 + phase[2]);
                this.distance[i] = (float) startRadius;
                this.height[i] = (float) (startHeight * wobble);
                this.alive[i] = true;
                // The first land step is measured from the sea surface.
                this.lastGround[i] = sea - 1;
            }
        }

        private double angle(int i) {
            return (i * 2 * Math.PI) / rays;
        }

        /** Water depth under a column, or NaN when its chunk isn't loaded yet. */
        private double depthAt(int x, int z) {
            LevelChunk chunk = FastBlocks.loadedChunk(level, x, z);
            if (chunk == null) return Double.NaN;
            int floorY = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x & 15, z & 15);
            return (sea - 1) - floorY;
        }

        /** @return true once the wave has fully arrived and fully receded. */
        boolean tick() {
            age += 1;
            debrisThisTick = 0;
            boolean aliveAny = false;
            // Liveness is read before advance, so the tick on which the last ray dies still floods
            // and sweeps. Backwash starts on the next tick.
            for (boolean a : alive) aliveAny |= a;
            if (aliveAny) {
                // The snapshot is taken before advance and smooth. flood fills from here to the
                // new front, and smoothing can pull a front back, which flood then skips.
                float[] prev = distance.clone();
                advance();
                smooth();
                flood(prev);
                sweep();
            } else {
                backwash();
            }
            drain();
            // ~6 updates/s while running, plus one final spent message
            if (age % 3 == 0 || !aliveAny) broadcast(aliveAny);
            // The wave finishes only when every ray is dead and the drain queue is empty. follow
            // can keep extending the queue after the front is spent.
            return !aliveAny && drainCursor >= flooded.size();
        }

        private void advance() {
            for (int i = 0; i < rays; i++) {
                if (!alive[i]) continue;
                double theta = angle(i);
                int x = Mth.floor(center.x + Math.cos(theta) * distance[i]);
                int z = Mth.floor(center.z + Math.sin(theta) * distance[i]);
                double depth = depthAt(x, z);
                if (Double.isNaN(depth)) {
                    // the front met an unloaded chunk: stop the ray
                    alive[i] = false;
                    continue;
                }
                int ground = (int) Math.round(sea - 1 - depth);
                double speed;
                if (depth >= 1.0) {
                    // open water: speed grows with the root of depth plus crest
                    speed = Mth.clamp(0.3 * Math.sqrt(depth + height[i]), 0.4, 1.9);
                    // height eases towards geometric spreading times shoaling
                    // (fourth root of the depth ratio, clamped to 0.6..2.6)
                    double spread = Math.sqrt(startRadius / Math.max(distance[i], startRadius));
                    // startDepth 16 over 1 block of water gives 16^0.25 = 2.0.
                    double shoal = Mth.clamp(Math.pow(startDepth / depth, 0.25), 0.6, 2.6);
                    double target = startHeight * spread * shoal;
                    height[i] += (target - height[i]) * 0.25;
                } else {
                    double beach = -depth;
                    double surge = height[i] - beach;
                    if (surge <= 0.6) {
                        // too little water left above the ground: the ray is spent
                        alive[i] = false;
                        continue;
                    }
                    // on land the speed follows the remaining water column
                    speed = Mth.clamp(0.4 * Math.sqrt(surge + 1.0), 0.3, 1.3);
                    // Only climbing costs height; going downhill costs nothing.
                    int step = Math.max(0, ground - lastGround[i]);
                    // the crest loses height over time and for every block climbed
                    height[i] -= (float) (0.05 + step * 0.45 + height[i] * 0.012);
                }
                lastGround[i] = ground;
                distance[i] += (float) speed;
                if (distance[i] >= maxRadius || height[i] < 0.8f) {
                    alive[i] = false;
                }
            }
        }

        private void smooth() {
            // Both arrays are copied so each ray blends its neighbours' pre-smoothing values
            // whatever the loop order. Ray 0 and the last ray are neighbours.
            float[] dist = distance.clone();
            float[] hgt = height.clone();
            for (int i = 0; i < rays; i++) {
                if (!alive[i]) continue;
                // only rays with both neighbours alive are smoothed
                int a = (i - 1 + rays) % rays;
                int b = (i + 1) % rays;
                if (!alive[a] || !alive[b]) continue;
                distance[i] = dist[i] * 0.8f + (dist[a] + dist[b]) * 0.1f;
                height[i] = hgt[i] * 0.8f + (hgt[a] + hgt[b]) * 0.1f;
            }
        }

        /** New water strictly ahead of the flood front, within a per-tick time budget. */
        private void flood(float[] prev) {
            int cap = NuclearConfig.number(NuclearConfig.TSUNAMI_MAX_BLOCKS);
            long deadline = System.nanoTime() + FLOOD_NANOS;
            LongOpenHashSet columns = new LongOpenHashSet();
            double span = Math.PI / rays;
            for (int i = 0; i < rays && placed < cap; i++) {
                if (distance[i] <= prev[i] || height[i] < 0.8f) continue;
                double theta = angle(i);
                // step 0.7 blocks along the ray's advance and fill every column
                // across the ray's angular wedge, so no gaps open between rays
                for (double r = prev[i]; r < distance[i]; r += 0.7) {
                    double chord = 2 * r * span;
                    // At r = 100 with 393 rays, the chord is about 1.6 blocks, giving 2 lanes.
                    int lanes = Math.max(1, (int) Math.ceil(chord / 0.8));
                    for (int j = 0; j < lanes; j++) {
                        double theta2 = theta - span + (j + 0.5) * (2 * span / lanes);
                        int x = Mth.floor(center.x + Math.cos(theta2) * r);
                        int z = Mth.floor(center.z + Math.sin(theta2) * r);
                        // This de-duplicates columns within one call only. Across ticks,
                        // floodColumn skips cells that are already water.
                        if (!columns.add(pack(x, z))) continue;
                        placed += floodColumn(x, z, height[i], theta, cap);
                    }
                }
                // The clock is read every eighth ray. Rays after the cutoff get no water for this
                // tick's stretch, and the next tick starts from their new distance.
                if ((i & 7) == 0 && System.nanoTime() > deadline) return;
            }
        }

        private int floodColumn(int x, int z, double crest, double theta, int cap) {
            LevelChunk chunk = FastBlocks.loadedChunk(level, x, z);
            if (chunk == null) return 0;
            // A crest of 5 fills sea..sea + 4, five blocks.
            int top = (sea - 1) + (int) Math.round(crest);
            int written = 0;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            BlockState water = Blocks.WATER.defaultBlockState();
            // placed is only updated after this returns, so the cap test adds this column's
            // writes.
            for (int y = sea; y <= top && written + placed < cap; y++) {
                pos.set(x, y, z);
                BlockState state = chunk.getBlockState(pos);
                if (state.getFluidState().is(FluidTags.WATER)) continue;
                if (state.isAir() || state.canBeReplaced()) {
                    FastBlocks.set(level, chunk, pos, water);
                    written++;
                } else if (flimsy(state) && top - y >= 1 && !state.hasBlockEntity()) {
                    // the wave carries off light blocks; soil, stone and every
                    // block entity (chests, machines) survive intact
                    carry(pos, state, theta);
                    FastBlocks.set(level, chunk, pos, water);
                    written++;
                }
            }
            if (written > 0) {
                long key = pack(x, z);
                if (floodedSeen.add(key)) {
                    flooded.add(key);
                    floodedAt.add(age);
                }
            }
            return written;
        }

        /** What water can wash away: non-solid and light blocks, never soil, sand or stone. */
        private static boolean flimsy(BlockState state) {
            // The exclusions are tested first, so soil, sand or stone stays even when its
            // explosion resistance is 1 or less.
            if (state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                    || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.GRAVEL)
                    || state.is(Blocks.CLAY) || state.is(BlockTags.TERRACOTTA)) return false;
            return !state.isSolid() || state.is(BlockTags.LEAVES)
                    || state.is(BlockTags.PLANKS) || state.is(BlockTags.LOGS)
                    || state.is(BlockTags.WOODEN_FENCES) || state.is(BlockTags.DOORS)
                    || state.is(BlockTags.WOOL) || state.getSoundType() == SoundType.GLASS
                    || state.getBlock().getExplosionResistance() <= 1.0f;
        }

        /** ~12% of displaced flimsy cells tumble out: churn, not carpet. */
        private void carry(BlockPos pos, BlockState state, double theta) {
            if (debris >= DEBRIS_TOTAL || debrisThisTick >= DEBRIS_PER_TICK) return;
            if (level.getRandom().nextFloat() > 0.12f) return;
            // Non-solid flimsy blocks are replaced by water without spawning anything.
            if (state.isSolid()) { // only solid blocks become debris
                debris++;
                debrisThisTick++;
                Vec3 velocity = new Vec3(Math.cos(theta) * 0.7, 0.3, Math.sin(theta) * 0.7);
                level.addFreshEntity(DebrisEntity.launch(level, pos.immutable(), state, velocity));
            }
        }

        /** Empty what the front left behind: age-staggered, blockwise, budgeted. */
        private void drain() {
            // covers the highest crest the shoaling clamp allows (2.6x launch height)
            int top = (sea - 1) + (int) Math.ceil(startHeight * 2.6) + 1;
            int budget = DRAIN_BUDGET;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            BlockState air = Blocks.AIR.defaultBlockState();
            while (drainCursor < flooded.size() && budget > 0
                    && floodedAt.getInt(drainCursor) + DWELL <= age) {
                long key = flooded.getLong(drainCursor++);
                int x = (int) (key >> 32);
                int z = (int) key;
                LevelChunk chunk = FastBlocks.loadedChunk(level, x, z);
                // The cursor has already moved past this entry, so a column whose chunk is
                // unloaded is never drained later.
                if (chunk == null) continue;
                boolean drained = false;
                for (int y = sea; y <= top; y++) {
                    pos.set(x, y, z);
                    // The budget counts every block checked, not only removals, so each column
                    // costs top - sea + 1. It is tested only between columns and can overshoot by
                    // one column.
                    budget--;
                    if (chunk.getBlockState(pos).getFluidState().is(FluidTags.WATER)) {
                        FastBlocks.set(level, chunk, pos, air);
                        drained = true;
                    }
                }
                // queue the neighbours of a drained column, already past their
                // dwell, so water beside it drains too
                if (drained) {
                    follow(x + 1, z);
                    follow(x - 1, z);
                    follow(x, z + 1);
                    follow(x, z - 1);
                }
            }
        }

        /** Log a neighbour of a drained column as an older column, once. */
        private void follow(int x, int z) {
            double dx = x - center.x;
            double dz = z - center.z;
            double reach = maxRadius + 16.0;
            // Only neighbours within maxRadius + 16 blocks of the centre are queued. floodedSeen
            // queues each column at most once, so the chain of neighbours ends.
            if (dx * dx + dz * dz > reach * reach) return;
            long key = pack(x, z);
            if (floodedSeen.add(key)) {
                flooded.add(key);
                // Stamping age - DWELL makes the neighbour due at once, so it drains in this same
                // loop if budget remains.
                floodedAt.add(age - DWELL);
            }
        }

        private static long pack(int x, int z) {
            // x goes in the high 32 bits and z is masked to its low 32, so a negative z cannot
            // sign-extend over x. drain unpacks with an arithmetic shift for x and an int cast for
            // z.
            return ((long) x << 32) | (z & 0xFFFFFFFFL);
        }

        /** Shove entities near the front outward, and hurt living ones at the front. */
        private void sweep() {
            double reach = 0.0;
            for (int i = 0; i < rays; i++) reach = Math.max(reach, distance[i]);
            AABB box = new AABB(center.x - reach - 4, sea - 6, center.z - reach - 4,
                    center.x + reach + 4, sea + startHeight * 2.6 + 4, center.z + reach + 4);
            for (Entity entity : level.getEntities((Entity) null, box, e -> !e.isSpectator())) {
                if (entity instanceof Player player && player.getAbilities().flying) continue;
                double dx = entity.getX() - center.x;
                double dz = entity.getZ() - center.z;
                double r = Math.sqrt(dx * dx + dz * dz);
                // the ray nearest the entity's bearing decides whether the front has it
                int cell = Math.floorMod(
                        (int) Math.round(Math.atan2(dz, dx) / (2 * Math.PI) * rays), rays);
                double front = distance[cell];
                double surge = height[cell];
                // Skipped are entities more than 1.5 blocks above the crest, more than 2.5 beyond
                // the front, or more than 14 behind it.
                if (entity.getY() > sea + surge + 1.5 || r > front + 2.5 || r < front - 14.0) {
                    continue;
                }
                // An entity exactly at the centre is pushed along +x.
                Vec3 outward = r < 0.001 ? new Vec3(1, 0, 0) : new Vec3(dx / r, 0, dz / r);
                boolean striking = r > front - 3.0;
                double shove = striking ? 0.9 + surge * 0.03 : 0.25;
                // the surge lifts bodies as well as pushing them
                entity.setDeltaMovement(entity.getDeltaMovement().scale(0.6)
                        .add(outward.scale(shove)).add(0.0, striking ? 0.35 : 0.06, 0.0));
                entity.syncVelocity = true;
                // Damage lands on every fifth tick only.
                if (striking && entity instanceof LivingEntity living && age % 5 == 0) {
                    Compat.hurt(living, level.damageSources().drown(),
                            (float) Math.min(6.0, 1.5 + surge * 0.2));
                    if (NuclearConfig.flag(NuclearConfig.RADIATION)) RadiationEvents.dose(living, 6f);
                }
            }
        }

        /** Drawdown: swimmers behind a receding front get pulled seaward. */
        private void backwash() {
            // Backwash runs only on even ticks, and only while flooded columns remain to drain.
            if (drainCursor >= flooded.size() || age % 2 != 0) return;
            AABB box = new AABB(center, center).inflate(maxRadius, 0, maxRadius)
                    .expandTowards(0, startHeight + 4, 0)
                    .move(0, sea - center.y - 2.0, 0);
            for (Entity entity : level.getEntities((Entity) null, box, Entity::isInWater)) {
                Vec3 pull = center.subtract(entity.position()).multiply(1, 0, 1);
                // Entities within a block of the centre are not pulled, which keeps normalize away
                // from a zero vector.
                if (pull.lengthSqr() > 1.0) {
                    entity.setDeltaMovement(entity.getDeltaMovement().add(pull.normalize().scale(0.08)));
                    entity.syncVelocity = true;
                }
            }
        }

        private void broadcast(boolean aliveAny) {
            // Once every ray has died, the empty spent payload goes out once.
            if (!aliveAny && spentSent) return;
            TsunamiPayload payload;
            if (aliveAny) {
                // 900 rays gives a stride of 3 and 300 samples. 393 rays gives a stride of 2 and
                // 196 samples, because count truncates.
                int stride = Math.max(1, (int) Math.ceil(rays / (double) CLIENT_RAYS));
                int count = rays / stride;
                short[] dist = new short[count];
                byte[] hgt = new byte[count];
                for (int i = 0; i < count; i++) {
                    int ray = i * stride;
                    // Distances go in quarter blocks: 100.3 becomes 401, with a ceiling of 8191.75
                    // blocks.
                    dist[i] = (short) Mth.clamp(Math.round(distance[ray] * 4), 0, Short.MAX_VALUE);
                    // 0 marks a dead ray; live rays send at least 1
                    hgt[i] = alive[ray] ? (byte) Mth.clamp(Math.round(height[ray] * 4), 1, 255) : 0;
                }
                payload = new TsunamiPayload(id, center.x, center.z, sea, dist, hgt);
            } else {
                payload = new TsunamiPayload(id, center.x, center.z, sea,
                        new short[0], new byte[0]);
                spentSent = true;
            }
            // The range is horizontal only: the player's own Y is used.
            double range = maxRadius + 320;
            for (ServerPlayer player : level.players()) {
                if (player.position().distanceToSqr(center.x, player.getY(), center.z) < range * range) {
                    Platform.sendToPlayer(player, payload);
                }
            }
        }
    }
}
