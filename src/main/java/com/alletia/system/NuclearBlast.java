package com.alletia.system;

import com.alletia.Compat;
import com.alletia.NuclearConfig;
import com.alletia.AlleTiaMod;
import com.alletia.network.BlastFxPayload;
import com.alletia.platform.Platform;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModTickets;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The flagship blast: a terrain carve over a cylinder of chunks plus an
 * expanding shockwave sphere that strikes entities.
 *
 * <p>Carving is resumable and bounded by a per-tick time budget so only a few
 * chunks are touched per tick.</p>
 */
public final class NuclearBlast {

    /** Centre power handed to the crater planner. */
    private static final double CENTRE_POWER = 2400.0;
    /** Outer reach of the surface effects, as multiples of the radius. */
    private static final double OUTER_RING = 1.8;
    /**
     * This is the cataclysm version of the outer reach, in radii.
     */
    private static final double OUTER_RING_CATACLYSM = 1.3;
    /** Chunks ticketed ahead of the carve cursor. */
    private static final int PREFETCH = 48;
    /** Max ticks a wave waits for an unloaded chunk before skipping it. */
    private static final int CHUNK_PATIENCE = 600;

    /**
     * Waves are kept per dimension. tick() removes them when done, and forget() drops them all
     * with their queued plans.
     */
    private static final Map<ResourceKey<Level>, List<BlastWave>> ACTIVE = new HashMap<>();
    /** Series blasts waiting their countdown: {centre, radius, ticks left, source}. */
    private static final Map<ResourceKey<Level>, java.util.List<Chained>> PENDING = new java.util.HashMap<>();

    /**
     * This is in game ticks.
     */
    private static long lastSlowWarning;
    /** Above this MSPT the server counts as busy. */
    private static final float BUSY_MSPT = 35.0F;
    /** Prefetch window while the server is busy. */
    private static final int PREFETCH_BUSY = 8;

    private NuclearBlast() {}

    public static void detonate(ServerLevel level, Vec3 centre, @Nullable Entity source) {
        detonate(level, centre, Warheads.WORLD_BREAKER, source);
    }

    /** Multi-blast trigger: the sphere starts at {@code radius} regardless of the warhead's rating. */
    public static BlastWave detonate(ServerLevel level, Vec3 centre, int radius, @Nullable Entity source) {
        // The warhead rating is ignored, but the radius is still capped.
        return start(level, centre, Warheads.WORLD_BREAKER, radius, source);
    }

    public static BlastWave detonate(ServerLevel level, Vec3 centre, Warhead warhead, int radius, @Nullable Entity source) {
        return start(level, centre, warhead, radius, source);
    }

    /**
     * Detonates at the warhead's rated radius; penetrating warheads go off
     * below the given point, never closer than 6 blocks to the world floor.
     */
    public static BlastWave detonate(ServerLevel level, Vec3 centre, Warhead warhead, @Nullable Entity source) {
        // Only the world breaker takes its radius from config. Every other warhead uses its own
        // rating.
        int radius = warhead == Warheads.WORLD_BREAKER ? NuclearConfig.blastRadius() : warhead.radius();
        Vec3 effective = centre;
        if (warhead.penetration() > 0) {
            // The blast goes down by the penetration depth but stops 6 above the floor. For
            // example, y 40 with penetration 50 and floor -64 detonates at y -10.
            effective = new Vec3(centre.x, Math.max(Compat.minY(level) + 6, centre.y - warhead.penetration()), centre.z);
        }
        return start(level, effective, warhead, radius, source);
    }
    /**
     * Caps a radius by the configured limit: the cataclysm cap from 200 up,
     * the ordinary blast cap below.
     */
    public static int cappedRadius(int radius) {
        // At exactly 200 the cataclysm cap applies. This is the same threshold the wave uses to
        // mark a cataclysm.
        if (radius >= 200) return Math.min(radius, NuclearConfig.number(NuclearConfig.MAX_CATACLYSM_RADIUS));
        return Math.min(radius, NuclearConfig.number(NuclearConfig.MAX_BLAST_RADIUS));
    }


    /** A flattening blast: always carved as a cataclysm, whatever the radius. */
    public static BlastWave detonateArea(ServerLevel level, Vec3 centre, int radius, @Nullable Entity source) {
        // Flatten forces a cataclysm carve unless the warhead is phased.
        return start(level, centre, Warheads.WORLD_BREAKER, radius, source, true);
    }

    /**
     * A guided impact: a submunition-sized wave that only touches terrain when
     * {@code breaksTerrain} is set.
     */
    public static BlastWave detonateStrike(ServerLevel level, Vec3 centre, int radius, @Nullable Entity source,
                                           boolean breaksTerrain) {
        // This bypasses start(), so there is no supernova series and no phased cap. The radius is
        // still capped and at least 1.
        BlastWave wave = new BlastWave(level, centre, Warheads.WORLD_BREAKER, Math.max(1, cappedRadius(radius)), source, false, true);
        // This must be set before the first tick, because carve() reads it on every tick to decide
        // whether terrain changes.
        wave.intact = !breaksTerrain;
        ACTIVE.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(wave);
        wave.begin();
        return wave;
    }

    public static BlastWave detonateSubmunition(ServerLevel level, Vec3 centre, int radius, @Nullable Entity source) {
        return start(level, centre, Warheads.WORLD_BREAKER, radius, source, false, true);
    }

    /**
     * The full-volume crater under a corrupted field. Its radius is already held to the corrupted
     * crater cap, so the blast caps do not apply. The field brings its own effects, radiation and
     * tsunami, so the wave runs as a submunition, which starts none of them.
     */
    public static BlastWave detonateCorrupted(ServerLevel level, Vec3 centre, int radius, @Nullable Entity source) {
        BlastWave wave = new BlastWave(level, centre, Warheads.WORLD_BREAKER, Math.max(1, radius), source, false, true);
        ACTIVE.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(wave);
        wave.begin();
        return wave;
    }

