package com.alletia.system;

import com.alletia.Compat;
import com.alletia.NuclearConfig;
import com.alletia.entity.DebrisEntity;
import com.alletia.registry.ModBlocks;
import com.alletia.warhead.Warheads;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The phases of a heavy-launch detonation: the flash that hits the player,
 * the rings burned onto the surface as the wave arrives, the debris it throws
 * up, and the electrical outage that follows.
 *
 * <p>The ratio at which a column lands decides its treatment. Nearer ground is
 * razed and thrown as debris; farther out trees burn and the ground is
 * scorched, less so at the very edge.
 */
public final class DetonationPhases
{
    /** Length of the flash, in ticks. */
    public static final int FLASH_TICKS = 40;

    /** How long the sky above the blast radius glows afterward. */
    public static final int ORANGE_SKY_TICKS = 160;

    public static final double BLIND_REACH = 4.0;

    /** Base blindness duration in ticks, scaled by distance and how directly the player looks. */
    public static final int BLIND_TICKS = 200;

    /** Speed of sound, in blocks per second. */
    public static final double SOUND_BLOCKS_PER_SECOND = 343.0;

    /** Keeps a very large blast from throwing thousands of entities at once. */
    public static final int MAX_DEBRIS = 80;

    /** How long the grid is down. */
    public static final int EMP_TICKS = 1200;

    /** Ticks after the detonation before the rain starts. */
    public static final int BLACK_RAIN_TICKS = 2400;

    public static final int DEFER_TICKS = 36000;

    /** Most darkened positions one outage remembers. */
    private static final int MAX_EMP_POSITIONS = 16384;

    private DetonationPhases() {}

    /**
     * Detonates a heavy warhead as a server-owned blast wave.
     *
     * @param radius the blast radius in blocks
     * @return the wave
     */
    public static NuclearBlast.BlastWave detonate(ServerLevel level, Vec3 center, int radius,
                                                  @Nullable Entity source)
    {
        return NuclearBlast.detonate(level, center, Warheads.HEAVY_LAUNCH, radius, source);
    }

    /** The radius a heavy warhead actually achieves, given the configured cap. */
    public static int cappedRadius(int radius)
    {
        // The floor of 8 wins even over a configured cap below 8. A radius of 300 with a cap of
        // 120 gives 120, and a radius of 3 gives 8.
        return Math.max(8, Math.min(radius,
            NuclearConfig.number(NuclearConfig.HEAVY_BLAST_RADIUS)));
    }

    /** The named zones of a blast. */
    public enum Zone
    {
        /**
         * Keep the zones in ascending order of outer, because at() returns the first zone whose
         * outer edge holds the ratio.
         */
        CORE(0.22),
        RAZED(0.50),
        SCORCHED(0.80),
        FRINGE(1.00);

        /** Outer edge as a fraction of the radius. */
        public final double outer;

        Zone(double outer) { this.outer = outer; }

        /**
         * Bounds are inclusive, so a ratio of exactly 0.22 is CORE. Anything past 1.0 is outside
         * the blast and gives null.
         */
        @Nullable
        public static Zone at(double ratio)
        {
            for (Zone zone : values()) {
                if (ratio <= zone.outer) return zone;
            }
            return null;
        }
    }

    /** Where each zone ends, in blocks, for a radius. */
    public static int edge(Zone zone, int radius)
    {
        // For a radius of 100, SCORCHED ends at 80. Tiny radii never give an edge below 1.
        return Math.max(1, (int) Math.round(zone.outer * radius));
    }

    // --- the flash ----------------------------------------------------------

