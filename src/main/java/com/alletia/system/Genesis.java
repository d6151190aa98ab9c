/*
 * Runs lingering nature clouds that are kept in a list per dimension. `start` queues a cloud,
 * `tick` advances every cloud of that level once and drops those that report they are finished,
 * and `forget` discards a dimension's clouds outright. Each cloud first idles through its delay.
 * Then, for `DURATION` active ticks, it emits particles, periodically heals living entities in
 * reach, and on even ticks samples random surface columns to turn bare ground into grass and plant
 * on it. All state lives in the static map, a plain `HashMap` with no locking that the three
 * static methods share.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/*
 * Genesis Cloud — a lingering nature cloud, tracked per dimension:
 *   - blocks: exposed dirt/coarse dirt/gravel/sand/stone -> grass, with saplings,
 *     flowers and ferns seeded onto grass with air above
 *   - entities: every second, living entities in reach are healed and have
 *     their fire put out; spectators and creative players are skipped
 */
public final class Genesis {

    /**
     * Lists are created on the first `start` in a dimension; `tick` empties them but leaves the
     * empty list in the map until `forget` removes the entry.
     */
    private static final Map<ResourceKey<Level>, List<Cloud>> ACTIVE = new HashMap<>();

    /**
     * Number of active ticks after the delay, about 12 seconds at the usual 20 ticks per second.
     */
    public static final int DURATION = 240;

    private Genesis() {}

    // -- API --------------------------------------------------------------

    public static void start(ServerLevel level, Vec3 center, int radius, int delay) {
        List<Cloud> list = ACTIVE.computeIfAbsent(level.dimension(), d -> new ArrayList<>());
        // The extra 20 means even a delay of 0 gives 20 idle calls before the first active tick.
        list.add(new Cloud(center, radius, delay + 20));
    }

    /**
     * Removal goes through the iterator so finished clouds can be dropped mid-loop without a
     * `ConcurrentModificationException`.
     */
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
         * Counts sampled columns where a surface was found, whether or not a block changed.
         */
        private int placed;

        Cloud(Vec3 center, int radius, int delay) {
            this.center = center;
            this.radius = radius;
            this.delay = delay;
        }

        /**
         * Returns true once finished, so the lifetime is delay + 20 idle calls plus `DURATION`
         * active ones; delay 5 gives 265 calls.
         */
        boolean tick(ServerLevel level) {
            if (delay > 0) {
                delay--;
                return false;
            }
            age++;
            RandomSource rand = level.getRandom();
            // Reach of both healing and growth: radius 4 gives 12 blocks, and particles spread
            // over half that. Radius 0 reaches nothing.
            double coverage = radius * 3.0;

            // cloud body — green sparkles low, end-rod motes above, soft chimes
            if (age % 2 == 0) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, center.x, center.y + 3, center.z, 120, coverage * 0.5, 2.0, coverage * 0.5, 0.0D);
                level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 10, center.z, 20, coverage * 0.4, 4.0, coverage * 0.4, 0.01D);
            }
            if (age % 20 == 0) {
                level.playSound(null, center.x, center.y, center.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.WEATHER, 4.0F, 0.6F);

                // The box is only a coarse query; the distance check below trims it to a sphere of
                // radius coverage, cut off 64 blocks above and below.
                AABB box = new AABB(center, center).inflate(coverage, 64.0, coverage);
                for (LivingEntity living : level.<LivingEntity>getEntitiesOfClass(LivingEntity.class, box)) {
                    if (living.isSpectator()) continue;
                    if (living instanceof Player player && player.isCreative()) continue;
                    if (living.position().distanceTo(center) >= coverage) continue;
                    // Runs every 20 active ticks, so 2 health per second.
                    living.heal(2.0F);
                    living.clearFire();
                }
            }

            // slow turf growth inside the cloud
            if (age % 2 == 0 && placed < radius * 20) {
                // The cap is checked only before the four attempts, so placed can pass radius * 20
                // by up to 3, e.g. 78 becomes 82.
                for (int i = 0; i < 4; i++) {
                    double angle = rand.nextDouble() * Math.PI * 2.0;
                    // The square root makes samples uniform over the disc's area; a plain uniform
                    // distance would crowd them near the centre.
                    double distance = Math.sqrt(rand.nextDouble()) * coverage;
                    BlockPos ground = surface(level,
                            (int) Math.floor(center.x + Math.cos(angle) * distance), (int) Math.floor(center.y),
                            (int) Math.floor(center.z + Math.sin(angle) * distance));
                    if (ground == null) continue;
                    BlockState top = level.getBlockState(ground);
                    // a bare earth block becomes turf first, then gets a plant on top
                    if (top.is(Blocks.DIRT) || top.is(Blocks.COARSE_DIRT) || top.is(Blocks.GRAVEL) || top.is(Blocks.SAND) || top.is(Blocks.STONE)) {
                        level.setBlock(ground, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                        // Updates the local copy so the plant check below sees the new grass
                        // without reading the level again.
                        top = Blocks.GRASS_BLOCK.defaultBlockState();
                    }
                    if (top.is(Blocks.GRASS_BLOCK) && level.getBlockState(ground.above()).isAir()) {
                        // Values 0 to 9 give 10% each for oak sapling, birch sapling, cornflower
                        // and oxeye daisy, and 20% each for poppy, dandelion and fern.
                        int pick = rand.nextInt(10);
                        Block flower = pick == 0 ? Blocks.OAK_SAPLING
                                : pick == 1 ? Blocks.BIRCH_SAPLING
                                : pick < 4 ? Blocks.POPPY
                                : pick < 6 ? Blocks.DANDELION
                                : pick < 7 ? Blocks.CORNFLOWER
                                : pick < 8 ? Blocks.OXEYE_DAISY
                                : Blocks.FERN;
                        level.setBlock(ground.above(), flower.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                    }
                    placed++;
                }
            }

            return age >= DURATION;
        }

        /**
         * Starts at baseY + 24 and steps down before each check, testing baseY + 23 down to baseY
         * - 24. It returns the first non-air block, which may be water or a plant that nothing
         * above changes. Loading is checked only at the start position.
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