    private static BlastWave start(ServerLevel level, Vec3 centre, Warhead warhead, int radius, @Nullable Entity source) {
        return start(level, centre, warhead, radius, source, false);
    }

    private static BlastWave start(ServerLevel level, Vec3 centre, Warhead warhead, int radius, @Nullable Entity source, boolean flatten) {
        return start(level, centre, warhead, radius, source, flatten, false);
    }

    private static BlastWave start(ServerLevel level, Vec3 centre, Warhead warhead, int radius,
                                    @Nullable Entity source, boolean flatten, boolean submunition) {
        // Phased radii use the phase cap alone, without the minimum of 1 applied to the other
        // warheads.
        int cap = warhead.is(Warhead.Trait.PHASED)
                ? DetonationPhases.cappedRadius(radius) : Math.max(1, cappedRadius(radius));
        BlastWave wave = new BlastWave(level, centre, warhead, cap, source, flatten, submunition);
        ACTIVE.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(wave);
        wave.begin();
        // Supernovae detonate again: two larger follow-up blasts at the same
        // centre, 50 and 110 ticks later.
        if (warhead.is(Warhead.Trait.SUPERNOVA)) {
            java.util.List<Chained> series = PENDING.computeIfAbsent(level.dimension(), k -> new java.util.ArrayList<>());
            // The follow-ups go back through start() and are capped again. With cap 100 they are
            // 125 and 150.
            series.add(new Chained(centre, (int) (cap * 1.25), 50, source));
            series.add(new Chained(centre, (int) (cap * 1.5), 110, source));
        }
        return wave;
    }

    /** A secondary strike queued by a supernova's countdown series. */
    private static final class Chained {
        final Vec3 centre;
        final int radius;
        @org.jetbrains.annotations.Nullable final Entity source;
        int delay;
        Chained(Vec3 centre, int radius, int delay, @org.jetbrains.annotations.Nullable Entity source) {
            this.centre = centre; this.radius = radius; this.delay = delay; this.source = source;
        }
    }

    private static void tickPending(ServerLevel level) {
        java.util.List<Chained> series = PENDING.get(level.dimension());
        if (series == null || series.isEmpty()) return;
        java.util.Iterator<Chained> it = series.iterator();
        java.util.List<Chained> fire = new java.util.ArrayList<>();
        while (it.hasNext()) {
            Chained next = it.next();
            // The delay is decremented before the test, so a delay of 50 fires on the 50th call.
            if (--next.delay > 0) continue;
            it.remove();
            fire.add(next);
        }
        // Firing after the loop means start() never adds to a list while it is being iterated.
        for (Chained next : fire) {
            start(level, next.centre, Warheads.WORLD_BREAKER, next.radius, next.source);
        }
    }

    public static void tick(ServerLevel level) {
        tickPending(level);
        DetonationPhases.tick(level);
        List<BlastWave> list = ACTIVE.get(level.dimension());
        if (list == null || list.isEmpty()) return;

        // One shared budget, a fair share per wave: concurrent blasts split
        // the allotment instead of each spending it. Degrades under server load.
        long budgetNs = throttled(level, NuclearConfig.number(NuclearConfig.BLAST_MILLIS_PER_TICK)) * 1_000_000L;
        // The prefetch window is shared by all waves and reset each tick from the current load.
        window = Compat.msPerTick(level.getServer()) > BUSY_MSPT ? PREFETCH_BUSY : PREFETCH;
        long start = System.nanoTime(), deadline = start + budgetNs;
        int turns = list.size();
        int turn = 0;
        Iterator<BlastWave> it = list.iterator();
        while (it.hasNext()) {
            BlastWave wave = it.next();
            long now = System.nanoTime();
            // Each wave's share is the time left divided by the waves not yet run. With 4 ms left
            // and 2 waves to go, this wave gets 2 ms. Once the deadline has passed the slice goes
            // negative, and the 0.25 ms floor below takes over.
            long slice = (deadline - now) / Math.max(1, turns - turn);
            turn++;
            // Every wave runs at least a sliver: later waves must not idle
            // because an earlier one exhausted the shared budget.
            if (wave.tick(now + Math.max(slice, 250_000L))) it.remove();
        }
        long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
        // The warning is throttled to once per 100 game ticks. The timestamp is shared by every
        // level.
        if (elapsedMs > 100 && level.getGameTime() - lastSlowWarning > 100) {
            lastSlowWarning = level.getGameTime();
            AlleTiaMod.LOGGER.warn("A blast tick took {} ms (budget {} ms, {} wave(s))",
                    elapsedMs, budgetNs / 1_000_000L, turns);
        }
    }

    public static boolean isActive(ServerLevel level) {
        List<BlastWave> list = ACTIVE.get(level.dimension());
        return list != null && !list.isEmpty();
    }

    public static void forget(ServerLevel level) {
        List<BlastWave> list = ACTIVE.remove(level.dimension());
        if (list != null) list.forEach(BlastWave::cancelPlans);
        PENDING.remove(level.dimension());
        DetonationPhases.forget(level);
    }

    /** Drops one wave and its queued plans, leaving the level's other waves running. */
    public static void forget(ServerLevel level, BlastWave wave) {
        List<BlastWave> list = ACTIVE.get(level.dimension());
        if (list != null && list.remove(wave)) wave.cancelPlans();
    }

    /**
     * Cooperative budget throttling: a busy server gets less blast work per
     * tick so it recovers instead of death-spiralling.
     */
    static long throttled(ServerLevel level, int configured) {
        float mspt = Compat.msPerTick(level.getServer());
        if (mspt <= BUSY_MSPT) return configured;          // not busy: full budget
        // busy: shrink linearly down to 15% of the budget at 48 ms MSPT
        double scale = Mth.clamp((48.0 - mspt) / 13.0, 0.15D, 1.0D);
        // A busy server still grants at least 1 ms.
        return Math.max(1L, Math.round(configured * scale));
    }

    /**
     * Chunks ticketed ahead of the cursor, recomputed every tick.
     */
    private static int window = PREFETCH;