    /**
     * Starts the detonation's effects: blinds players who see the flash, lays
     * fallout, disables vehicles in the blast radius and begins an outage.
     */
    static void begin(ServerLevel level, Vec3 epicentre, int radius)
    {
        // For a radius of 50, the reach is 328 blocks. The fireball sits a tenth of the radius
        // above the epicentre, but never more than 40 blocks up.
        double reach = radius * 4.0 + 128.0;
        Vec3 fireball = epicentre.add(0, Math.min(radius * 0.10, 40), 0);

        for (ServerPlayer player : level.players()) {
            Vec3 eye = player.getEyePosition();
            double dist = eye.distanceTo(fireball);
            if (dist > reach || player.isSpectator()) continue;

            Vec3 toFire = fireball.subtract(eye).normalize();
            double facing = player.getLookAngle().dot(toFire);

            // Only players facing the fireball are blinded, longer the more
            // directly they look. Close enough to be under the cloud counts on
            // its own.
            boolean underCloud = dist < radius * Zone.CORE.outer;
            // A facing above 0.5 means the fireball is within about 60 degrees of where the player
            // looks.
            if (facing <= 0.5 && !underCloud) continue;

            // Since dist never exceeds reach, the distance factor stays between 0.2 and 1.2.
            // Looking straight at it from the centre gives 280 ticks, and from the edge 80.
            // Someone under the cloud looking away still gets at least the 0.3 facing.
            int dur = (int) (BLIND_TICKS * Math.max(0.3, facing) * (1.2 - dist / reach)) + 40;
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, dur, 0, false, false, true));
        }

        if (NuclearConfig.flag(NuclearConfig.RADIATION)) {
            RadiationData data = RadiationData.get(level);

            // A ring of hot cells between the scorched zone and the fringe.
            double ring = radius * (Zone.SCORCHED.outer + Zone.FRINGE.outer) / 2.0;
            // Twelve cells sit 30 degrees apart on a ring at 0.9 of the radius. For a radius of
            // 100 that is 90 blocks out, each cell 14 blocks wide.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6.0;
                Vec3 at = epicentre.add(Math.cos(a) * ring, 0, Math.sin(a) * ring);

                data.addZone(at, radius * 0.14, 3.0F, level.getGameTime(),
                    NuclearConfig.number(NuclearConfig.FALLOUT_TICKS) * 2L);
            }
        }

        // Disable vehicles inside the blast radius.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(epicentre, epicentre).inflate(radius);
        // The box is a cube, and the distance check trims it to a sphere.
        for (var entity : level.getEntities((Entity) null, box, e -> true)) {
            if (entity instanceof com.alletia.vehicle.AbstractVehicle vehicle
                && entity.position().distanceTo(epicentre) <= radius) vehicle.empDisable(EMP_TICKS);
        }

        // Every detonation adds its own outage to the dimension's list, so overlapping blasts
        // stack rather than extend one another.
        OUTAGES.computeIfAbsent(level.dimension(), d -> new ArrayList<>())
            .add(new Outage(level.getGameTime() + EMP_TICKS));
    }

    // --- the outage ---------------------------------------------------------

    /**
     * Redstone darkened by each outage, per dimension, and when the grid comes
     * back.
     */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<Level>,
        java.util.List<Outage>> OUTAGES = new java.util.HashMap<>();

    private static final class Outage
    {
        private final long until;
        private final java.util.List<BlockPos> positions = new ArrayList<>();

        Outage(long until) { this.until = until; }
    }

    /**
     * Darkens redstone in one chunk as the wave crosses it, remembering the
     * positions so they stay dark until the grid comes back.
     */
    static void pulse(ServerLevel level, net.minecraft.world.level.chunk.LevelChunk chunk)
    {
        // With no outage recorded, the pulse does nothing, so begin must run before any chunk is
        // pulsed.
        java.util.List<Outage> outage = OUTAGES.get(level.dimension());
        if (outage == null || outage.isEmpty()) {
            return;
        }

        // Positions are recorded on the newest outage.
        Outage current = outage.get(outage.size() - 1);

        // The section index is offset by the lowest section. With a floor of -4, section 0 starts
        // at y = -64.
        int floor = com.alletia.Compat.minSection(chunk);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int s = 0; s < chunk.getSectionsCount(); s++) {
            var section = chunk.getSection(s);
            // The palette check lets a section with no darkenable state be skipped without
            // visiting its 4096 blocks.
            if (section.hasOnlyAir() || !section.maybeHas(state -> EmpPulse.darkened(state) != null)) continue;

            int baseY = (floor + s) << 4;
            for (int yy = 0; yy < 16; yy++)
            for (int zz = 0; zz < 16; zz++)
            for (int xx = 0; xx < 16; xx++) {
                BlockState was = section.getBlockState(xx, yy, zz);
                BlockState dark = EmpPulse.darkened(was);
                if (dark == null) continue;

                cursor.set(chunk.getPos().getMinBlockX() + xx, baseY + yy,
                    chunk.getPos().getMinBlockZ() + zz);
                FastBlocks.set(level, chunk, cursor, dark);

                // The cursor is reused, so each position is stored as an immutable copy. Past the
                // cap, blocks are still darkened but not remembered, so tick neither keeps them
                // dark nor relights them.
                if (current.positions.size() < MAX_EMP_POSITIONS) current.positions.add(cursor.immutable());
            }
        }
    }

    public static BlockState lining(RandomSource random)
    {
        // 55% obsidian, 45% glass.
        return random.nextFloat() < 0.55F ? Blocks.OBSIDIAN.defaultBlockState()
                                          : Blocks.GLASS.defaultBlockState();
    }

    // --- the surface --------------------------------------------------------

    /**
     * Writes the blast into one surface column.
     */
    static void surface(NuclearBlast.BlastWave wave, net.minecraft.world.level.chunk.LevelChunk chunk,
                        int worldX, int worldZ, double ratio, BlockPos.MutableBlockPos cursor)
    {
        Zone zone = Zone.at(ratio);
        // The core is left to other handling, and columns outside the blast get nothing here.
        if (zone == null || zone == Zone.CORE) return;

        ServerLevel level = wave.serverLevel();
        RandomSource random = level.getRandom();

        // Razed ground is thrown as debris and scorched; farther out the trees
        // burn first and then the ground is scorched.
        int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, worldX & 15, worldZ & 15);
        // The upper bound also keeps the fire placed at y + 1 inside the build height.
        if (top <= Compat.minY(level) || top >= Compat.maxBuildHeight(level) - 1) return;

        boolean fires = NuclearConfig.flag(NuclearConfig.START_FIRES);

        if (zone == Zone.RAZED) {
            cursor.set(worldX, top, worldZ);
            BlockState ground = chunk.getBlockState(cursor);
            if (!burnable(ground)) return;

            // The debris takes the ground's state before it is scorched, so this call must stay
            // ahead of the place below.
            throwDebris(wave, cursor, ground, ratio);

            if (random.nextFloat() < 0.70F) {
                wave.place(chunk, cursor, ModBlocks.SCORCHED_EARTH.get().defaultBlockState());
            }
            return;
        }

        // The SCORCHED band (0.5 to 0.8) is treated hard; the FRINGE gets lower chances and keeps
        // its logs.
        boolean close = zone == Zone.SCORCHED;

        // Trees: kill them before the ground is scorched, because the top of a
        // crown is what's above the surface.
        int y = top;
        if (NuclearConfig.flag(NuclearConfig.TREE_DESTRUCTION)) {
            // The scan goes at most 40 blocks down through leaves, logs and air. The first other
            // block becomes the ground. If the scan runs out, y ends at top - 40.
            for (; y > top - 40; y--) {
                cursor.set(worldX, y, worldZ);
                BlockState state = chunk.getBlockState(cursor);
                if (state.is(BlockTags.LEAVES)) {
                    if (close || random.nextFloat() < 0.35F) wave.place(chunk, cursor, Blocks.AIR.defaultBlockState());
                } else if (state.is(BlockTags.LOGS)) {
                    if (close) wave.place(chunk, cursor, ModBlocks.CHARRED_LOG.get().defaultBlockState());
                } else if (!state.isAir()) break;
            }
        }

        cursor.set(worldX, y, worldZ);
        BlockState ground = chunk.getBlockState(cursor);
        // Logs are never scorched. This catches a scan that ended on a trunk, or tree handling
        // being switched off.
        if (!burnable(ground) || ground.is(BlockTags.LOGS)) return;

        if (random.nextFloat() < (close ? 0.60F : 0.20F)) {
            wave.place(chunk, cursor, ModBlocks.SCORCHED_EARTH.get().defaultBlockState());
        }

        // Fire only lands in air directly above the ground: 4% in SCORCHED, 0.5% in the fringe.
        if (fires && random.nextFloat() < (close ? 0.04F : 0.005F)) {
            cursor.set(worldX, y + 1, worldZ);
            if (chunk.getBlockState(cursor).isAir()) wave.place(chunk, cursor, Blocks.FIRE.defaultBlockState());
        }
    }

    /** Solid, fluid-free blocks with explosion resistance below 50. */
    private static boolean burnable(BlockState state)
    {
        // Waterlogged blocks count as not burnable.
        return !state.isAir()
            && state.getFluidState().isEmpty()
            && state.getBlock().getExplosionResistance() < 50.0F;
    }

    /**
     * Throws a share of the razed ground outward as flying blocks, up to
     * MAX_DEBRIS per wave.
     */
    private static void throwDebris(NuclearBlast.BlastWave wave, BlockPos at, BlockState state, double ratio)
    {
        ServerLevel level = wave.serverLevel();

        // Scale the chance by how many RAZED columns there will be, so the
        // amount of debris does not grow with the radius.
        double razedArea = Math.PI * Math.pow(wave.radius(), 2.0)
                         * (Zone.RAZED.outer * Zone.RAZED.outer - Zone.CORE.outer * Zone.CORE.outer);
        // The razed annulus is about 0.633 r² columns. For a radius of 100 that is about 6333,
        // giving a chance of about 0.038. For a radius of 50 the chance would be 0.15, so it is
        // capped at 0.08.
        double wanted = Math.min(0.08, 240.0 / razedArea);

        if (wave.debris >= MAX_DEBRIS) return;
        if (level.getRandom().nextDouble() > wanted) return;

        // RAZED columns lie at a ratio of at least 0.22, so this horizontal vector is never zero.
        Vec3 out = new Vec3(at.getX() + 0.5 - wave.center().x, 0, at.getZ() + 0.5 - wave.center().z).normalize();
        // Speed runs from 0.8 to 1.6 near the core, and 0.8 to 1.2 at the RAZED edge. The upward
        // kick is 0.6 to 1.2.
        double speed = 0.8 + level.getRandom().nextDouble() * 0.8 * (1.0 - ratio);

        DebrisEntity debris = DebrisEntity.launch(level, at.above(), state,
            out.scale(speed).add(0, 0.6 + level.getRandom().nextDouble() * 0.6, 0));
        level.addFreshEntity(debris);
        wave.debris++;
    }

    // --- per-tick upkeep ----------------------------------------------------

    /** Keeps the outage points dark, and relights them when the grid comes back. */
    public static void tick(ServerLevel level)
    {
        java.util.List<Outage> outage = OUTAGES.get(level.dimension());
        // The upkeep runs once a second.
        if (outage == null || outage.isEmpty() || level.getGameTime() % 20 != 0) return;

        long now = level.getGameTime();
        // Unloaded chunks are skipped, never loaded. When an outage expires it is removed anyway,
        // so positions that were unloaded at that moment get no relighting update.
        outage.removeIf(o -> {
            boolean done = now >= o.until;
            for (BlockPos pos : o.positions) {
                net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkSource().getChunkNow(
                    pos.getX() >> 4, pos.getZ() >> 4);
                if (chunk == null) continue;

                BlockState state = chunk.getBlockState(pos);
                if (done) {
                    // The neighbour updates plus the scheduled tick make each block recompute its
                    // power after the grid returns.
                    level.updateNeighborsAt(pos, state.getBlock());
                    level.updateNeighborsAt(pos.above(), state.getBlock());
                    // Let the block re-evaluate its power.
                    level.scheduleTick(pos, state.getBlock(), 2);
                } else {
                    // While the outage lasts, anything re-powered in the meantime is switched off
                    // again every second.
                    BlockState dark = EmpPulse.darkened(state);
                    if (dark != null) FastBlocks.set(level, chunk, pos, dark);
                }
            }
            return done;
        });
    }

    public static double ratio(Vec3 center, double x, double z, int radius)
    {
        // The distance is horizontal only, and the radius is clamped to 1 to avoid dividing by
        // zero. At 30 blocks with a radius of 60, the ratio is 0.5, which is still RAZED.
        return Math.hypot(x - center.x, z - center.z) / Math.max(1, radius);
    }

    /** True while the grid at this dimension is down. */
    public static boolean outage(ServerLevel level)
    {
        var outage = OUTAGES.get(level.dimension());
        // This stays true for an expired outage until the next once-a-second upkeep removes it.
        return outage != null && !outage.isEmpty();
    }

    /** Drops all outages for a dimension. */
    public static void forget(ServerLevel level)
    {
        // Positions are dropped without any relighting update.
        OUTAGES.remove(level.dimension());
    }
}
