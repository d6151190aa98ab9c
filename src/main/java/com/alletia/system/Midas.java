/*
 * Runs lingering gold clouds kept in a list per dimension: `start` queues a cloud that idles for
 * the caller's delay plus 20 ticks, `tick` advances each cloud once and drops finished ones, and
 * `forget` discards a dimension's clouds. An active cloud emits glints on even ticks and a sound
 * every 20 ticks. On even ticks it also samples four random surface columns, replacing matching
 * stone-like or earth blocks with a gold block. It never touches entities. The static `HashMap` is
 * the only shared state.
 */
package com.alletia.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/*
 * Midas Cloud — a golden mist that lingers for several seconds and turns
 * exposed stone, dirt and gravel surfaces inside its reach into raw gold
 * blocks, gold ore or gilded blackstone. Clouds are tracked per dimension.
 */
public final class Midas {

    private static final Map<ResourceKey<Level>, List<Cloud>> ACTIVE = new HashMap<>();

    /**
     * Active ticks after the delay, about 12 seconds at 20 ticks per second.
     */
    public static final int DURATION = 240;

    private Midas() {}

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
         * Counts sampling attempts, including those that found no surface; growth stops at radius
         * * 16.
         */
        private int placed;

        Cloud(Vec3 center, int radius, int delay) {
            this.center = center;
            this.radius = radius;
            this.delay = delay;
        }

        /**
         * Returns true once age reaches `DURATION`; calls during the delay only count it down.
         */
        boolean tick(ServerLevel level) {
            if (delay > 0) {
                delay--;
                return false;
            }
            age++;
            RandomSource rand = level.getRandom();
            // Radius 2 gives a 6-block sampling disc.
            double coverage = radius * 3.0;

            // cloud body — steady wax-on glints
            if (age % 2 == 0) {
                level.sendParticles(ParticleTypes.WAX_ON, center.x, center.y + 2, center.z, 80, coverage * 0.5, 1.5, coverage * 0.5, 0.05D);
            }
            if (age % 20 == 0) {
                level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.WEATHER, 4.0F, 0.8F);
            }

            // slow transmutation of the ground: stone, dirt and gravel turn to gold
            if (age % 2 == 0 && placed < radius * 16) {
                // Because every attempt counts and 16 * radius is a multiple of 4, the cap is hit
                // exactly: radius 4 gives 64 attempts, ending after the 16th sampling tick at age
                // 32.
                for (int i = 0; i < 4; i++) {
                    double angle = rand.nextDouble() * Math.PI * 2.0;
                    // The square root keeps samples uniform over the disc's area rather than
                    // crowded at the centre.
                    double distance = Math.sqrt(rand.nextDouble()) * coverage;
                    BlockPos ground = surface(level,
                            (int) Math.floor(center.x + Math.cos(angle) * distance), (int) Math.floor(center.y),
                            (int) Math.floor(center.z + Math.sin(angle) * distance));
                    // every attempt counts, even when no surface was found
                    placed++;
                    if (ground == null) continue;
                    BlockState top = level.getBlockState(ground);
                    // Grass, sand and the gold results don't match, so a column that was already
                    // converted is left as it is.
                    if (top.is(Blocks.STONE) || top.is(Blocks.DIRT) || top.is(Blocks.COARSE_DIRT) || top.is(Blocks.GRAVEL)
                            || top.is(Blocks.COBBLESTONE) || top.is(Blocks.DEEPSLATE) || top.is(Blocks.ANDESITE)
                            || top.is(Blocks.GRANITE) || top.is(Blocks.DIORITE)) {
                        // Values 0 to 19: 0 gives a raw gold block (5%), 1 to 7 gold ore (35%),
                        // and 8 to 19 gilded blackstone (60%).
                        int pick = rand.nextInt(20);
                        Block gold = pick == 0 ? Blocks.RAW_GOLD_BLOCK
                                : pick < 8 ? Blocks.GOLD_ORE
                                : Blocks.GILDED_BLACKSTONE;
                        // Replaces the surface block itself rather than placing anything on top.
                        level.setBlock(ground, gold.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                    }
                }
            }

            return age >= DURATION;
        }

        /**
         * Same downward scan as the other clouds, from baseY + 23 to baseY - 24, returning the
         * first non-air position. It returns null if the start is unloaded or nothing is found.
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