    public static double frontSpeed(int radius) {
        return SOUND_BLOCKS_PER_TICK;
    }

    /** Speed of sound, in blocks per tick. */
    public static double soundSpeed() {
        return SOUND_BLOCKS_PER_TICK;
    }

    /** Furthest the wave sphere travels before dissipating. */
    public static double shockReach(int radius) {
        // Reach is radius × 3.5 + 48 below 200 and radius × 2 + 48 from 200. Radius 100 reaches
        // 398, radius 200 reaches 448.
        return radius * (radius >= 200 ? 2.0 : 3.5) + 48;
    }

    /**
     * Profile of the cataclysm crater floor, as a Y delta at
     * {@code t = dist/radius}: a bowl {@code 0.16·r} deep at the centre
     * (at most 70) rising to the level plane, and beyond {@code t = 0.72} a
     * rim lifting toward {@code 0.12·r} (at most 60).
     */
    public static double cataclysmFloor(double t, int r) {
        // With r = 250, the bowl is 40 deep and the rim peak is 30. The result is -40 at t = 0,
        // about -21.8 at t = 0.5 and +30 at t = 1.
        double depth = Math.min(r * 0.16, 70);
        double peak = Math.min(r * 0.12, 60);
        // The bowl term reaches zero at t ≈ 0.742. Between 0.72 and that point it overlaps the rim
        // lift.
        double dip = -depth * Math.max(0, 1 - t * t / 0.55);
        double lift = t > 0.72 ? peak * Math.pow((t - 0.72) / 0.28, 2) : 0;
        return dip + lift;
    }

    private static final double SOUND_BLOCKS_PER_TICK = 17.15;

    /** One detonation in progress: the resumable carve cursor plus its entity sweep. */
    public static final class BlastWave {
        private final ServerLevel level;
        private final Vec3 center;
        private final Warhead warhead;
        private final int radius;
        private final int carveRadius;
        private final double outer;
        private final boolean cataclysm;
        private final boolean submunition;
        /** When set, the wave leaves terrain untouched. */
        private boolean intact;
        private final @Nullable Entity source;
        /** Chunks to sweep, nearest first; deferred chunks are appended once loaded. */
        private long[] chunks;
        private final boolean phased;
        private final LongArrayList deferred = new LongArrayList();
        private int deferCursor;
        private final Set<Integer> struck = new HashSet<>();
        /** Fixed at trigger time → planned crater is deterministic per detonation. */
        private final long seed;
        private final boolean async;
        private final Map<Integer, CompletableFuture<BlastPlanner.Plan>> plans = new HashMap<>();

        @Nullable private BlastPlanner.Plan applying;
        private int applyCursor;

        private boolean chunkCarved;
        private int chunkIndex, columnInChunk, prefetched, waited, age, prelude;
        private final boolean pulls;
        private int fissuresLeft;
        private double fissureProgress;
        /** Columns already trenched by the fissures, so each is cut once. */
        private final Set<Long> trenched = new HashSet<>();
        /**
         * This is carried across columns and handed to TreeBreaker, which adds to it.
         */
        int debris;

        BlastWave(ServerLevel level, Vec3 center, Warhead warhead, int radius, @Nullable Entity source, boolean flatten, boolean submunition) {
            this.level = level;
            this.center = center;
            this.warhead = warhead;
            this.radius = Math.max(1, radius);
            this.submunition = submunition;
            this.phased = warhead.is(Warhead.Trait.PHASED);
            // Phased runs carve only their core zone; the other zones are
            // handled by DetonationPhases.
            this.carveRadius = phased ? DetonationPhases.edge(DetonationPhases.Zone.CORE, this.radius)
                    : Math.max(1, (int) (this.radius * carveFactor(warhead)));
            // Phased waves are never cataclysms. Flatten or a radius from 200 makes one otherwise.
            this.cataclysm = !phased && (flatten || this.radius >= 200);
            // The surface reaches 1.8 × radius for ordinary blasts and 1.3 × radius for
            // cataclysms. Radius 100 covers 180 blocks.
            this.outer = phased ? this.radius : this.radius * (cataclysm ? OUTER_RING_CATACLYSM : OUTER_RING);
            this.source = source;
            // The sweep covers the whole surface reach, not just the crater.
            this.chunks = chunksWithin(center, outer);

            this.pulls = warhead.is(Warhead.Trait.DARK_MATTER) || warhead.is(Warhead.Trait.ANTIMATTER);
            // Implosion warheads override the warhead's own prelude. Dark matter waits 30 ticks
            // and antimatter 15.
            this.prelude = warhead.is(Warhead.Trait.DARK_MATTER) ? 30
                    : warhead.is(Warhead.Trait.ANTIMATTER) ? 15 : warhead.preludeTicks();
            this.fissuresLeft = warhead.is(Warhead.Trait.TECTONIC) ? 7 : 0;
            // Trigger-time seed: detonation context, never wall-clock — the
            // planned crater must be a pure function of what the trigger knew.
            this.seed = Double.doubleToLongBits(center.x) * 31L
                    + Double.doubleToLongBits(center.z) * 17L + Double.doubleToLongBits(center.y) + radius;
            // This is read once per wave, so a config change affects only later detonations.
            this.async = NuclearConfig.flag(NuclearConfig.ASYNC_BLAST_PLANNING);
        }

        /** Effective crater radius as a fraction of the declared radius. */
        private static double carveFactor(Warhead warhead) {
            // A neutron warhead of radius 100 carves only 12 blocks.
            if (warhead.is(Warhead.Trait.NEUTRON)) return 0.12;
            if (warhead.is(Warhead.Trait.CLUSTER) || warhead.is(Warhead.Trait.RADIOLOGICAL)) return 0.3;
            if (warhead.is(Warhead.Trait.EMP) || warhead.is(Warhead.Trait.CRYOGENIC)) return 0.35;
            if (warhead.is(Warhead.Trait.ION_STORM)) return 0.4;
            if (warhead.is(Warhead.Trait.FRAGMENTATION)) return 0.4;
            if (warhead.is(Warhead.Trait.DIRTY)) return 0.5;
            if (warhead.is(Warhead.Trait.VACUUM)) return 0.55;
            if (warhead.is(Warhead.Trait.THERMOBARIC)) return 0.65;
            return 1.0;
        }

