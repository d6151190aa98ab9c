package com.alletia.system;

import com.alletia.Compat;
import com.alletia.NuclearConfig;
import com.alletia.entity.CorruptHeraldEntity;
import com.alletia.entity.DebrisEntity;
import com.alletia.network.CorruptFxPayload;
import com.alletia.platform.Platform;
import com.alletia.registry.ModBlocks;
import com.alletia.warhead.CorruptArsenal;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The chaos layer: the sub-systems a corrupted field runs on top of its
 * terrain terraforming, so an active field keeps scarring, melting and
 * throwing the ground.
 *
 * <p>Every random choice is seeded from the field id and the field's age,
 * so a given field replays the same way. Strikes are announced to nearby
 * clients as light-pillar payloads.
 *
 * <p>{@code range} is the field's radius clamped to
 * {@link NuclearConfig#CORRUPTED_CHAOS_RANGE}.
 */
public final class CorruptChaos {

    /** The chaos runs for the first two minutes of the field's life,
     *  then the land is left to settle into whatever shape it has. */
    public static final int CHAOS_TICKS = 2_400;

    /** Cap on blasts kept in flight at once; further chaos blasts are
     *  skipped while this many are active. */
    private static final int MAX_WAVES = 36;

    private CorruptChaos() {}

    /** Advance one field's chaos for one world tick. */
    public static void tick(ServerLevel level, CorruptionData.Field f,
                            CorruptArsenal.Spec spec, long age) {
        // Fields younger than 20 ticks or older than CHAOS_TICKS do nothing, so no per-system
        // window below can run past age 2400.
        if (age < 20 || age > CHAOS_TICKS) return;
        // The chaos reaches no further than the field's own radius or the configured cap,
        // whichever is smaller.
        double range = Math.min(f.radius, NuclearConfig.number(
                NuclearConfig.CORRUPTED_CHAOS_RANGE));
        barrage(level, f, spec, range, age);
        // Each listed chaos runs on its own every tick. The sub-seed depends only on the ordinal,
        // so a chaos listed twice would replay identical picks.
        for (CorruptArsenal.Chaos c : spec.chaos()) {
            // sub-seed per chaos so two systems on one field never march in lock-step
            Random rnd = new Random(
                    f.id * 7919L + age * 31L + c.ordinal() * 104_729L);
            switch (c) {
                case CLUSTER_RAIN -> {
                    // One strike every 6 ticks up to age 900 gives 150 strikes, each of radius 8
                    // to 21.
                    if (age <= 900 && age % 6 == 0) {
                        BlockPos at = point(level, f, range, rnd);
                        if (at != null) {
                            flare(level, f, Vec3.atCenterOf(at), 90, 3);
                            blast(level, at, 8 + rnd.nextInt(14));
                        }
                    }
                }
                case METEOR_STORM -> {
                    if (age >= 60 && age <= 1_200 && age % 10 == 0) {
                        BlockPos at = point(level, f, range, rnd);
                        if (at != null) {
                            Vec3 hit = Vec3.atCenterOf(at);
                            // The trail starts 180 blocks up with a Gaussian sideways drift
                            // (standard deviation 60), so meteors come in at a slant rather than
                            // straight down.
                            Vec3 sky = hit.add(rnd.nextGaussian() * 60,
                                    180, rnd.nextGaussian() * 60);
                            beam(level, sky, hit,
                                    ParticleTypes.FLAME, 60);
                            beam(level, sky, hit,
                                    ParticleTypes.LARGE_SMOKE, 30);
                            flare(level, f, hit, 220, 1);
                            blast(level, at, 7 + rnd.nextInt(10));
                            set(level, at, Blocks.MAGMA_BLOCK
                                    .defaultBlockState());
                        }
                    }
                }
                case SINKHOLES -> {
                    if (age >= 40 && age <= 1_400 && age % 30 == 0) {
                        BlockPos at = point(level, f, range, rnd);
                        if (at != null) {
                            sinkhole(level, at, 5 + rnd.nextInt(10),
                                    25 + rnd.nextInt(36));
                        }
                    }
                }
                case VOLCANO -> volcano(level, f, range, age, rnd);
                case TORNADO -> tornado(level, f, range, age, rnd);
                case FIRESTORM -> {
                    // fire on random open surface blocks
                    if (age <= 800 && age % 3 == 0) {
                        for (int i = 0; i < 12; i++) {
                            BlockPos at = point(level, f, range, rnd);
                            // point() returns the topmost block, so fire only goes into an air
                            // cell above it and never replaces the surface.
                            if (at != null && level.getBlockState(at.above()).isAir()) {
                                set(level, at.above(), Blocks.FIRE.defaultBlockState());
                            }
                        }
                    }
                }
                case SKYFALL -> {
                    if (age >= 100 && age <= 900 && age % 15 == 0) {
                        BlockPos at = point(level, f, range, rnd);
                        if (at != null) hurl(level, at, 4, rnd);
                    }
                }
                case LASER_GRID -> laserGrid(level, f, range, age);
                case CHAIN_RINGS -> {
                    // twelve rings of blasts, each wider and stronger than the last
                    if (age >= 40 && age % 16 == 0 && (age - 40) / 16 < 12) {
                        int k = (int) ((age - 40) / 16);
                        double dist =
                                Math.min(range, 50 + k * 55.0);
                        int n = 6 + k * 3;
                        double phase = rnd.nextDouble() * Math.PI * 2;
                        for (int i = 0; i < n; i++) {
                            double a = phase + Math.PI * 2 * i / n;
                            BlockPos at = ground(level,
                                    f.x + Math.cos(a) * dist,
                                    f.z + Math.sin(a) * dist);
                            if (at != null) blast(level, at, 10 + k);
                        }
                    }
                }
                case DISPERSE -> {
                    if (age >= 40 && age <= 640 && age % 8 == 0) {
                        // The front grows 1.6 blocks a tick, which is 12.8 per volley. At age 640
                        // it would be 1000 blocks, so on large fields range is the real limit.
                        double dist = Math.min(range,
                                40 + (age - 40) * 1.6);
                        // The phase comes from the field id alone, so the eight spokes keep their
                        // bearing from volley to volley and read as straight lines.
                        double phase = CorruptTerrain.hash(f.id, 0, 41)
                                * Math.PI * 2;
                        for (int i = 0; i < 8; i++) {
                            double a = phase + Math.PI * 2 * i / 8;
                            BlockPos at = ground(level,
                                    f.x + Math.cos(a) * dist,
                                    f.z + Math.sin(a) * dist);
                            if (at != null) {
                                flare(level, f, Vec3.atCenterOf(at), 30, 0);
                                blast(level, at, 9);
                            }
                        }
                    }
                }
                // a landing party of heralds above the field
                case ALIEN_INVASION -> {
                    // This runs only on the tick where age is exactly 100, so the party spawns
                    // once, provided that tick is not skipped.
                    if (age == 100) {
                        BlockPos at = ground(level, f.x, f.z);
                        // If the centre column is unloaded, the height falls back to the field's
                        // own y.
                        double y = (at == null ? f.y : at.getY()) + 90;
                        CorruptHeraldEntity.spawn(level,
                                new Vec3(f.x, y, f.z), f.spec, 2);
                        for (int i = 0; i < 8; i++) {
                            double a = Math.PI * 2 * i / 8;
                            CorruptHeraldEntity.spawn(level,
                                    new Vec3(f.x + Math.cos(a) * 30, y - 20,
                                            f.z + Math.sin(a) * 30),
                                    f.spec, 1);
                        }
                    }
                }
                case QUAKE -> quake(level, f, range, age);
                case AFTERSHOCKS -> {
                    // three ever-larger shocks
                    if (age == 300 || age == 700 || age == 1_200) {
                        // The radii are 40, 70 and 110. These go straight to detonate rather than
                        // blast(), so the MAX_WAVES cap does not hold them back.
                        int r = age == 300 ? 40 : age == 700 ? 70 : 110;
                        BlockPos at = point(level, f, range * 0.6, rnd);
                        if (at != null) {
                            NuclearBlast.detonate(level,
                                    Vec3.atCenterOf(at), r, null);
                        }
                    }
                }
                default -> {
                }
            }
        }
    }

    /** The Barrage: a lingering bombardment across the whole chaos range,
     *  heavier for higher arsenal specs. */
    private static void barrage(ServerLevel level, CorruptionData.Field f,
                                CorruptArsenal.Spec spec, double range,
                                long age) {
        if (age < 40 || age > 1_400) return;
        // strikes per volley grow with the spec index
        int per = 1 + spec.index() / 8;
        // Both volleys draw from this one generator. On ages divisible by 56 both fire, and the
        // scorch volley continues the sequence where the scar volley left off.
        Random rnd = new Random(f.id * 15_485_863L + age * 7L);
        if (age % 8 == 0) for (int i = 0; i < per; i++) {
            BlockPos at = point(level, f, range, rnd);
            if (at != null) {
                flare(level, f, Vec3.atCenterOf(at), 400, 0);
                blast(level, at, 6 + rnd.nextInt(6));       // crater only
                for (int y = 1; y < 18; y++) {              // a deeper scar than a normal bowl
                    set(level, at.below(y), Blocks.AIR.defaultBlockState());
                }
            }
        }
        if (age % 14 == 0) for (int i = 0; i < per; i++) {
            BlockPos at = point(level, f, range, rnd);
            if (at != null) {
                flare(level, f, Vec3.atCenterOf(at), 260, 1);
                blast(level, at, 9 + rnd.nextInt(8));       // a deep scorch
                set(level, at, Blocks.MAGMA_BLOCK.defaultBlockState());
            }
        }
    }

    /** The Volcano: one off-centre summit rises as a cone of basalt and
     *  blackstone capped with magma, with lava in its crater, then erupts
     *  and throws lava bombs around it. */
    private static void volcano(ServerLevel level, CorruptionData.Field f,
                                double range, long age, Random rnd) {
        // The bearing comes from the field id alone, so every tick of the build and of the
        // eruption agrees on where the summit is.
        double a = CorruptTerrain.hash(f.id, 1, 51) * Math.PI * 2;
        // the summit's offset scales with the field, capped at 250 blocks
        double off = Math.min(250.0, range * 0.4);
        double vx = f.x + Math.cos(a) * off;
        double vz = f.z + Math.sin(a) * off;
        int radius = 45;
        // Ages 60 to 104 build rings 0 to 44, one ring per tick.
        if (age >= 60 && age < 60 + radius) {
            // the cone is built one ring per tick, from the summit outward
            int ring = (int) (age - 60);
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    // Only cells whose distance truncates to this ring are built, so each column
                    // of the cone is raised exactly once.
                    if ((int) d != ring) continue;
                    BlockPos at = ground(level, vx + dx, vz + dz);
                    if (at == null) continue;
                    double k = d / radius;
                    // Height falls from 60 at the summit to 0 at the rim. At ring 22, k is about
                    // 0.49, giving 60 × 0.51 × 0.85 ≈ 26.
                    int h = (int) (60 * (1 - k) * (1 - k * 0.3));
                    // Inside five blocks, the top six layers are lava in place of the magma cap,
                    // which forms the crater.
                    boolean crater = d < 5;
                    for (int y = 1; y <= h; y++) {
                        BlockState s = crater && y > h - 6
                                ? Blocks.LAVA.defaultBlockState()
                                : y == h ? Blocks.MAGMA_BLOCK.defaultBlockState()
                                : (y + dx + dz) % 4 == 0
                                        ? Blocks.BLACKSTONE.defaultBlockState()
                                        : Blocks.BASALT.defaultBlockState();
                        set(level, at.above(y), s);
                    }
                }
            }
        }
        // then it erupts once a second
        if (age >= 60 + radius && age % 20 == 0) {
            // The first eruption is at age 120, the first multiple of 20 after the build ends.
            // Eruptions then continue until CHAOS_TICKS.
            BlockPos summit = ground(level, vx, vz);
            if (summit != null) {
                Vec3 top = Vec3.atCenterOf(summit).add(0, 4, 0);
                beam(level, top, top.add(0, 50, 0),
                        ParticleTypes.LAVA, 25);
                flare(level, f, top, 120, 2);
                beam(level, top, top.add(0, 70, 0),
                        ParticleTypes.LARGE_SMOKE, 25);
                // a lava bomb lands somewhere around the summit
                double ea = rnd.nextDouble() * Math.PI * 2;
                // Bombs land 20 to 100 blocks from the summit, in any direction.
                double ed = 20 + rnd.nextDouble() * 80;
                BlockPos bomb = ground(level,
                        vx + Math.cos(ea) * ed, vz + Math.sin(ea) * ed);
                if (bomb != null) {
                    beam(level, top.add(0, 40, 0),
                            Vec3.atCenterOf(bomb), ParticleTypes.FLAME, 30);
                    blast(level, bomb, 5 + rnd.nextInt(5));
                    set(level, bomb, Blocks.MAGMA_BLOCK.defaultBlockState());
                }
            }
        }
    }

    /** The Tornado: a wandering twister that tears surface blocks up into
     *  spinning {@link DebrisEntity} and swirls and lifts the entities
     *  standing in it. */
    private static void tornado(ServerLevel level, CorruptionData.Field f,
                                double range, long age, Random rnd) {
        // The twister only acts on every second tick, from age 60 to 1500.
        if (age < 60 || age > 1_500 || age % 2 != 0) return;
        // The hash fixes a base bearing per field. The sine sways it by up to 1.2 radians over a
        // period of about 1570 ticks.
        double heading = CorruptTerrain.hash(f.id, 2, 61) * Math.PI * 2
                + Math.sin(age * 0.004) * 1.2; // the twister wanders
        // The twister moves out half a block per tick, or one block per pass. It sits 30 blocks
        // out at age 60 and 750 at age 1500, if range allows.
        double dist = Math.min(range, 30 + (age - 60) * 0.5);
        double tx = f.x + Math.cos(heading) * dist;
        double tz = f.z + Math.sin(heading) * dist;
        // the vortex rips up to 5 surface blocks a pass
        for (int i = 0; i < 5; i++) {
            BlockPos at = ground(level,
                    tx + rnd.nextGaussian() * 6, tz + rnd.nextGaussian() * 6);
            if (at == null) continue;
            // The state is read before the block is cleared, so the debris carries the block that
            // was there.
            BlockState s = level.getBlockState(at);
            if (s.isAir() || s.is(Blocks.BEDROCK)
                    || !s.getFluidState().isEmpty()) continue;
            set(level, at, Blocks.AIR.defaultBlockState());
            // the torn block flies off as debris of the same state,
            // spun along the vortex and lofted
            Vec3 out = new Vec3(at.getX() + 0.5 - tx, 0, at.getZ() + 0.5 - tz);
            // The spin is perpendicular to the outward offset, so debris leaves tangentially
            // around the funnel before the lift is added.
            Vec3 spin = new Vec3(-out.z, 0, out.x).normalize().scale(0.9);
            DebrisEntity debris = DebrisEntity.launch(level, at.above(), s,
                    spin.add(0,
                            1.4 + rnd.nextDouble(), 0));
            level.addFreshEntity(debris);
        }
        // the funnel: cloud particles on a cone that widens with height
        BlockPos base = ground(level, tx, tz);
        if (base != null) {
            for (int i = 0; i < 6; i++) {
                double h = rnd.nextDouble() * 60;
                double w = 2 + h * 0.25;                 // the cone taper
                double a = rnd.nextDouble() * Math.PI * 2;
                level.sendParticles(ParticleTypes.CLOUD,
                        tx + Math.cos(a) * w, base.getY() + h,
                        tz + Math.sin(a) * w, 1, 0, 0, 0, 0);
            }
            // everything but creative/spectator players is swirled along
            // the spiral with a touch of pull and lift
            AABB box = new AABB(tx - 14, base.getY() - 2, tz - 14,
                    tx + 14, base.getY() + 40, tz + 14);
            // The box is a 28 by 28 square, 42 blocks tall, around the funnel base.
            for (Entity e : level.getEntitiesOfClass(Entity.class, box,
                    e -> !(e instanceof Player p)
                            || !(p.isCreative() || p.isSpectator()))) {
                Vec3 to = new Vec3(tx - e.getX(), 0, tz - e.getZ());
                Vec3 swirl = new Vec3(-to.z, 0, to.x).normalize().scale(0.6);
                // Old velocity is damped by 0.8 each pass, so repeated pushes do not pile up
                // without limit. Each pass adds 0.6 of swirl, 0.2 of inward pull and 0.35 of lift.
                e.setDeltaMovement(e.getDeltaMovement().scale(0.8)
                        .add(swirl).add(to.normalize().scale(0.2))
                        .add(0, 0.35, 0));
                e.syncVelocity = true;
            }
        }
    }

    /** The Quake: ten weaving fissures radiate outward from beyond the
     *  crater, carved open with magma at their floor. */
    private static void quake(ServerLevel level, CorruptionData.Field f,
                              double range, long age) {
        // crack lines grow outward three blocks per tick
        if (age < 40 || age > 400) return;
        // Cracks stop at 500 blocks or at range. At three blocks a tick, a 500-block crack
        // finishes about 167 ticks in, well before age 400.
        double length = Math.min(range, 500.0);
        double start = Math.max(20, f.crater * 0.85);
        // Each tick carves only the three-block band between the previous tick's end and this
        // one's, so no band is cut twice. Once the end hits the length cap, from catches up and
        // the method returns.
        double from = start + (age - 41) * 3.0;
        double to = Math.min(start + length, start + (age - 40) * 3.0);
        if (from >= to) return;
        for (int i = 0; i < 10; i++) {
            // The bearings depend on the field id and the crack index alone, so each crack keeps
            // its line across ticks.
            double a = CorruptTerrain.hash(f.id, i, 71)
                    * Math.PI * 2;
            for (double d = from; d < to; d += 1.0) {
                double wobble = Math.sin(d * 0.05 + i) * 6; // the crack weaves
                // The half-width tapers from 3.5 at the start to 1.5 at full length.
                double width = 1.5 + 2.0 * (1 - (d - start) / length);
                for (double w = -width; w <= width; w++) {
                    // a crack runs along the radial direction `a`, so offset
                    // perpendicular to it: (cos a, sin a) is the axial unit
                    // and (-sin a, cos a) the lateral one
                    double px = f.x + Math.cos(a) * d - Math.sin(a) * (w + wobble);
                    double pz = f.z + Math.sin(a) * d + Math.cos(a) * (w + wobble);
                    BlockPos at = ground(level, px, pz);
                    if (at == null) continue;
                    // Depth peaks near 34 on the crack's axis and falls toward the edges. With
                    // width 3.5, the outermost offset gives 34 × (1 − 3.5/4.5) ≈ 7. A depth of 0
                    // places no magma.
                    int depth = (int) (34 * (1 - Math.abs(w) / (width + 1)));
                    for (int y = 0; y < depth; y++) {
                        // carved open, with magma at the fissure floor
                        set(level, at.below(y),
                                y == depth - 1
                                        ? Blocks.MAGMA_BLOCK.defaultBlockState()
                                        : Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
    }

    /** The Laser Grid: beams sweep across the field in rows, each strike
     *  carving a 3x3 pit floored with Corrupted Matter. */
    private static void laserGrid(ServerLevel level, CorruptionData.Field f,
                                  double range, long age) {
        if (age < 60 || age > 1_260 || age % 3 != 0) return;
        double span = Math.min(range, 300.0);
        // Step runs from 0 to 400 over the window, one step per three ticks.
        int step = (int) ((age - 60) / 3);
        // the grid advances one row every 40 strikes
        int line = step / 40;
        int pos = step % 40;
        // There are eight rows, span/4 apart, from -span to 0.75 span.
        double across = -span + (line % 8) * (span / 4);
        // Forty strikes cross from -span to just short of +span, span/20 apart.
        double along = -span + pos * (span * 2 / 40);
        boolean xLines = (line / 8) % 2 == 0;
        double px = f.x + (xLines ? along : across);
        double pz = f.z + (xLines ? across : along);
        BlockPos at = ground(level, px, pz);
        if (at == null) return;
        Vec3 hit = Vec3.atCenterOf(at);
        // the beam: a light pillar for clients
        flare(level, f, hit, 300, 0);
        // a 3x3 pit 22 deep, floored with corrupted matter
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // Each of the nine columns reads its own surface, so the pit follows uneven ground
            // instead of cutting a flat box.
            BlockPos col = ground(level, px + dx, pz + dz);
            if (col == null) continue;
            for (int y = 0; y < 22; y++) {
                set(level, col.below(y), Blocks.AIR.defaultBlockState());
            }
            set(level, col.below(22),
                    ModBlocks.CORRUPTED_MATTER.get().defaultBlockState());
        }
        // every fourth strike also detonates a small bomb in the pit
        if (step % 4 == 0) {
            // Every fourth strike works out to once every 12 ticks.
            blast(level, at, 5);
        }
    }

    /** The Sinkhole: the ground gives way in a round, bowl-shaped drop
     *  floored with Corrupted Matter. */
    private static void sinkhole(ServerLevel level, BlockPos at,
                                 int radius, int depth) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // k is 0 at the centre and 1 at the rim. Cells beyond the rim are skipped, which
                // leaves a disc.
                double k = Math.sqrt(dx * dx + dz * dz) / radius;
                if (k > 1) continue;
                BlockPos col = ground(level,
                        at.getX() + dx + 0.5, at.getZ() + dz + 0.5);
                if (col == null) continue;
                // deep in the middle, shallow toward the lip
                int n = (int) (depth * (1 - k * k));
                for (int y = 0; y < n; y++) {
                    set(level, col.below(y), Blocks.AIR.defaultBlockState());
                }
                // corrupted matter lines the floor of the drop
                set(level, col.below(n),
                        ModBlocks.CORRUPTED_MATTER.get().defaultBlockState());
            }
        }
        // a cloud of smoke rising from the new maw
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                30, radius * 0.5, 2, radius * 0.5, 0.02);
    }

    /** The Skyfall: throw the surface instead of blowing it. Clears a disc
     *  of surface blocks, launches each one upward as a
     *  {@link DebrisEntity}, and lifts the living entities standing there. */
    static void hurl(ServerLevel level, BlockPos at, int radius, Random rnd) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // This is the disc test. With radius 4, 49 columns pass.
                if (dx * dx + dz * dz > radius * radius) continue;
                BlockPos col = ground(level,
                        at.getX() + dx + 0.5, at.getZ() + dz + 0.5);
                if (col == null) continue;
                // The state is read before clearing, so the thrown debris carries the original
                // block. The block beneath is cleared but not thrown.
                BlockState s = level.getBlockState(col);
                if (s.isAir() || s.is(Blocks.BEDROCK)
                        || !s.getFluidState().isEmpty()) continue;
                set(level, col, Blocks.AIR.defaultBlockState());
                // the block beneath goes too
                set(level, col.below(), Blocks.AIR.defaultBlockState());
                // cast up and slightly out at varying angle, so the slabs
                // scatter instead of rising as a parallel wall
                level.addFreshEntity(DebrisEntity.launch(level, col.above(), s,
                        new Vec3(dx * 0.05 + rnd.nextGaussian() * 0.1,
                                2.2 + rnd.nextDouble() * 0.8,
                                dz * 0.05 + rnd.nextGaussian() * 0.1)));
            }
        }
        // everyone caught in the disc, bar creative/spectator players, is flung skywards too
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at).inflate(radius + 2, 6, radius + 2),
                e -> !(e instanceof Player p)
                        || !(p.isCreative() || p.isSpectator()))) {
            // The lift box is a square reaching two blocks past the radius and six blocks up and
            // down. Entities in its corners, outside the cleared disc, are thrown too.
            e.setDeltaMovement(e.getDeltaMovement().add(0, 2.4, 0));
            e.syncVelocity = true;
        }
    }

    // --- shared helpers --------------------------------------------------

    /** The surface position at {@code (x,z)} from the motion-blocking
     *  heightmap, ignoring leaves. Null if the column isn't loaded or is
     *  empty. */
    @Nullable
    public static BlockPos ground(ServerLevel level, double x, double z) {
        // Math.floor is used rather than a cast so negative coordinates land on the right block,
        // and & 15 then gives the in-chunk coordinate for negatives as well.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        LevelChunk chunk = FastBlocks.loadedChunk(level, bx, bz);
        if (chunk == null) return null;
        // LevelChunk.getHeight returns the topmost motion-blocking block, not the air above it.
        // That is why callers place things at above().
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                bx & 15, bz & 15);
        // an empty column reads back at the build floor, which is void, not ground
        return y <= Compat.minY(level) ? null : new BlockPos(bx, y, bz);
    }

    /** A random ground point spread evenly over the disc of {@code range}
     *  around the field, with up to six tries to hit a loaded column. */
    @Nullable
    static BlockPos point(ServerLevel level, CorruptionData.Field f,
                          double range, Random rnd) {
        for (int i = 0; i < 6; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root spreads picks evenly by area; a plain uniform radius would crowd
            // them at the centre. Each failed try consumes extra draws, so later picks in the same
            // tick shift depending on which chunks are loaded.
            double r = Math.sqrt(rnd.nextDouble()) * range;
            BlockPos at = ground(level, f.x + Math.cos(a) * r,
                    f.z + Math.sin(a) * r);
            if (at != null) return at;
        }
        return null;
    }

    /** Set a block with guardrails: loaded columns only, never bedrock,
     *  never an obelisk, never the build floor. */
    static void set(ServerLevel level, BlockPos pos, BlockState state) {
        LevelChunk chunk = FastBlocks.loadedChunk(level, pos.getX(), pos.getZ());
        // The lowest two layers of the world are never touched.
        if (chunk == null || pos.getY() <= Compat.minY(level) + 1) return;
        BlockState old = chunk.getBlockState(pos);
        if (old.is(Blocks.BEDROCK)
                || old.is(ModBlocks.CORRUPT_OBELISK.get())) return;
        FastBlocks.set(level, chunk, pos, state);
    }

    /** A submunition detonation, skipped while {@link #MAX_WAVES} blasts
     *  are already active. */
    public static void blast(ServerLevel level, BlockPos at, int radius) {
        // The count covers every blast active in the level, not just this field's, so all fields
        // share the cap.
        if (NuclearBlast.active(level).size() >= MAX_WAVES) return;
        NuclearBlast.detonateSubmunition(level, Vec3.atCenterOf(at), radius, null);
    }

    /** The observable shadow for clients: a light pillar over a strike. */
    public static void flare(ServerLevel level, CorruptionData.Field f,
                             Vec3 hit, int height, int kind) {
        flare(level, f.spec, hit, height, kind);
    }

    /** A light pillar over a strike for an arsenal {@code spec}, for
     *  callers without a field in hand. Sent to players within 1500 blocks;
     *  the clients draw their own particles. */
    public static void flare(ServerLevel level, int spec, Vec3 hit,
                             int height, int kind) {
        var fx = new CorruptFxPayload(hit.x, hit.y, hit.z, height,
                spec, kind, 10);
        for (ServerPlayer player : level.players()) {
            // Squared distance is compared with 1500 squared, which avoids a square root.
            if (player.position().distanceToSqr(hit) < 1500.0 * 1500.0) {
                Platform.sendToPlayer(player, fx);
            }
        }
    }

    /** A particle line between two points. */
    static void beam(ServerLevel level, Vec3 from, Vec3 to,
                     net.minecraft.core.particles.ParticleOptions particle, int points) {
        // This takes points + 1 samples, including both ends. points must be positive, because
        // zero divides by zero.
        for (int i = 0; i <= points; i++) {
            Vec3 p = from.lerp(to, i / (double) points);
            level.sendParticles(particle, p.x, p.y, p.z, 1, 0.1, 0.1, 0.1, 0);
        }
    }
}
