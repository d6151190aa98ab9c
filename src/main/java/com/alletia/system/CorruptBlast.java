package com.alletia.system;

import com.alletia.NuclearConfig;
import com.alletia.AlleTiaMod;
import com.alletia.entity.CorruptHeraldEntity;
import com.alletia.entity.DebrisEntity;
import com.alletia.network.CorruptFxPayload;
import com.alletia.network.CraterProgressPayload;
import com.alletia.platform.Platform;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModTickets;
import com.alletia.warhead.CorruptArsenal;
import com.alletia.warhead.Warhead;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Runs corrupted warheads. {@link #detonate} registers a durable
 * {@link CorruptionData.Field}, starts its stock crater, sends one compact FX
 * packet and awards advancements. {@link #tick} grows each field's front and
 * sweeps terrain outward in ring order within a per-tick wall-time budget,
 * checkpointing progress on the field. {@link #bore} digs a standalone
 * corrupted shaft.
 */
public final class CorruptBlast {

    private CorruptBlast() {}

    // ===================================================================
    // Detonation + the ticked durable expansion.
    // ===================================================================

    /** Ticks of active content dynamics; terrain sweeps until {@link #sweep} completes. */
    public static final int DYNAMICS_TICKS = 1200;
    /** Lazy-corruption queues of (chunk key, field id) pairs, per dimension. Not persisted. */
    private static final java.util.Map<Object, LongArrayList> LAZY = new java.util.HashMap<>();
    /** Last front radius pushed to live entities, per field id (hit notches). */
    private static final java.util.Map<Integer, Double> HIT_FRONT = new java.util.HashMap<>();
    /** Retry waits for a still-generating core chunk, per field id. */
    private static final java.util.Map<Integer, Integer> WAITS = new java.util.HashMap<>();
    /** Stock blast craters started by corrupted fields, per field id (progress bars). */
    private static final java.util.Map<Integer, NuclearBlast.BlastWave> CRATERS = new java.util.HashMap<>();
    /** Shaft bore cursor per field id; -1 once the shaft is done. */
    private static final java.util.Map<Integer, Integer> ABYSS = new java.util.HashMap<>();
    // Per-tick work is bounded by elapsed wall time rather than a fixed column count:
    // column cost varies a lot with terrain. This caps the per-tick budget in ms.
    private static final long MAX_MILLIS = 16L;

    /** A field's radius scaled by the corrupted-radius percentage and clamped to the configured min/max. */
    public static int effectiveRadius(CorruptArsenal.Spec spec) {
        // The product is computed in long so that large base radii and percentages cannot overflow
        // int. Example: base 400 at 150% gives 600, which is then clamped.
        long radius = (long) spec.baseRadius() * NuclearConfig.number(NuclearConfig.CORRUPTED_RADIUS_PERCENT) / 100L;
        int min = NuclearConfig.number(NuclearConfig.CORRUPTED_MIN_RADIUS);
        // Max is raised to min when configured below it, so the result is never under min.
        int max = Math.max(min, NuclearConfig.number(NuclearConfig.CORRUPTED_MAX_RADIUS));
        return (int) Math.max(min, Math.min(max, radius));
    }
    public static int coreRadius(int radius) {
        return Math.min(radius, NuclearConfig.number(NuclearConfig.CORRUPTED_CORE_RADIUS));
    }
    /** Front travel speed, blocks per tick. */
    public static double frontSpeed(int radius) {
        int seconds = NuclearConfig.number(NuclearConfig.CORRUPTED_TERRAIN_SECONDS);
        // Explicit seconds wins; otherwise the configured front speed, but at least
        // fast enough to reach the edge within DYNAMICS_TICKS.
        double speed = seconds > 0 ? radius / (seconds * 20.0) : Math.max(
            NuclearConfig.number(NuclearConfig.CORRUPTED_FRONT_SPEED), radius / (double) DYNAMICS_TICKS);
        // Example: radius 600 with 30 seconds gives 1 block per tick, and 2 at 200% terrain speed.
        // With seconds at 0 and a front speed of 0, the floor is 600/1200 = 0.5.
        return speed * NuclearConfig.number(NuclearConfig.CORRUPTED_TERRAIN_SPEED) / 100.0;
    }
    /** The per-tick terrain wall budget in ms, scaled by the terrain speed percentage and clamped to 1..MAX_MILLIS. */
    public static long budgetMillis(int base) {
        // Example: base 8 at 300% is 24, clamped to 16. At 5% it is 0, raised to 1.
        return Math.max(1L, Math.min(MAX_MILLIS,
            (long) base * NuclearConfig.number(NuclearConfig.CORRUPTED_TERRAIN_SPEED) / 100L));
    }
    /** Corrupted damage scaled by the corrupted-damage percentage. */
    static float dmg(float d) {
        return d * NuclearConfig.number(NuclearConfig.CORRUPTED_DAMAGE_PERCENT) / 100.0f;
    }

    /**
     * Detonate one corrupted warhead: registers the field, sends its FX, starts the
     * scaled stock crater, tsunami and radiation, and awards advancements.
     * Returns the created field (or null for an unknown id).
     */
    @Nullable
    public static CorruptionData.Field detonate(ServerLevel level, Vec3 impact, Warhead warhead,
            @Nullable Entity thrower) {
        CorruptArsenal.Spec spec = CorruptArsenal.byId(warhead.id());
        if (spec == null) return null;
        int radius = effectiveRadius(spec);
        CorruptionData data = CorruptionData.get(level);
        // The field is registered first so that its id can key the crater entry.
        CorruptionData.Field field = data.add(spec.index(), impact.x, impact.y, impact.z,
            radius, coreRadius(radius), level.getGameTime());
        sendFx(level, field, 0);
        // Stock crater, scaled by the crater percentage and capped.
        int craterRadius = (int) Math.min(NuclearConfig.number(NuclearConfig.CORRUPTED_CRATER_MAX),
            ((long) CorruptArsenal.craterOf(warhead.id()))
                * NuclearConfig.number(NuclearConfig.CORRUPTED_CRATER_PERCENT) / 100L);
        field.crater = craterRadius;
        if (craterRadius > 0) {
            CRATERS.put(field.id, NuclearBlast.detonateCorrupted(level, impact, craterRadius, thrower));
        }
        if (spec.effect() == CorruptArsenal.Effect.NULL_TIDE && NuclearConfig.flag(NuclearConfig.TSUNAMI)) {
            Tsunami.start(level, impact, Math.min(radius, NuclearConfig.number(NuclearConfig.TSUNAMI_REACH)), 3.0);
        }
        // Radiation zone over 1.5x the core radius.
        if (NuclearConfig.flag(NuclearConfig.RADIATION)) {
            RadiationData.get(level).addZone(impact, field.core * 1.5, 8.0F,
                level.getGameTime(), NuclearConfig.number(NuclearConfig.FALLOUT_TICKS));
        }
        // Players within 512 blocks of the zone's edge witness it.
        for (ServerPlayer player : level.players()) if (player.position().distanceTo(impact) < radius + 512) {
            award(player, "corrupted/witness");
        }
        if (thrower instanceof ServerPlayer player) {
            award(player, "corrupted/first_corruption");
            if (spec.index() == 24) award(player, "corrupted/worldscar");
        }
        return field;
    }

    /** One compact FX packet to every player within 3000 blocks of the zone's edge. */
    static void sendFx(ServerLevel level, CorruptionData.Field field, int event) {
        CorruptFxPayload payload = new CorruptFxPayload(field.x, field.y, field.z,
            field.radius, field.spec, field.core, event);
        Vec3 centre = new Vec3(field.x, field.y, field.z);
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceTo(centre) < field.radius + 3000) {
                Platform.sendToPlayer(player, payload);
            }
        }
    }

    private static final class Bore {
        final ResourceKey<Level> dimension;
        final CorruptionData.Field field;
        final int[] order; // packed ring-ordered (dx,dz) offsets, built once per radius
        int i;
        Bore(ServerLevel level, CorruptionData.Field field, int[] order) {
            this.dimension = level.dimension(); this.field = field; this.order = order;
        }
    }
    /** Queued shaft bores, drained outward from centre by tick(). */
    private static final java.util.List<Bore> BORES = new java.util.ArrayList<>();
    /** Cached ring-ordered offsets per shaft radius. */
    private static final java.util.Map<Integer, int[]> ORDERS = new java.util.HashMap<>();
    private static int[] order(int r) {
        return ORDERS.computeIfAbsent(r, k -> {
            java.util.List<int[]> cells = new java.util.ArrayList<>();
            for (int dx = -k; dx <= k; dx++)
                for (int dz = -k; dz <= k; dz++)
                    if (dx * dx + dz * dz <= k * k) cells.add(new int[]{dx, dz});
            // Sorting by squared distance opens the shaft from the centre outward. List.sort is
            // stable, so ties keep their dx-then-dz scan order.
            cells.sort(java.util.Comparator.comparingInt(c -> c[0] * c[0] + c[1] * c[1]));
            int[] out = new int[cells.size()];
            // Each offset is packed into 22 bits, with dx+1024 in the high 11 bits and dz+1024 in
            // the low 11. Offsets must therefore stay within -1024..1023. Example: (-3, 2) packs
            // to 1021<<11 | 1026, and tickBores undoes it with >>11 and &0x7FF, each minus 1024.
            for (int i = 0; i < out.length; i++) out[i] = (cells.get(i)[0] + 1024) << 11 | (cells.get(i)[1] + 1024);
            return out;
        });
    }

    /**
     * Bore a corrupted shaft at {@code impact}: when {@code unnatural} is set and
     * corrupted terrain is on, the shaft's columns are queued for tick(), bored
     * outward from centre; the drill FX lasting {@code ticks} goes to every player
     * within 4000 blocks.
     */
    public static void bore(ServerLevel level, Vec3 impact, Warhead warhead, int ticks, boolean unnatural) {
        CorruptArsenal.Spec spec = CorruptArsenal.byId(warhead.id());
        if (spec == null) return;
        CorruptionData.Field field = new CorruptionData.Field();
        field.spec = spec.index();
        field.x = impact.x; field.y = impact.y; field.z = impact.z;
        field.radius = effectiveRadius(spec);
        field.core = coreRadius(field.radius);
        // The drill FX uses the shaft's width, not the whole zone's.
        int borable = (int) Math.ceil(CorruptTerrain.shaftRadius(field));
        if (unnatural && NuclearConfig.flag(NuclearConfig.CORRUPTED_TERRAIN)) {
            // Bores are queued only when unnatural is set and corrupted terrain is on. The FX
            // packet is sent either way.
            BORES.add(new Bore(level, field, order(borable)));
        }
        CorruptFxPayload fx = new CorruptFxPayload(impact.x, impact.y, impact.z,
            borable, spec.index(), ticks, 30);
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceTo(impact) < 4000.0) Platform.sendToPlayer(player, fx);
        }
    }

    private static void tickBores(ServerLevel level, long deadline) {
        if (BORES.isEmpty()) return;
        for (java.util.Iterator<Bore> it = BORES.iterator(); it.hasNext();) {
            Bore b = it.next();
            // Bores for other dimensions wait for their own level's tick.
            if (b.dimension != level.dimension()) continue;
            int cx = (int) Math.floor(b.field.x), cz = (int) Math.floor(b.field.z);
            while (b.i < b.order.length && System.nanoTime() < deadline) {
                int x = cx + (b.order[b.i] >> 11) - 1024;
                int z = cz + (b.order[b.i] & 0x7FF) - 1024;
                var chunk = FastBlocks.loadedChunk(level, x, z);
                if (chunk == null) {
                    // Ticket the chunk and retry on a later tick.
                    ModTickets.add(level, true, new ChunkPos(x >> 4, z >> 4), 1);
                    // b.i is not advanced, so the same column is retried on a later tick.
                    break;
                }
                CorruptTerrain.abyss(level, chunk, b.field, x, z);
                b.i++;
            }
            // A finished bore is dropped; an unfinished one keeps its cursor.
            if (b.i >= b.order.length) it.remove();
        }
    }

    /**
     * One corrupted tick: queued bores, per-field front growth, dynamics, front
     * hits, shaft boring, the ordered outward terrain sweep, chaos, boss spawns,
     * progress bars, lazy corruption near players, and slow frontier spread, all
     * bounded by the throttled wall-time budget.
     */
    public static void tick(ServerLevel level) {
        // One deadline is shared by every stage below: bores, then each field's shaft and sweep in
        // list order, then lazy work. Earlier stages can use it all up. Spread is bounded by its
        // step count, not by this deadline.
        long deadline = System.nanoTime()
            + NuclearBlast.throttled(level, (int) budgetMillis(
                NuclearConfig.number(NuclearConfig.CORRUPTED_MILLIS_PER_TICK))) * 1_000_000L;
        // Bores run independently of live fields.
        tickBores(level, deadline);
        CorruptionData data = CorruptionData.get(level);
        if (data.fields.isEmpty() && data.frontier.isEmpty()) return;
        long now = level.getGameTime();
        boolean terrain = NuclearConfig.flag(NuclearConfig.CORRUPTED_TERRAIN);
        for (CorruptionData.Field field : data.fields) {
            CorruptArsenal.Spec spec = CorruptArsenal.byIndex(field.spec);
            long age = now - field.start;
            // The front grows with age up to the radius.
            double front = Math.min(field.radius, age * frontSpeed(field.radius));
            // Persistence is marked dirty only when the front actually moved.
            if (front != field.front) { field.front = front; data.touch(); }
            if (age < DYNAMICS_TICKS) dynamics(level, field, spec, age);
            if (age % 4L == 0L) hitFront(level, field, spec);
            NuclearBlast.BlastWave wave = CRATERS.get(field.id);
            // A crater entry is dropped once its wave is no longer active or after 12000 ticks.
            // Only then can the sweep start for that field.
            if (wave != null && (!NuclearBlast.active(level).contains(wave) || age > 12_000L)) {
                CRATERS.remove(field.id);
                wave = null;
            }
            // Shaft boring under the centre starts shortly after impact.
            if (terrain && ABYSS.getOrDefault(field.id, 0) >= 0 && age > 10L) {
                abyss(level, field, deadline);
            }
            // Ordered sweep only after the stock crater is done. Front speed may vary,
            // but every eligible chunk still passes through the same checkpointed ring order.
            if (terrain && !field.swept() && wave == null) sweep(level, data, field, deadline);
            // Chaos effects for the first 2400 ticks.
            if (NuclearConfig.flag(NuclearConfig.CORRUPTED_CHAOS) && age <= 2_400L) {
                CorruptChaos.tick(level, field, spec, age);
            }
            // One boss per large enough field, after 100 ticks.
            if (!field.boss && age > 100L && NuclearConfig.flag(NuclearConfig.CORRUPTED_BOSS)
                    && field.radius >= NuclearConfig.number(NuclearConfig.CORRUPTED_BOSS_MIN_RADIUS)) {
                trySpawnBoss(level, field);
            }
            if (age % 20L == 0L && (!field.swept() || age < 2_400L)) sendProgress(level, field);
        }
        // Lazy corruption of loaded chunks near players, inside the front.
        if (terrain && now % 20L == 0L && NuclearConfig.flag(NuclearConfig.CORRUPTED_LAZY_SCORCH)) {
            queueLazy(level, data);
        }
        if (terrain) runLazy(level, data, deadline);
        // Slow creep of corrupted matter from the frontier, once a second.
        if (now % 20L == 0L) {
            spread(level, data, NuclearConfig.number(NuclearConfig.CORRUPTION_SPREAD_RATE));
        }
    }

    /** Drops the dimension's lazy-corruption queue. */
    public static void forget(ServerLevel level) {
        // Only the lazy queue is dropped; the maps keyed by field id are kept.
        LAZY.remove(level.dimension());
    }

    /** Slot index -> offset on the square ring; ring 0 is just the centre. */
    public static int[] ringSlot(int ring, int index) {
        // Ring r has four sides of 2r slots, each starting at a corner. Example for ring 1, slots
        // 0..7: (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0). The index must be
        // below 8r.
        if (ring == 0) return new int[]{0, 0};
        int len = ring * 2;
        int side = index / len;
        int p = index % len;
        return switch (side) {
            case 0 -> new int[]{-ring + p, -ring};
            case 1 -> new int[]{ring, -ring + p};
            case 2 -> new int[]{ring - p, ring};
            default -> new int[]{-ring, ring - p};
        };
    }

    /**
     * 8r is the square's perimeter, (2r+1)^2 - (2r-1)^2.
     */
    public static int ringSize(int ring) {
        return ring == 0 ? 1 : ring * 8;
    }

    /**
     * Chunk-to-field distance used by the sweep: from the field centre to the
     * NEAREST point of the chunk's 16-block square.
     */
    public static double chunkDistance(CorruptionData.Field field, int cx, int cz) {
        // Clamping the centre into the chunk square gives its nearest point, and a centre inside
        // the chunk gives 0. Example: with the centre at x 40 and chunk 0 spanning 0..16, the
        // nearest x is 16, which is 24 blocks away along x.
        double nx = Math.max(cx * 16, Math.min(field.x, cx * 16 + 16));
        double nz = Math.max(cz * 16, Math.min(field.z, cz * 16 + 16));
        return Math.sqrt((nx - field.x) * (nx - field.x) + (nz - field.z) * (nz - field.z));
    }

    /** Ordered ring sweep, checkpointed per chunk. */
    private static void sweep(ServerLevel level, CorruptionData data, CorruptionData.Field field, long deadline) {
        // Bound the ring scan to the core plus the farthest player's reach; past it,
        // jump straight to the front's ring.
        int reachRing = (int) (field.core / 16.0) + 4;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - field.x, dz = player.getZ() - field.z;
            // Rings are square chunk distances, so a player's ring is the larger of |dx| and |dz|
            // in chunks, plus a 16-ring margin.
            reachRing = Math.max(reachRing, (int) (Math.max(Math.abs(dx), Math.abs(dz)) / 16.0) + 16);
        }
        while (System.nanoTime() < deadline && !field.swept()) {
            // Past the player-reach rings the sweep jumps straight to the front's ring. The ring
            // only ever increases, so the skipped rings are never revisited by the sweep and are
            // not marked done. Only lazy corruption or corruptChunk can still reach them.
            if (field.ring > reachRing) {
                int goal = Math.min(field.maxRing() + 1, (int) (field.front / 16.0) + 1);
                if (goal > field.ring) { field.ring = goal; field.slot = 0; data.touch(); }
                if (field.swept()) break;
            }
            // Stop at rings the front hasn't reached yet.
            if (field.ring * 16.0 - 16.0 > field.front) break;
            int[] o = ringSlot(field.ring, field.slot);
            int cx = field.centreChunkX() + o[0], cz = field.centreChunkZ() + o[1];
            long key = ChunkPos.pack(cx, cz);
            boolean inside = chunkDistance(field, cx, cz) <= field.radius;
            // Corner chunks of a square ring can lie outside the radius. They are passed over
            // without being marked done.
            if (inside && !field.done.contains(key)) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                boolean core = chunkDistance(field, cx, cz) <= field.core;
                if (chunk == null || !level.hasChunk(cx, cz)) {
                    // Core chunks are waited for with a bounded retry; edge chunks are skipped.
                    if (core) {
                        // The wait count is per field and is reset only once a loaded chunk is
                        // worked. The 400 retries are therefore shared by core chunks that are
                        // missing back to back; after that, a missing core chunk is skipped like
                        // an edge chunk.
                        int waited = WAITS.merge(field.id, 1, Integer::sum);
                        if (waited < 400) {
                            ModTickets.add(level, true, new ChunkPos(cx, cz), 1);
                            // Breaking instead of advancing keeps the sweep on this slot, so it is
                            // retried next tick with the ticket in place.
                            break;
                        }
                    }
                    advance(field);
                    continue;
                }
                WAITS.remove(field.id);
                if (!work(level, data, field, chunk, key, deadline)) break;
            }
            advance(field);
        }
    }

    /** Bores the shaft under the field centre column by column, resuming from its cursor. */
    private static void abyss(ServerLevel level, CorruptionData.Field field, long deadline) {
        int r = (int) Math.ceil(CorruptTerrain.shaftRadius(field)), side = r * 2 + 1;
        int i = ABYSS.getOrDefault(field.id, 0);
        int cx0 = (int) Math.floor(field.x) - r, cz0 = (int) Math.floor(field.z) - r;
        while (i < side * side && System.nanoTime() < deadline) {
            int x = cx0 + (i % side), z = cz0 + (i / side);
            var chunk = FastBlocks.loadedChunk(level, x, z);
            if (chunk == null) { // ticket the chunk and resume here next tick
                ModTickets.add(level, true, new ChunkPos(x >> 4, z >> 4), 1);
                break;
            }
            CorruptTerrain.abyss(level, chunk, field, x, z);
            i++;
        }
        // The cursor walks the (2r+1)^2 square row by row from the lowest-x, lowest-z corner.
        // Example: for r=2 the side is 5, and i=7 is x0+2, z0+1. It is stored as -1 once every
        // column is bored.
        ABYSS.put(field.id, i >= side * side ? -1 : i);
    }

    private static void advance(CorruptionData.Field field) {
        field.slot++;
        if (field.slot >= ringSize(field.ring)) {
            field.slot = 0;
            field.ring++;
        }
    }

    /** Resumable per-chunk work; returns false when the wall-time deadline interrupted it mid-chunk. */
    private static boolean work(ServerLevel level, CorruptionData data, CorruptionData.Field field,
            LevelChunk chunk, long key, long deadline) {
        // A field holds one in-progress chunk at a time. Starting any other chunk, from the sweep
        // or the lazy queue, discards the saved column of the previous one, which then restarts
        // from column 0.
        if (field.workChunk != key) {
            field.workChunk = key;
            field.workColumn = 0;
        }
        int baseX = ChunkPos.getX(key) << 4;
        int baseZ = ChunkPos.getZ(key) << 4;
        while (field.workColumn < 256) {
            int col = field.workColumn++;
            // Columns map row by row onto the chunk: col 17 is x+1, z+1, and col 255 is x+15,
            // z+15.
            CorruptTerrain.column(level, chunk, field, baseX + (col & 15), baseZ + (col >> 4));
            // Checking the clock every 8 columns keeps syscall overhead negligible.
            if ((col & 7) == 7 && System.nanoTime() > deadline && field.workColumn < 256) {
                data.touch();
                return false;
            }
        }
        // Long.MIN_VALUE marks that no chunk is in progress.
        field.workChunk = Long.MIN_VALUE;
        field.done.add(key);
        data.touch();
        return true;
    }

    /** Corrupt one loaded chunk fully for a field, without a deadline. */
    public static void corruptChunk(ServerLevel level, CorruptionData.Field field, LevelChunk chunk) {
        long key = chunk.getPos().pack();
        // Clearing the checkpoint forces a full pass from column 0, even for a chunk the sweep had
        // half done. With Long.MAX_VALUE as the deadline, nanoTime never passes it, so the pass
        // always completes.
        field.workChunk = Long.MIN_VALUE;
        work(level, CorruptionData.get(level), field, chunk, key, Long.MAX_VALUE);
    }

    /**
     * Lazy corruption: for each connected player near a live field's bounds, queue
     * the already-loaded chunks within 6 chunks that lie INSIDE the front (never
     * outside it). Filling pauses while the queue holds more than 2048 entries.
     */
    private static void queueLazy(ServerLevel level, CorruptionData data) {
        LongArrayList queue = LAZY.computeIfAbsent(level.dimension(), k -> new LongArrayList());
        // Size counts longs at two per entry, so filling pauses above 1024 chunks.
        if (queue.size() > 2048) return;
        int reach = 6;
        for (ServerPlayer player : level.players()) {
            int pcx = (int) Math.floor(player.getX()) >> 4, pcz = (int) Math.floor(player.getZ()) >> 4;
            for (CorruptionData.Field field : data.fields) {
                // Skips fields whose radius plus the 6-chunk reach cannot touch the player's
                // chunk.
                if (chunkDistance(field, pcx, pcz) > field.radius + reach * 16) continue;
                for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
                    int cx = pcx + dx, cz = pcz + dz;
                    double distance = chunkDistance(field, cx, cz);
                    long key = ChunkPos.pack(cx, cz);
                    if (distance <= field.radius && distance <= field.front
                            && !field.done.contains(key)
                            && level.getChunkSource().getChunkNow(cx, cz) != null) {
                        // The same chunk can be queued again each second until it is done; runLazy
                        // drops the extras.
                        queue.add(key); queue.add(field.id);
                    }
                }
            }
        }
    }

    private static void runLazy(ServerLevel level, CorruptionData data, long deadline) {
        LongArrayList queue = LAZY.get(level.dimension());
        if (queue == null || queue.isEmpty()) return;
        while (queue.size() >= 2 && System.nanoTime() < deadline) {
            long key = queue.getLong(0);
            // Ids were widened to long when queued.
            int id = (int) queue.getLong(1);
            CorruptionData.Field field = null;
            for (CorruptionData.Field f : data.fields) {
                if (f.id == id) { field = f; break; }
            }
            var chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key));
            // Entries for removed fields, unloaded chunks or finished chunks are discarded without
            // work.
            if (field == null || chunk == null || field.done.contains(key)) {
                queue.removeElements(0, 2);
                continue;
            }
            if (work(level, data, field, chunk, key, deadline)) queue.removeElements(0, 2);
            else break; // deadline: resume this chunk next tick (workChunk checkpointed)
        }
    }

    // ===== Dynamics and front hits =====

    /** Creative and spectator players are ignored by front hits and dynamics. */
    private static boolean immune(Entity entity) {
        return entity instanceof Player player && (player.isCreative() || player.isSpectator());
    }

    /**
     * Front hits: every living, non-immune entity the front passed since the last
     * check gets the spec's effect.
     */
    private static void hitFront(ServerLevel level, CorruptionData.Field field, CorruptArsenal.Spec spec) {
        // Starting at -1 lets an entity exactly on the centre, at distance 0, count on the first
        // check.
        double from = HIT_FRONT.getOrDefault(field.id, -1.0);
        double to = field.front;
        if (to <= from) return;
        HIT_FRONT.put(field.id, to);
        java.util.List<Entity> entities = new java.util.ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e == null || !e.isAlive() || immune(e)) continue;
            double d = Math.sqrt((e.getX() - field.x) * (e.getX() - field.x)
                + (e.getZ() - field.z) * (e.getZ() - field.z));
            // Only the band (from, to], measured horizontally, is hit, so each entity is hit once
            // per pass of the front. This runs every 4 ticks, so the band is up to four ticks of
            // front travel wide.
            if (d > from && d <= to) entities.add(e);
        }
        for (Entity e : entities) {
            if (e instanceof LivingEntity living) hit(level, field, spec, living);
        }
    }

    /** One entity's notch: the spec's damage, motion and status effects. */
    private static void hit(ServerLevel level, CorruptionData.Field field, CorruptArsenal.Spec spec,
            LivingEntity e) {
        net.minecraft.world.phys.Vec3 out = new net.minecraft.world.phys.Vec3(
            e.getX() - field.x, 0, e.getZ() - field.z);
        // An entity within 0.01 blocks of the centre axis would give a zero vector, so +x is used
        // to give normalize a direction.
        out = out.lengthSqr() < 1.0e-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : out.normalize();
        double near = 1.0 - Math.min(1.0, Math.sqrt((e.getX() - field.x) * (e.getX() - field.x)
            + (e.getZ() - field.z) * (e.getZ() - field.z)) / field.radius); // 1 at centre, 0 at edge
        // Before the damage percentage this is 36 at the centre, 13.5 halfway out (6 + 30*0.25),
        // and 6 at the edge or beyond.
        float dmg = dmg((float) (6.0 + 30.0 * near * near));
        switch (spec.effect()) {
            case SINGULARITY -> { // pull toward centre, and tear at it
                e.setDeltaMovement(e.getDeltaMovement().add(out.scale(-1.6)).add(0, 0.4, 0));
                magic(level, e, dmg);
            }
            case VOID_BLOOM -> { e.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 60, 0));
                e.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0)); }
            case GLITCH_NOVA -> glitchTeleport(level, e);
            case RIFT_SPEAR -> { magic(level, e, dmg);
                // (-out.z, out.x) is out turned 90 degrees in the horizontal plane.
                e.setDeltaMovement(e.getDeltaMovement().add(-out.z, 0.3, out.x)); } // sideways slam
            case PLAGUE_CORE -> { e.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 1));
                e.addEffect(new MobEffectInstance(MobEffects.HUNGER, 400, 1)); }
            case INVERTED_SUN -> { e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 160, 0));
                com.alletia.Compat.ignite(e, 4.0F); }
            case ECHO_BOMB -> e.setDeltaMovement(e.getDeltaMovement().add(out.scale(1.4)).add(0, 0.6, 0));
            case SHATTER_PRISM -> { magic(level, e, dmg);
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0)); }
            case HOLLOW_CROWN -> { e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 1));
                e.addEffect(new MobEffectInstance(com.alletia.Compat.miningFatigue(), 400, 1)); }
            case STATIC_STORM -> {
                if (level.getRandom().nextFloat() < 0.35F) lightning(level, e.blockPosition());
            }
            case MIRROR_COLLAPSE -> e.setDeltaMovement(e.getDeltaMovement().add(0, 1.8, 0));
            case GRAVITY_WOUND -> e.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 120, 2));
            case ASH_CHOIR -> { e.addEffect(new MobEffectInstance(MobEffects.WITHER, 160, 0));
                e.addEffect(new MobEffectInstance(com.alletia.Compat.slowness(), 200, 1)); }
            case NULL_TIDE -> { e.setDeltaMovement(e.getDeltaMovement().add(out.scale(1.2)).add(0, 0.3, 0));
                e.addEffect(new MobEffectInstance(com.alletia.Compat.nausea(), 200, 0)); }
            case BONE_GARDEN -> { magic(level, e, dmg * 0.6F);
                if (!(e instanceof Player) && level.getRandom().nextFloat() < 0.15F) {
                    spawnDead(level, e.blockPosition());
                } }
            case FRACTURE_ENGINE -> { com.alletia.Compat.hurt(e, level.damageSources().explosion(null, null), dmg);
                e.addEffect(new MobEffectInstance(com.alletia.Compat.slowness(), 100, 2)); }
            case CHRONO_ROT -> { e.addEffect(new MobEffectInstance(com.alletia.Compat.slowness(), 600, 4));
                e.addEffect(new MobEffectInstance(com.alletia.Compat.miningFatigue(), 600, 2)); }
            case ECLIPSE_MAW -> { e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 300, 0));
                magic(level, e, dmg * 0.7F); }
            case RUST_HALO -> { magic(level, e, dmg * 0.7F);
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 0)); }
            case CINDER_PSALM -> { com.alletia.Compat.ignite(e, 10.0F);
                magic(level, e, dmg * 0.4F); }
            case THORN_REQUIEM -> { magic(level, e, dmg * 1.2F);
                e.addEffect(new MobEffectInstance(com.alletia.Compat.slowness(), 120, 3)); }
            case HEX_LATTICE -> { e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 400, 0));
                e.addEffect(new MobEffectInstance(com.alletia.Compat.slowness(), 200, 1)); }
            case PALE_MONOLITH -> { e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 1));
                e.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 2)); }
            case SPIRAL_SCHISM -> e.setDeltaMovement(e.getDeltaMovement()
                .add(-out.z * 1.4, 0.2, out.x * 1.4));
            case WORLDSCAR -> { magic(level, e, dmg * 1.5F);
                e.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 1));
                e.setDeltaMovement(e.getDeltaMovement().add(0, 1.0, 0)); }
        }
        // Marks the velocity change so it is sent to the client.
        e.syncVelocity = true;
    }

    private static void magic(ServerLevel level, LivingEntity e, float amount) {
        com.alletia.Compat.hurt(e, level.damageSources().magic(), amount);
    }

    private static void glitchTeleport(ServerLevel level, LivingEntity e) {
        for (int tries = 0; tries < 4; tries++) {
            // Offsets range from -8 to 8 on each axis. After four unloaded picks the entity stays
            // where it is.
            int x = (int) Math.floor(e.getX()) + level.getRandom().nextInt(17) - 8;
            int z = (int) Math.floor(e.getZ()) + level.getRandom().nextInt(17) - 8;
            var chunk = FastBlocks.loadedChunk(level, x, z);
            if (chunk == null) continue;
            int y = chunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1;
            e.teleportTo(x + 0.5, y, z + 0.5);
            return;
        }
    }

    private static void lightning(ServerLevel level, net.minecraft.core.BlockPos at) {
        net.minecraft.world.entity.LightningBolt bolt = com.alletia.Compat.create(
            net.minecraft.world.entity.EntityTypes.LIGHTNING_BOLT, level);
        if (bolt == null) return;
        com.alletia.Compat.moveTo(bolt, net.minecraft.world.phys.Vec3.atBottomCenterOf(at));
        level.addFreshEntity(bolt);
    }

    private static void spawnDead(ServerLevel level, net.minecraft.core.BlockPos at) {
        net.minecraft.world.entity.Entity spawned = level.getRandom().nextBoolean()
            ? com.alletia.Compat.create(net.minecraft.world.entity.EntityTypes.SKELETON, level)
            : com.alletia.Compat.create(net.minecraft.world.entity.EntityTypes.ZOMBIE, level);
        if (spawned == null) return;
        com.alletia.Compat.moveTo(spawned, at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        spawned.addTag("alletia_corrupted");
        level.addFreshEntity(spawned);
    }

    /** A random loaded surface column inside {@code reach} (from field centre), or null. */
    @Nullable
    private static net.minecraft.core.BlockPos surfaceNear(ServerLevel level, CorruptionData.Field field, double reach) {
        // Taking the square root of the random fraction spreads points evenly over the disc's area
        // instead of bunching them at the centre.
        double a = level.getRandom().nextDouble() * Math.PI * 2, r = Math.sqrt(level.getRandom().nextDouble()) * reach;
        int x = (int) Math.floor(field.x + Math.cos(a) * r), z = (int) Math.floor(field.z + Math.sin(a) * r);
        var chunk = FastBlocks.loadedChunk(level, x, z);
        if (chunk == null) return null;
        return new net.minecraft.core.BlockPos(x,
            chunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1, z);
    }

    /**
     * Per-spec dynamics while the field is young: early block hurling, timed pulses,
     * storms, risen dead, and pulls, spins, lifts, slows and tides. Everything is
     * bounded by the field's reach around {@code field.x/z}; entity scans only every 2 ticks.
     */
    private static void dynamics(ServerLevel level, CorruptionData.Field field,
            CorruptArsenal.Spec spec, long age) {
        // Example: core 20 gives 96, and core 50 gives 150, either one capped by the radius.
        double reach = Math.min(field.radius, Math.max(96.0, field.core * 3.0));
        CorruptArsenal.Effect effect = spec.effect();
        boolean every2 = age % 2L == 0L;
        // For the first 120 ticks, hurl blocks from a widening ring of surface spots.
        if (age < 120L && age % 3L == 0L && NuclearConfig.flag(NuclearConfig.CORRUPTED_TERRAIN)) {
            // The spot radius widens by 0.25 per tick, from 6 at impact to about 35 at tick 117.
            // Blocks hurled per spot rise from 2 to 4.
            net.minecraft.core.BlockPos bore = surfaceNear(level, field, 6.0 + age * 0.25);
            if (bore != null) {
                CorruptChaos.hurl(level, bore, 2 + (int) (age / 40L), new java.util.Random(level.getRandom().nextLong()));
            }
        }
        // Scheduled pulses/storms first -- they run regardless of nearby entities.
        if (effect == CorruptArsenal.Effect.ECHO_BOMB && (age == 60L || age == 140L)) {
            sendFx(level, field, age == 60L ? 1 : 2); // pulse FX
            // Resetting to -1 makes the next front check hit every entity already inside the front
            // again.
            HIT_FRONT.put(field.id, -1.0);            // re-arm hit notches for the pulse
        }
        if ((effect == CorruptArsenal.Effect.STATIC_STORM && age % 6 == 0)
                || (effect == CorruptArsenal.Effect.WORLDSCAR && age % 15 == 0)) {
            net.minecraft.core.BlockPos at = surfaceNear(level, field, Math.min(reach * 2.0, 256.0));
            if (at != null) lightning(level, at);
        }
        if (effect == CorruptArsenal.Effect.BONE_GARDEN && age > 40 && age < 600 && age % 40 == 0) {
            net.minecraft.core.BlockPos at = surfaceNear(level, field, field.core);
            if (at != null) spawnDead(level, at);
        }
        if (!every2) return;
        boolean pull = effect == CorruptArsenal.Effect.SINGULARITY
            || effect == CorruptArsenal.Effect.WORLDSCAR;
        boolean spin = effect == CorruptArsenal.Effect.SPIRAL_SCHISM;
        boolean lift = effect == CorruptArsenal.Effect.GRAVITY_WOUND && age < 200;
        boolean slow = effect == CorruptArsenal.Effect.CHRONO_ROT && age % 20 == 0;
        boolean tide = effect == CorruptArsenal.Effect.NULL_TIDE && age < 200;
        if (!pull && !spin && !lift && !slow && !tide) return;
        java.util.List<Entity> near = new java.util.ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            // The herald is excluded from pulls, spins, lifts and slows, but front hits still
            // reach it.
            if (e == null || !e.isAlive() || immune(e) || e instanceof CorruptHeraldEntity) continue;
            double dx = e.getX() - field.x, dz = e.getZ() - field.z;
            if (dx * dx + dz * dz < reach * reach) near.add(e);
        }
        for (Entity e : near) {
            net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(
                field.x - e.getX(), field.y - e.getY(), field.z - e.getZ());
            // The distance is floored at 1, so dir never divides by zero and entities at the
            // centre are not flung.
            double d = Math.max(1.0, to.length());
            net.minecraft.world.phys.Vec3 dir = to.scale(1.0 / d);
            if (pull) {
                // The pull grows from 0.12 at reach to 0.62 at the centre, added after existing
                // motion is damped to 90%.
                double pullStrength = 0.12 + 0.5 * (1.0 - d / reach);
                e.setDeltaMovement(e.getDeltaMovement().scale(0.9).add(dir.scale(pullStrength)));
                if (d < 5.0) {
                    if (e instanceof LivingEntity living) magic(level, living, 6.0F);
                    else if (e instanceof net.minecraft.world.entity.item.ItemEntity
                            || e instanceof DebrisEntity) e.discard();
                }
            }
            if (spin) {
                e.setDeltaMovement(e.getDeltaMovement().add(-dir.z * 0.25, 0, dir.x * 0.25));
            }
            if (tide) {
                // dir points at the centre, so the negative scale shoves outward.
                e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(-0.2))); // outward shove
            }
            if (e instanceof LivingEntity living) {
                // This runs once a second, and each levitation lasts 40 ticks.
                if (lift && age % 20 == 0) living.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 40, 1));
                if (slow) living.addEffect(new MobEffectInstance(com.alletia.Compat.slowness(), 40, 5));
            }
            e.syncVelocity = true;
        }
    }

    /** Summons the field's herald 6 blocks above the centre column's surface, once its chunk is loaded. */
    private static void trySpawnBoss(ServerLevel level, CorruptionData.Field field) {
        int x = (int) Math.floor(field.x), z = (int) Math.floor(field.z);
        var chunk = FastBlocks.loadedChunk(level, x, z);
        // Without a loaded centre chunk nothing spawns and boss stays false, so the next tick
        // tries again.
        if (chunk == null) return;
        int y = chunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 6;
        CorruptHeraldEntity.spawn(level, new net.minecraft.world.phys.Vec3(x + 0.5, y, z + 0.5), field.spec, 0);
        // Set only after the spawn call, and touched so the flag persists and this code does not
        // spawn a second herald.
        field.boss = true;
        CorruptionData.get(level).touch();
    }

    /** Progress bar in permille: the crater fills the first half, the terrain sweep the second. */
    private static void sendProgress(ServerLevel level, CorruptionData.Field field) {
        // The terrain half runs from 500 to 1000 with sweep progress, and shows 1000 when swept or
        // when terrain is off.
        int permille = !field.swept() && NuclearConfig.flag(NuclearConfig.CORRUPTED_TERRAIN)
            ? 500 + (int) (field.progress() * 500.0F) : 1000;
        NuclearBlast.BlastWave wave = CRATERS.get(field.id);
        if (wave != null) {
            // While the crater runs, its 0..500 value replaces the terrain value. A crater with no
            // chunks counts as half done.
            permille = wave.chunksTotal() == 0 ? 500 : wave.chunksDone() * 500 / wave.chunksTotal();
        }
        CraterProgressPayload payload = new CraterProgressPayload(
            field.id, field.spec, permille, (int) field.front, field.radius);
        Vec3 centre = new Vec3(field.x, field.y, field.z);
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceTo(centre) < field.radius + 1024) {
                Platform.sendToPlayer(player, payload);
            }
        }
    }

    // ===================================================================
    // Slow frontier spread.
    // ===================================================================

    /**
     * Convert up to {@code steps} random frontier blocks' neighbours to corrupted
     * matter, dropping frontier entries that are no longer corrupted matter. Returns
     * conversions done -- 0 when spread is off, the frontier is empty, or the cap
     * is reached.
     */
    public static int spread(ServerLevel level, CorruptionData data, int steps) {
        if (!NuclearConfig.flag(NuclearConfig.CORRUPTION_SPREAD) || data.frontier.isEmpty()) return 0;
        long limit = NuclearConfig.number(NuclearConfig.CORRUPTION_SPREAD_LIMIT);
        int converted = 0;
        net.minecraft.world.level.block.state.BlockState matter = ModBlocks.CORRUPTED_MATTER.get().defaultBlockState();
        // data.spread counts conversions across all calls, so the limit caps the total rather than
        // each call.
        for (int i = 0; i < steps && data.spread < limit && !data.frontier.isEmpty(); i++) {
            int index = level.getRandom().nextInt(data.frontier.size());
            BlockPos from = BlockPos.of(data.frontier.getLong(index));
            // one of the six neighbours
            Direction dir = Direction.values()[level.getRandom().nextInt(6)];
            BlockPos to = from.relative(dir);
            var chunk = FastBlocks.loadedChunk(level, to.getX(), to.getZ());
            var fromChunk = FastBlocks.loadedChunk(level, from.getX(), from.getZ());
            // An unloaded target or source still uses up one step.
            if (chunk == null || fromChunk == null) continue;
            // A frontier block that is no longer corrupted matter leaves the frontier.
            if (!fromChunk.getBlockState(from).is(ModBlocks.CORRUPTED_MATTER.get())) {
                // Removing a stale entry also uses up a step.
                data.frontier.removeLong(index);
                continue;
            }
            net.minecraft.world.level.block.state.BlockState target = chunk.getBlockState(to);
            if (!spreadable(target)) continue; // keep trying; space may free up
            FastBlocks.set(level, chunk, to, matter);
            data.spread++;
            converted++;
            // Below 4096 entries the new block joins the frontier. At the cap it replaces its
            // source entry, so the frontier keeps moving outward without growing.
            if (data.frontier.size() < 4096) data.frontier.add(to.asLong());
            else data.frontier.set(index, to.asLong());
        }
        if (converted > 0) data.touch(); // dirty-only persistence across the tick's batch
        return converted;
    }

    /** What spread may claim: dirt, sand, stone, gravel, deepslate, corrupted ash and netherrack. */
    public static boolean spreadable(net.minecraft.world.level.block.state.BlockState state) {
        return state.is(net.minecraft.tags.BlockTags.DIRT)
            || state.is(net.minecraft.tags.BlockTags.SAND)
            || state.is(net.minecraft.world.level.block.Blocks.STONE)
            || state.is(net.minecraft.world.level.block.Blocks.GRAVEL)
            || state.is(net.minecraft.world.level.block.Blocks.DEEPSLATE)
            || state.is(ModBlocks.CORRUPTED_ASH.get())
            || state.is(net.minecraft.world.level.block.Blocks.NETHERRACK);
    }

    /** Grant one advancement by path (no-op when absent). */
    public static void award(ServerPlayer player, String path) {
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        if (server == null) return;
        net.minecraft.advancements.AdvancementHolder advancement =
            server.getAdvancements().get(AlleTiaMod.id(path));
        if (advancement != null) {
            player.getAdvancements().award(advancement, "done");
        }
    }
}