        void begin() {
            boolean live = NuclearConfig.flag(NuclearConfig.RADIATION);
            int flags = BlastFxPayload.flagsOf(warhead, live && !submunition);
            if (submunition) flags |= BlastFxPayload.SUBMUNITION;
            BlastFxPayload fx = new BlastFxPayload(center.x, center.y, center.z, radius, flags, prelude);
            // Every nearby player gets the effects; a submunition is heard
            // over a much shorter distance.
            for (ServerPlayer player : level.players()) {
                double dist = player.position().distanceTo(center);
                // The effects reach horizon + 4 × radius. For radius 100 that is 2800 blocks, or
                // 1000 for a submunition.
                double horizon = submunition ? 600 : 2400;
                if (dist < horizon + radius * 4) Platform.sendToPlayer(player, fx);
            }
            if (live && !submunition) {
                // Hazard scales with fallout and radius over 48. For example, fallout 2 at radius
                // 96 gives 4 times the configured fallout radius. Strength and duration cap
                // fallout at 3 and 4.
                double hazard = warhead.fallout() * (radius / 48.0);
                RadiationData.get(level).addZone(center, NuclearConfig.number(NuclearConfig.FALLOUT_RADIUS) * hazard,
                        (float) (6.0 * Math.min(warhead.fallout(), 3.0)), level.getGameTime(),
                        (int) (NuclearConfig.number(NuclearConfig.FALLOUT_TICKS) * Math.min(warhead.fallout(), 4.0)));
            }
            if (warhead.is(Warhead.Trait.EMP)) {
                EmpPulse.fire(level, center, radius);
            }
            if (phased) DetonationPhases.begin(level, center, radius);
            if (warhead.is(Warhead.Trait.VACUUM)) {
                VacuumCollapse.start(level, center, radius, carveRadius, prelude);
            }
            if (warhead.is(Warhead.Trait.FRAGMENTATION)) {
                Shrapnel.start(level, center, radius, source);
            }
            if (warhead.is(Warhead.Trait.CLUSTER)) {
                ClusterBurst.scatter(level, center, radius, source);
            }
            if (warhead.is(Warhead.Trait.CRYOGENIC)) {
                CryoFreeze.chill(level, center, radius);
            }
            if (warhead.is(Warhead.Trait.ION_STORM)) {
                IonStorm.start(level, center, radius, prelude);
            }
            if (warhead.is(Warhead.Trait.GRAVITON)) GravityWell.start(level, center, radius, prelude);
            if (warhead.is(Warhead.Trait.VOLCANIC)) Volcano.start(level, center, radius, prelude);
            if (warhead.is(Warhead.Trait.CORROSIVE)) AcidRain.start(level, center, radius, prelude);
            if (warhead.is(Warhead.Trait.CYCLONE)) Tornado.start(level, center, radius, prelude);
            if (warhead.is(Warhead.Trait.HAILSTORM)) Hailstorm.start(level, center, radius, prelude);
            if (warhead.is(Warhead.Trait.SANDSTORM)) Sandstorm.start(level, center, radius, prelude);
            if (warhead.is(Warhead.Trait.GENESIS)) Genesis.start(level, center, radius, prelude);
            if (warhead.is(Warhead.Trait.AURORA)) Aurora.start(level, center, radius, prelude);
            if (warhead.is(Warhead.Trait.MIDAS)) Midas.start(level, center, radius, prelude);

            // Light up the fireball; submunitions and neutron bombs get none.
            if (!submunition && !warhead.is(Warhead.Trait.NEUTRON)) {
                FlashLights.fireball(level, center, radius, prelude);
            }
            if (NuclearConfig.flag(NuclearConfig.TSUNAMI) && !submunition) {
                // Tsunami warheads raise a 2.2-times swell.
                double magnitude = warhead.is(Warhead.Trait.TSUNAMI) ? 2.2 : 1.0;
                Tsunami.start(level, center, radius, magnitude);
            }
        }

        /** Carves until the deadline; returns true once the effect is done. */
        boolean tick(long deadlineNanos) {
            // During the prelude, age does not advance, so the front and entity sweep stay at
            // zero.
            if (prelude > 0) {
                prelude--;
                // Implosion era: the suction pulls first; sweeping begins when
                // the blast does.
                if (pulls) pullInwards();
                return false;
            }
            age++;
            carve(deadlineNanos);
            fissures();
            sweepEntities();
            boolean done = !carving() && fissuresLeft <= 0
                    && front() >= shockReach(radius) && (deferred.isEmpty() || age > 20 * 60 * 30);
            if (done) cancelPlans();
            return done;
        }

        /** Sheds queued plans (finished or never-started alike). */
        void cancelPlans() {
            // Cancelling drops the result. A plan already computing is not stopped by this call.
            for (CompletableFuture<BlastPlanner.Plan> plan : plans.values()) plan.cancel(false);
            plans.clear();
            applying = null;
        }

        private double front() {
            // The front grows 17.15 blocks per tick of age and is capped at the reach. Radius 100
            // reaches its limit after 24 ticks.
            return Math.min(shockReach(radius), age * frontSpeed(radius));
        }

        /** Implosion: entities within the radius are dragged toward the centre. */
        private void pullInwards() {
            AABB box = new AABB(
                    center.x - radius, center.y - radius, center.z - radius,
                    center.x + radius, center.y + radius, center.z + radius);
            for (Entity entity : level.getEntities((Entity) null, box, e -> !e.isSpectator())) {
                Vec3 pull = center.subtract(entity.position());
                double dist = pull.length();
                // Entities within 1 block are skipped so a near-zero vector is never normalized.
                if (dist < 1 || dist > radius) continue;
                // The pull per tick is 0.35 × (1 − dist/radius). At half the radius it is 0.175.
                entity.setDeltaMovement(entity.getDeltaMovement()
                        .add(pull.normalize().scale(0.35 * (1 - dist / radius))));
                entity.syncVelocity = true;
            }
        }

