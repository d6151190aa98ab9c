package com.alletia.system;

import com.alletia.Compat;
import com.alletia.entity.DebrisEntity;
import com.alletia.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Vacuum collapse.</b> The implosion that follows a blast: entities are pulled toward the centre
 * and lose their air, and where griefing is allowed surface blocks are torn loose and thrown inward
 * while fires around the centre are put out.
 */
public final class VacuumCollapse {

    private VacuumCollapse() {
    }

    /**
     * Pockets are kept per dimension and outlive the levels' ticks until forget() drops them. A
     * finished pocket leaves an empty list behind.
     */
    private static final Map<ResourceKey<Level>, List<Pocket>> ACTIVE = new HashMap<>();

    /** Ticks an implosion runs once its delay has passed. */
    public static final int DURATION = 80;
    private static final int DEBRIS_PER_TICK = 5;
    private static final int DEBRIS_TOTAL = 160;

    public static void start(ServerLevel level, Vec3 centre, int radius, int breach, int delay) {
        // The stored delay is six ticks longer than requested, so even a delay of 0 waits six
        // ticks before the first pull.
        ACTIVE.computeIfAbsent(level.dimension(), key -> new ArrayList<>())
            .add(new Pocket(centre, radius, breach, delay + 6));
    }

    public static void tick(ServerLevel level) {
        List<Pocket> pockets = ACTIVE.get(level.dimension());
        if (pockets == null || pockets.isEmpty()) return;

        Iterator<Pocket> iterator = pockets.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().tick(level)) iterator.remove();
        }
    }

    public static boolean active(ServerLevel level) {
        List<Pocket> pockets = ACTIVE.get(level.dimension());
        return pockets != null && !pockets.isEmpty();
    }

    public static void forget(ServerLevel level) {
        ACTIVE.remove(level.dimension());
    }

    /**
     * One running implosion.
     */
    private static final class Pocket {

        private final Vec3 centre;
        private final int radius;
        private final int breach;
        private int delay;
        private int age;
        private int debris;
        private int fireCursor;

        Pocket(Vec3 centre, int radius, int breach, int delay) {
            this.centre = centre;
            this.radius = radius;
            this.breach = breach;
            this.delay = delay;
        }

        boolean tick(ServerLevel level) {
            if (delay > 0) {
                delay--;
                return false;
            }
            if (age == 0) {
                level.playSound(null, centre.x, centre.y, centre.z, ModSounds.VACUUM_IMPLOSION.get(),
                    SoundSource.BLOCKS, 12.0F, 0.9F);
            }

            age++;

            // Ramps up over the first six ticks, then fades out by DURATION.
            double strength = Math.min(1.0, age / 6.0) * Math.sqrt(Math.max(0.0, 1.0 - age / (double) DURATION));

            suck(level, strength);
            if (NuclearBlastRules.griefing(level)) {
                tearLoose(level);
                snuffFires(level);
            }

            return age >= DURATION;
        }

        /**
         * Pulls nearby entities toward a point just above the centre. Living entities close in lose
         * their air, stop burning, take drowning damage once out of air, and get nausea and weakness.
         */
        private void suck(ServerLevel level, double strength) {
            double reach = radius * 2.2;
            AABB column = AABB.ofSize(centre, 0, 0, 0).inflate(reach, reach * 0.6, reach);

            for (Entity entity : level.getEntities((Entity) null, column, e -> !e.isSpectator())) {
                // Flying players are not pulled.
                if (entity instanceof Player player && player.getAbilities().flying) continue;

                Vec3 toward = centre.add(0, 2, 0).subtract(entity.position());
                double distance = toward.length();
                // Pull is measured from a point two blocks above the centre. Entities nearer than
                // 1.5 blocks are left alone, and the box corners beyond reach are skipped, so the
                // pull stays spherical.
                if (distance < 1.5 || distance > reach) continue;

                // The 0.02 floor keeps a slight drift even at the edge or at strength 0. At
                // strength 1, halfway out, the pull is 0.15 + 0.02 = 0.17.
                double pull = 0.30 * strength * (1.0 - distance / reach) + 0.02;
                // Keeping 90% of the current velocity lets the pull build up over ticks instead of
                // replacing motion outright.
                Vec3 velocity = entity.getDeltaMovement().scale(0.9)
                    .add(toward.normalize().scale(pull))
                    .add(0, 0.03 * strength, 0);

                entity.setDeltaMovement(velocity);
                // Flags the new velocity to be sent to clients, which move players themselves.
                entity.syncVelocity = true;
                // Cleared every tick so being flung inward never adds up to fall damage.
                entity.fallDistance = 0;

                if (entity instanceof LivingEntity living && distance < radius * 1.2) {
                    // Close to the centre the air is drained and fires go out.
                    living.setAirSupply(Math.max(-19, living.getAirSupply() - 24));
                    living.clearFire();
                    // Drowning damage lands only every tenth tick of age, scaled from 2 up to 6 by
                    // strength.
                    if (age % 10 == 0 && living.getAirSupply() <= 0) {
                        Compat.hurt(living, level.damageSources().drown(), 2.0F + (float) (4.0 * strength));
                    }
                    // Refreshed once a second.
                    if (age % 20 == 1) {
                        living.addEffect(new MobEffectInstance(Compat.nausea(), 160, 0, false, false, true));
                        living.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1, false, false, true));
                    }
                }
            }
        }

        /**
         * Tears surface blocks loose and throws them inward as debris, up to {@link #DEBRIS_TOTAL}
         * blocks and only during the first part of the collapse.
         */
        private void tearLoose(ServerLevel level) {
            // Each pocket throws at most DEBRIS_TOTAL blocks, and none after age 64 (80% of
            // DURATION).
            if (debris >= DEBRIS_TOTAL || age > DURATION * 0.8) return;

            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // At most 20 tries per tick; failed tries still use up the count.
            int attempts = 20;
            while (attempts-- > 0 && debris < DEBRIS_TOTAL) {
                // A random point in the ring between the breach and 1.6 radii, taken at the surface.
                double bearing = level.getRandom().nextDouble() * Math.PI * 2.0;
                double range = breach + level.getRandom().nextDouble() * (radius * 1.6 - breach);

                int x = (int) Math.floor(centre.x + Math.cos(bearing) * range);
                int z = (int) Math.floor(centre.z + Math.sin(bearing) * range);

                // Unloaded chunks are skipped.
                LevelChunk chunk = FastBlocks.loadedChunk(level, x, z);
                if (chunk == null) continue;

                // x & 15 and z & 15 give chunk-local coordinates, negatives included.
                int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
                cursor.set(x, y, z);
                BlockState state = chunk.getBlockState(cursor);
                // Fluids and block entities are never torn loose.
                if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()) continue;
                // Blast-resistant and unbreakable blocks stay.
                if (state.getBlock().getExplosionResistance() > 3.5F) continue;
                // A negative destroy speed marks blocks that cannot be broken.
                if (state.getDestroySpeed(level, cursor) < 0) continue;

                FastBlocks.set(level, chunk, cursor, Blocks.AIR.defaultBlockState());

                Vec3 from = Vec3.atCenterOf(cursor);
                Vec3 toward = centre.add(0, 4, 0).subtract(from);
                double speed = 0.9 + level.getRandom().nextDouble() * 0.6;
                // Aimed at a point four blocks above the centre, with extra lift so the debris
                // arcs.
                Vec3 velocity = toward.normalize().scale(speed).add(0, 0.35, 0);

                level.addFreshEntity(DebrisEntity.launch(level, cursor.immutable(), state, velocity));
                debris++;
            }
        }

        /** Clears surface fire around the centre, working through the square a budgeted slice per tick. */
        private void snuffFires(ServerLevel level) {
            // Radius 10 gives a 31-block span, or 961 columns, which one 1500-column budget covers
            // in a single tick. Radius 40 gives 14641 columns, spread over ten ticks.
            int span = (int) (radius * 1.5) * 2 + 1;
            int squares = span * span;
            int budget = 1500;

            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // fireCursor is never reset, so each column is swept once per pocket. Fire lit behind
            // the sweep stays.
            while (fireCursor < squares && budget-- > 0) {
                int square = fireCursor++;
                int x = (int) Math.floor(centre.x) - span / 2 + (square % span);
                int z = (int) Math.floor(centre.z) - span / 2 + (square / span);

                LevelChunk chunk = FastBlocks.loadedChunk(level, x, z);
                if (chunk == null) continue;

                int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
                // Fire does not block motion, so it sits at or just above the heightmap height;
                // both layers are checked.
                for (int dy = 0; dy <= 1; dy++) {
                    cursor.set(x, y + dy, z);
                    if (chunk.getBlockState(cursor).is(Blocks.FIRE)) {
                        FastBlocks.set(level, chunk, cursor, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
    }
}
