/*
 * Runs lingering frost clouds kept in a list per dimension: `start` queues a cloud that idles for
 * the caller's delay plus 20 ticks, `tick` advances each cloud once per call and removes finished
 * ones, and `forget` discards a dimension's clouds. An active cloud sends snow and cloud particles
 * on even ticks. Every 20 ticks it plays a sound and freezes living entities in reach that are
 * open to the sky. On even ticks it samples random surface columns to freeze water or lay snow.
 * The static `HashMap` is the only shared state.
 */
package com.alletia.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/*
 * Hailstorm Cloud — a frost cloud that lingers for several seconds, freezes
 * water to ice, lays snow on sturdy ground, and every second freezes living
 * entities in reach that are under open sky (spectators and creative players
 * are skipped). Clouds are tracked per dimension.
 */
public final class Hailstorm {

    private static final Map<ResourceKey<Level>, List<Cloud>> ACTIVE = new HashMap<>();

    /**
     * Active ticks after the delay, roughly 12 seconds at 20 ticks per second.
     */
    public static final int DURATION = 240;

    private Hailstorm() {}

    // -- API --------------------------------------------------------------

    public static void start(ServerLevel level, Vec3 center, int radius, int delay) {
        List<Cloud> list = ACTIVE.computeIfAbsent(level.dimension(), d -> new ArrayList<>());
        list.add(new Cloud(center, radius, delay + 20));
    }

    public static void tick(ServerLevel level) {
        List<Cloud> list = ACTIVE.get(level.dimension());
        if (list == null || list.isEmpty()) return;
        Iterator<Cloud> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().tick(level)) it.remove();
        }
    }

    public static void forget(ServerLevel level) {
        ACTIVE.remove(level.dimension());
    }

    // -- cloud ------------------------------------------------------------

    private static final class Cloud {

        private final Vec3 center;
        private final int radius;
        private int delay;
        private int age;
        /**
         * Counts sampled columns where a surface was found, whether anything was placed or not.
         */
        private int placed;

        Cloud(Vec3 center, int radius, int delay) {
            this.center = center;
            this.radius = radius;
            this.delay = delay;
        }

        /**
         * Returns true once age reaches `DURATION`; calls during the delay only count it down and
         * never age the cloud.
         */
        boolean tick(ServerLevel level) {
            if (delay > 0) {
                delay--;
                return false;
            }
            age++;
            RandomSource rand = level.getRandom();
            // Radius 3 gives a 9-block reach for both freezing and snow placement.
            double coverage = radius * 3.0;

            // falling hail and snow + cloud layer overhead
            if (age % 2 == 0) {
                level.sendParticles(ParticleTypes.ITEM_SNOWBALL, center.x, center.y + 18, center.z, 90, coverage * 0.5, 2.0, coverage * 0.5, 0.0D);
                level.sendParticles(ParticleTypes.SNOWFLAKE, center.x, center.y + 16, center.z, 80, coverage * 0.5, 1.0, coverage * 0.5, 0.0D);
                level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 22, center.z, 20, coverage * 0.4, 1.0, coverage * 0.4, 0.0D);
            }
            if (age % 20 == 0) {
                level.playSound(null, center.x, center.y, center.z, SoundEvents.GLASS_BREAK, SoundSource.WEATHER, 4.0F, 0.5F);

                // The distance check below narrows this box to a sphere of radius coverage,
                // clipped to 64 blocks vertically.
                AABB box = new AABB(center, center).inflate(coverage, 64.0, coverage);
                for (LivingEntity living : level.<LivingEntity>getEntitiesOfClass(LivingEntity.class, box)) {
                    if (living.isSpectator()) continue;
                    if (living instanceof Player player && player.isCreative()) continue;
                    if (living.position().distanceTo(center) >= coverage) continue;
                    // Tests the block above the entity's feet, so anything with a roof overhead is
                    // left alone.
                    if (level.canSeeSky(living.blockPosition().above())) {
                        // Taking the max never lowers an existing freeze and puts the entity 60
                        // ticks past the threshold its own `getTicksRequiredToFreeze` reports.
                        living.setTicksFrozen(Math.max(living.getTicksFrozen(), living.getTicksRequiredToFreeze() + 60));
                    }
                }
            }

            // slow snow growth inside the cloud
            if (age % 2 == 0 && placed < radius * 20) {
                // The cap is checked once before four attempts, so placed may end up to 3 above
                // radius * 20.
                for (int i = 0; i < 4; i++) {
                    double angle = rand.nextDouble() * Math.PI * 2.0;
                    // The square root spreads samples evenly over the disc's area instead of
                    // bunching them at the centre.
                    double distance = Math.sqrt(rand.nextDouble()) * coverage;
                    BlockPos ground = surface(level,
                            (int) Math.floor(center.x + Math.cos(angle) * distance), (int) Math.floor(center.y),
                            (int) Math.floor(center.z + Math.sin(angle) * distance));
                    if (ground == null) continue;
                    BlockState top = level.getBlockState(ground);
                    // water freezes; a sturdy top with air above gets a snow layer
                    if (top.is(Blocks.WATER)) {
                        // This branch can run because the surface scan stops at water, which is
                        // not air.
                        level.setBlock(ground, Blocks.ICE.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                    } else if (top.isFaceSturdy(level, ground, Direction.UP) && level.getBlockState(ground.above()).isAir()) {
                        // The snow goes on the block above the surface; the surface block itself
                        // is kept.
                        level.setBlock(ground.above(), Blocks.SNOW.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                    }
                    placed++;
                }
            }

            return age >= DURATION;
        }

        /**
         * Tests from baseY + 23 down to baseY - 24 and returns the first non-air position as an
         * immutable copy. It returns null if the start is unloaded or nothing is found.
         */
        private static BlockPos surface(ServerLevel level, int x, int baseY, int z) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, baseY + 24, z);
            if (!level.isLoaded(pos)) return null;
            for (int i = 0; i < 48; i++) {
                pos.move(0, -1, 0);
                if (!level.getBlockState(pos).isAir()) return pos.immutable();
            }
            return null;
        }
    }
}