        private void carve(long deadlineNanos) {
            // Once the pass is done, a deferred chunk that has loaded re-enters
            // the sweep at the back of the line.
            if (phased && !carving()) revisit();
            if (!carving()) return;
            if (!phased) prefetch();
            boolean grief = !intact && NuclearConfig.flag(NuclearConfig.TERRAIN_DAMAGE)
                    && level.getGameRules().get(GameRules.MOB_GRIEFING);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            while (chunkIndex < chunks.length) {
                int cx = ChunkPos.getX(chunks[chunkIndex]);
                int cz = ChunkPos.getZ(chunks[chunkIndex]);
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                // Phased walk never waits at the carve front: a still-loading
                // chunk is parked while later chunks carry on.
                if (phased && (chunk == null || !level.hasChunk(cx, cz))) {
                    deferred.add(chunks[chunkIndex]);
                    nextChunk();
                    continue;
                }
                if (chunk != null && level.hasChunk(cx, cz)) {
                    waited = 0;
                    if (!chunkCarved) {
                        // Applying the crater plan may span ticks; a false
                        // return yields and resumes here next tick.
                        if (grief && touchesCrater(cx, cz)) {
                            // Yielding leaves chunkCarved false, so next tick this same chunk
                            // re-enters the plan at its saved cursor.
                            if (!applyCrater(chunk, deadlineNanos)) return;
                        }
                        chunkCarved = true;
                        if (phased) DetonationPhases.pulse(level, chunk);
                        planAhead();
                    }
                    while (columnInChunk < 16 * 16) {
                        // Columns are ordered with the low four bits as x and the next four as z.
                        // For example, column 37 is x offset 5, z offset 2.
                        int cx_ = (cx << 4) + (columnInChunk & 15);
                        int cz_ = (cz << 4) + (columnInChunk >> 4);
                        columnInChunk++;
                        surface(chunk, cx_, cz_, grief, pos);
                        // The deadline is checked only every 8 columns, so a wave can overrun its
                        // slice by up to 7 columns.
                        if ((columnInChunk & 7) == 0 && System.nanoTime() > deadlineNanos) return;
                    }
                    nextChunk();
                    prefetch();
                    if (System.nanoTime() > deadlineNanos) return;
                    continue;
                }
                ticket(cx, cz);
                // An unloaded chunk stalls a non-phased carve for up to 600 ticks before it is
                // skipped. Later chunks wait behind it.
                if (++waited <= CHUNK_PATIENCE) return;
                nextChunk(); // still not loaded after waiting: skip it
            }
        }

        /** One pass over the parked chunks: the first one loaded re-enters the sweep. */
        private void revisit() {
            // At most 128 parked chunks are checked per call, round-robin from deferCursor. Only
            // the first loaded one is moved back per call.
            for (int tried = Math.min(128, deferred.size()); tried > 0; tried--) {
                // This wraps the cursor, including when a removal has shrunk the list under it.
                deferCursor = deferCursor >= deferred.size() ? 0 : deferCursor;
                long packed = deferred.getLong(deferCursor);
                int cx = ChunkPos.getX(packed), cz = ChunkPos.getZ(packed);
                if (level.getChunkSource().getChunkNow(cx, cz) != null && level.hasChunk(cx, cz)) {
                    deferred.removeLong(deferCursor);
                    // The array grows by one, which makes carving() true again and resumes the
                    // sweep at the new tail.
                    chunks = Arrays.copyOf(chunks, chunks.length + 1);
                    chunks[chunks.length - 1] = packed;
                    return;
                }
                deferCursor++;
            }
        }

        /** True when any part of the chunk lies inside the carve's reach. */
        private boolean touchesCrater(int cx, int cz) {
            // This is the point of the chunk square nearest the centre, so a chunk counts if any
            // corner or edge is in reach.
            double nx = Mth.clamp(center.x, cx * 16.0, cx * 16.0 + 16);
            double nz = Mth.clamp(center.z, cz * 16.0, cz * 16.0 + 16);
            double dx = nx - center.x, dz = nz - center.z;
            double reach = phased
                    ? DetonationPhases.edge(DetonationPhases.Zone.RAZED, radius) : carveRadius;
            return dx * dx + dz * dz <= reach * reach;
        }

        private BlastPlanner.Params params() {
            return new BlastPlanner.Params(center.x, center.y, center.z, carveRadius,
                    cataclysm,
                    warhead.is(Warhead.Trait.ANTIMATTER), !warhead.is(Warhead.Trait.ANTIMATTER),
                    Compat.minY(level), Compat.maxBuildHeight(level), CENTRE_POWER,
                    phased ? DetonationPhases.edge(DetonationPhases.Zone.RAZED, radius) : 0);
        }

        /**
         * Paints one chunk from its computed plan. Returns false to yield to
         * the time budget; the plan and its cursor persist, so the next tick
         * resumes exactly where this one stopped.
         */
        private boolean applyCrater(LevelChunk chunk, long deadlineNanos) {
            if (applying == null) {
                // Plans are keyed by index in chunks, so an index must never be reused for a
                // different chunk while plans are queued.
                CompletableFuture<BlastPlanner.Plan> future = plans.remove(chunkIndex);
                BlastPlanner.Plan plan = null;
                if (future != null) {
                    // A plan still computing goes back in the map and the chunk yields untouched.
                    // Nothing is written until a full plan is in hand.
                    if (!future.isDone()) { plans.put(chunkIndex, future); return false; }
                    try {
                        plan = future.join();
                    } catch (RuntimeException e) {
                        // The inline recompute below gives the same deterministic
                        // answer; the warning keeps the failure visible.
                        AlleTiaMod.LOGGER.warn("Crater plan failed, redoing it inline", e);
                    }
                }
                if (plan == null) plan = BlastPlanner.compute(BlastPlanner.snapshot(chunk, params(), seed));
                applying = plan;
                applyCursor = 0;
            }
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            BlockState air = Blocks.AIR.defaultBlockState();
            BlockState trinitite = ModBlocks.TRINITITE.get().defaultBlockState();
            int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
            while (applyCursor < applying.size()) {
                int packed = applying.position(applyCursor);
                byte action = applying.kind(applyCursor);
                applyCursor++;
                // A packed entry holds x in bits 0–3 and z in bits 4–7. Y is recovered relative to
                // the world floor.
                pos.set(minX + (packed & 15), BlastPlanner.unpackY(packed, Compat.minY(level)),
                        minZ + ((packed >> 4) & 15));
                // Kind 1 lines the crater, and only where a block is already solid. Every other
                // kind clears to air.
                if (action == 1) {
                    // Lining: solid blocks turn to trinitite in place. Phased
                    // runs roll their varied lining blend instead.
                    if (!chunk.getBlockState(pos).isAir()) {
                        place(chunk, pos, phased ? DetonationPhases.lining(level.getRandom()) : trinitite);
                    }
                } else {
                    place(chunk, pos, air);
                }
                // The clock is read once every 64 entries.
                if ((applyCursor & 63) == 0 && System.nanoTime() > deadlineNanos) {
                    // Mid-plan, this returns false and the cursor keeps its place. When the
                    // deadline falls just as the last entry is written, the plan is cleared and
                    // the chunk counts as done.
                    return applyCursor >= applying.size() && finishApply();
                }
            }
            return finishApply();
        }

        /** Clears the finished plan and reports the chunk as done. */
        private boolean finishApply() {
            applying = null;
            applyCursor = 0;
            return true;
        }

        /**
         * Plans already-loaded crater chunks a few places ahead of the carve
         * cursor, so by the time the writer arrives the work is a map lookup.
         * Planning never requests a chunk.
         */
        private void planAhead() {
            if (!async) return;
            // This looks at most 6 chunks past the cursor. Chunks already planned, outside the
            // crater or not loaded are skipped, and the last group is retried after the next
            // chunk.
            int end = Math.min(chunks.length, chunkIndex + 1 + 6);
            for (int i = chunkIndex + 1; i < end; i++) {
                if (plans.containsKey(i)) continue;
                int cx = ChunkPos.getX(chunks[i]), cz = ChunkPos.getZ(chunks[i]);
                if (!touchesCrater(cx, cz)) continue;
                LevelChunk ahead = level.getChunkSource().getChunkNow(cx, cz);
                if (ahead == null || !level.hasChunk(cx, cz)) continue;
                plans.put(i, BlastPlanner.submit(BlastPlanner.snapshot(ahead, params(), seed)));
            }
        }

        private void nextChunk() {
            chunkIndex++;
            columnInChunk = 0;
            waited = 0;
            chunkCarved = false;
        }

        private void prefetch() {
            int end = Math.min(chunks.length, chunkIndex + window);
            // While stuck waiting on a chunk, re-issue the whole window every
            // 100 ticks.
            if (waited > 0 && waited % 100 == 0) prefetched = chunkIndex;
            for (int i = Math.max(prefetched, chunkIndex); i < end; i++) {
                ticket(ChunkPos.getX(chunks[i]), ChunkPos.getZ(chunks[i]));
            }
            // Chunks below the high-water mark are not re-ticketed on normal advances.
            prefetched = Math.max(prefetched, end);
        }

        /** Requests a chunk ticket so the chunk loads and stays loaded for the carve. */
        private void ticket(int cx, int cz) {
            ChunkPos target = new ChunkPos(cx, cz);
            ModTickets.add(level, true, target, 1);
        }

        private void surface(LevelChunk chunk, int x, int z, boolean grief, BlockPos.MutableBlockPos pos) {
            double horizontalDx = x + 0.5 - center.x;
            double horizontalDz = z + 0.5 - center.z;
            // Horizontal reach only: the carve is a cylinder.
            double horizontal = Math.sqrt(horizontalDx * horizontalDx + horizontalDz * horizontalDz);
            // The reach test is horizontal only. Order matters here: outside the surface reach
            // nothing happens, and without griefing nothing is changed.
            if (horizontal > outer) return;
            if (!grief) return;
            if (phased) {
                // Phased runs leave the surface beyond the core to their zones.
                if (horizontal > carveRadius) {
                    DetonationPhases.surface(this, chunk, x, z, horizontal / radius, pos);
                }
                return;
            }
            if (horizontal > carveRadius) {
                surfaceRing(chunk, x, z, horizontal / radius, pos);
                return;
            }
            scorch(chunk, x, z, horizontal, pos);
        }

        void place(LevelChunk chunk, BlockPos pos, BlockState state) {
            FastBlocks.set(level, chunk, pos, state);
        }

        /** Warhead-conditioned terrain aftermath for the contested ring. */
        private BlockState burnt(double dist) {
            // The input is a fraction of the radius. Dividing by 1.8 maps the outer ring edge to
            // 1.
            if (warhead.is(Warhead.Trait.CRYOGENIC)) return CryoFreeze.frost(dist / OUTER_RING, level.getRandom());
            if (warhead.is(Warhead.Trait.RADIOLOGICAL)) {
                float hot = (float) Math.min(1.0, dist / OUTER_RING);
                // Irradiation is 75% likely at the centre and falls to 0 at the ring edge. At ring
                // 0.9 it is 37.5%.
                if (level.getRandom().nextFloat() < 0.75F * (1.0F - hot)) {
                    return ModBlocks.IRRADIATED_EARTH.get().defaultBlockState();
                }
            }
            return ModBlocks.SCORCHED_EARTH.get().defaultBlockState();
        }

        private void scorch(LevelChunk chunk, int x, int z, double dist, BlockPos.MutableBlockPos pos) {
            // The ring here is measured against the crater radius, not the declared radius.
            double ring = dist / Math.max(1, carveRadius);
            int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
            // The top must leave room above for a fire at top + 1.
            if (top <= Compat.minY(level) || top >= Compat.maxBuildHeight(level) - 1) return;
            pos.set(x, top, z);
            BlockState state = chunk.getBlockState(pos);
            boolean blocksLight = Compat.solidRender(state, chunk, pos);
            // The burn chance falls from 100% at the centre to 52% at ring 0.8. Fluids, trinitite
            // and blocks of resistance 50 or more are kept.
            if (ring < 0.8 && !state.isAir() && state.getFluidState().isEmpty()
                    && !state.is(ModBlocks.TRINITITE.get()) && state.getBlock().getExplosionResistance() < 50F
                    && level.getRandom().nextFloat() < 1.0F - (float) ring * 0.6F) {
                place(chunk, pos, burnt(dist / radius));
                blocksLight = true; // the burnt block is solid
            }
            // Fires only start near the crater's edge and only on a solid top.
            boolean canBurn = NuclearConfig.flag(NuclearConfig.START_FIRES)
                    && ring > 0.55 && ring < 1.0 && level.getRandom().nextFloat() < fireChance() && blocksLight;
            if (canBurn) {
                pos.set(x, top + 1, z);
                if (chunk.getBlockState(pos).isAir()) {
                    place(chunk, pos, Blocks.FIRE.defaultBlockState());
                }
            }
        }

        /** The contested ring beyond the crater: broken trees, scorched ground, fires. */
        private void surfaceRing(LevelChunk chunk, int x, int z, double ring, BlockPos.MutableBlockPos pos) {
            if (NuclearConfig.flag(NuclearConfig.TREE_DESTRUCTION)) {
                debris += TreeBreaker.column(level, center, x, z, ring, debris);
            }
            int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
            if (top <= Compat.minY(level) || top >= Compat.maxBuildHeight(level) - 1) return;
            pos.set(x, top, z);
            BlockState state = chunk.getBlockState(pos);
            boolean blocksLight = Compat.solidRender(state, chunk, pos);
            boolean contamination = warhead.is(Warhead.Trait.RADIOLOGICAL) || warhead.is(Warhead.Trait.CRYOGENIC);
            // Here the ring is horizontal distance over the declared radius. Only still water
            // sources freeze, out to 1.8 radii.
            if (warhead.is(Warhead.Trait.CRYOGENIC) && ring < OUTER_RING && state.getFluidState().is(FluidTags.WATER)
                    && state.getFluidState().isSource()) {
                place(chunk, pos, Blocks.ICE.defaultBlockState());
                return;
            // Scorch the inner ring; contaminating warheads reach the whole ring.
            } else if ((ring < 1.2 || contamination) && !state.isAir() && state.getFluidState().isEmpty()
                    && state.getBlock().getExplosionResistance() < 50F && level.getRandom().nextFloat() < 0.5F) {
                place(chunk, pos, burnt(ring));
                blocksLight = true; // the burnt block is solid: fires can ride on it
            }
            if (NuclearConfig.flag(NuclearConfig.START_FIRES) && level.getRandom().nextFloat() < fireChance()
                    && blocksLight) {
                pos.set(x, top + 1, z);
                if (chunk.getBlockState(pos).isAir()) {
                    place(chunk, pos, Blocks.FIRE.defaultBlockState());
                }
            }
        }

        /** Per-column chance to start a fire on the surface. */
        private float fireChance() {
            if (warhead.is(Warhead.Trait.THERMOBARIC)) return 0.35F;
            if (warhead.is(Warhead.Trait.ANTIMATTER) || warhead.is(Warhead.Trait.NEUTRON)
                    || warhead.is(Warhead.Trait.VACUUM) || warhead.is(Warhead.Trait.CRYOGENIC)) return 0F;
            if (cataclysm) return 0.003F;
            // Cataclysms set almost no fires, and submunitions fewer than full blasts.
            return submunition ? 0.02F : 0.05F;
        }

        /**
         * Tectonic aftershocks: seven fissures run outward in steps along
         * evenly spread bearings, each cutting a trench up to 30 blocks deep
         * with lava at its bottom. Terrain damage and MOB_GRIEFING bound these
         * like everything else the wave does to terrain.
         */
        private void fissures() {
            // Fissures only start after the carve pass completes. They run one at a time.
            if (fissuresLeft <= 0 || carving()) return;
            if (!NuclearConfig.flag(NuclearConfig.TERRAIN_DAMAGE)
                    || !level.getGameRules().get(GameRules.MOB_GRIEFING)) {
                // With terrain damage off, all remaining fissures are dropped, not postponed.
                fissuresLeft = 0;
                return;
            }
            int idx = 7 - fissuresLeft;
            // A seventh of a turn apart, odd ones nudged aside: never a tidy star.
            double angle = idx * (Math.PI * 2 / 7) + (idx % 2) * 0.35;
            // Each call extends the current fissure by 24 blocks. At radius 100 the reach is 240,
            // so each fissure takes 10 ticks and all seven take 70.
            double reach = radius * 2.4;
            double stepEnd = Math.min(fissureProgress + 24, reach);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (double r = fissureProgress; r < stepEnd; r += 0.5) {
                // Slight meander keeps the scar honest.
                double wiggle = Math.sin(r * 0.08) * 3;
                // The 1.57 offset runs the ±3-block meander across the fissure's heading.
                int x = (int) (center.x + Math.cos(angle) * r + Math.cos(angle + 1.57) * wiggle);
                int z = (int) (center.z + Math.sin(angle) * r + Math.sin(angle + 1.57) * wiggle);
                // Fissures never load chunks. Samples over unloaded ground are simply skipped.
                if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) continue;
                // Trenches are 5 wide over the first 60% of the reach and 3 wide after it.
                int halfWidth = r < reach * 0.6 ? 2 : 1;
                for (int ox = -halfWidth; ox <= halfWidth; ox++) {
                    for (int oz = -halfWidth; oz <= halfWidth; oz++) {
                        // Each column is cut once, measured from its own untouched surface.
                        if (!trenched.add(BlockPos.asLong(x + ox, 0, z + oz))) continue;
                        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x + ox, 0, z + oz));
                        // The trench floor stays at least 4 above the world floor. Its bottom three layers
                        // become lava.
                        int base = Math.max(Compat.minY(level) + 4, top.getY() - 30);
                        for (int y = base; y <= top.getY(); y++) {
                            pos.set(x + ox, y, z + oz);
                            BlockState state = level.getBlockState(pos);
                            if (state.isAir() || state.getBlock().getExplosionResistance() > 600F) continue;
                            BlockState fill = y <= base + 2
                                    ? Blocks.LAVA.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState();
                            level.setBlock(pos, fill, Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
                        }
                    }
                }
            }
            fissureProgress = stepEnd;
            if (fissureProgress >= reach) {
                fissuresLeft--;
                fissureProgress = 0;
            }
        }

        private void sweepEntities() {
            double front = front();
            double reach = shockReach(radius);
            // Sweeping stops two steps past the reach, about 34 blocks beyond it.
            if (front <= 0 || front >= reach + frontSpeed(radius) * 2) return;
            boolean neutron = warhead.is(Warhead.Trait.NEUTRON);
            boolean thermobaric = warhead.is(Warhead.Trait.THERMOBARIC);
            double scan = Math.min(front + 2, reach);
            AABB box = new AABB(
                    center.x - scan, center.y - scan, center.z - scan,
                    center.x + scan, center.y + scan, center.z + scan);
            DamageSource source_ = level.damageSources().explosion(source, source);
            for (Entity victim : level.getEntities((Entity) null, box, candidate -> !candidate.isSpectator())) {
                if (victim == source) continue;
                // Each entity is struck at most once per wave.
                if (!struck.add(victim.getId())) continue;
                double dist = victim.position().distanceTo(center);
                // The query box is a cube. An entity in its corners is released so the front can
                // strike it later.
                if (dist > scan) { struck.remove(victim.getId()); continue; }
                // Thermobaric ignition reaches 1.8 radii, beyond the direct strike.
                if (thermobaric && dist < radius * 1.8) {
                    Compat.ignite(victim, 12f);
                }
                if (dist > radius) {
                    if (!neutron) Shockwave.gust(level, victim, center, radius,
                            1.0 - (dist - radius) / (reach - radius));
                    continue;
                }
                double dose = Math.min(1.0, dist / radius);
                Shockwave.strike(level, victim, center, radius, dose, source_, neutron);
                if (victim instanceof LivingEntity living
                        && NuclearConfig.flag(NuclearConfig.RADIATION)) {
                    // Radiation dose grows toward the centre; neutron bombs quadruple it.
                    double blast = 120 * (1 - dose) * (neutron ? 4 : 1) * Math.min(warhead.fallout(), 3);
                    RadiationEvents.dose(living, (float) blast);
                }
            }
        }

        // ── Read-only views of live state ────────
        ServerLevel serverLevel() { return level; }
        /** Chunks parked because they were not loaded when the sweep reached them. */
        public int deferredChunks() { return deferred.size(); }
        public Vec3 center() { return center; }
        public int radius() { return radius; }
        public int carveRadius() { return carveRadius; }
        public Warhead warhead() { return warhead; }
        public boolean cataclysm() { return cataclysm; }
        /** True until the resumable carve cursor covers the whole footprint. */
        public boolean carving() { return chunkIndex < chunks.length; }
        public int chunksDone() { return chunkIndex; }
        public int chunksTotal() { return chunks.length; }
        /** Crater plans queued ahead of the writer. */
        public int plansQueued() { return plans.size(); }
    }

    /** Read-only snapshot of a level's live waves. */
    public static java.util.List<BlastWave> active(ServerLevel level) {
        java.util.List<BlastWave> list = ACTIVE.get(level.dimension());
        // The list is a copy taken now, but the waves in it are live.
        return list == null ? java.util.List.of() : java.util.List.copyOf(list);
    }

    public static boolean inWater(ServerLevel level, Vec3 pos) {
        return level.getBlockState(BlockPos.containing(pos))
                .getFluidState().is(FluidTags.WATER);
    }

    /**
     * Every chunk a blast must sweep: those reaching into a cylinder of the
     * full {@code reach}, nearest first.
     */
    public static long[] chunksWithin(Vec3 c, double reach) {
        // For example, reach 20 around the origin spans chunks -2 to 1 on each axis.
        int minX = Mth.floor(c.x - reach) >> 4;
        int maxX = Mth.floor(c.x + reach) >> 4;
        int minZ = Mth.floor(c.z - reach) >> 4;
        int maxZ = Mth.floor(c.z + reach) >> 4;
        java.util.List<long[]> found = new java.util.ArrayList<>();
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                // A chunk qualifies iff some point of it is within reach
                // (nearest-point distance ≤ reach) — the square footprint's
                // corners are dropped.
                double nx = Mth.clamp(c.x, cx * 16.0, cx * 16.0 + 16);
                double nz = Mth.clamp(c.z, cz * 16.0, cz * 16.0 + 16);
                double nearest = (nx - c.x) * (nx - c.x) + (nz - c.z) * (nz - c.z);
                // The corner chunk (-2, -2) is nearest at 22.6 blocks and is dropped, which leaves
                // 12 of 16.
                if (nearest > reach * reach) continue;
                double dx = cx * 16.0 + 8 - c.x, dz = cz * 16.0 + 8 - c.z;
                found.add(new long[] {ChunkPos.pack(cx, cz),
                        (long) ((dx * dx + dz * dz) * 16)}); // spiral: nearest ring first
            }
        }
        // The sort key is the squared distance to the chunk middle. The sort is stable, so ties
        // keep scan order.
        found.sort(Comparator.comparingLong(p -> p[1]));
        long[] out = new long[found.size()];
        for (int i = 0; i < out.length; i++) out[i] = found.get(i)[0];
        return out;
    }

    /** Chunk count under the same rules as {@link #chunksWithin}. */
    static int chunkCount(Vec3 c, double reach) {
        // This rebuilds and sorts the full list just to count it.
        return chunksWithin(c, reach).length;
    }
}
