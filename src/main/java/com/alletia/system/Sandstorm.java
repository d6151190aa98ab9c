/*
 * Runs sandstorms as per-dimension lists of clouds. start queues a cloud, the level tick advances
 * each cloud in that dimension and drops it once its tick reports completion, and forget discards
 * the list. Each cloud waits out its delay, then for DURATION ticks it emits dust, shoves exposed
 * living entities outward every 20 ticks, and buries the surrounding surface in sand until its
 * placement budget runs out.
 */
package com.alletia.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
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

/** Sandstorm: a ground wind that buries the surface in sand and batters exposed entities. */
public final class Sandstorm {
    private Sandstorm() {}

    private static final Map<ResourceKey<Level>, List<Cloud>> ACTIVE = new HashMap<>();
    public static final int DURATION = 240;

    public static void start(ServerLevel level, Vec3 center, int radius, int delay) {
        // The extra 20 ticks mean a cloud never acts before 20 ticks have passed, even with delay
        // 0, so its total lifetime is delay + 20 + DURATION ticks.
        ACTIVE.computeIfAbsent(level.dimension(), k -> new ArrayList<>())
                .add(new Cloud(center, radius, delay + 20));
    }

    public static void tick(ServerLevel level) {
        List<Cloud> list = ACTIVE.get(level.dimension());
        if (list == null || list.isEmpty()) return;
        Iterator<Cloud> it = list.iterator();
        while (it.hasNext()) if (it.next().tick(level)) it.remove();
    }

    public static void forget(ServerLevel level) { ACTIVE.remove(level.dimension()); }

    private static final class Cloud {
        private final Vec3 center;
        private final int radius;
        private int delay;
        private int age;
        private int placed;

        Cloud(Vec3 center, int radius, int delay) {
            this.center = center;
            this.radius = radius;
            this.delay = delay;
        }

        boolean tick(ServerLevel level) {
            if (delay > 0) { delay--; return false; }
            age++;
            RandomSource rng = level.getRandom();
            // Reach is three times the given radius, so radius 10 gives 30 blocks for both the
            // shove and the sand scatter.
            double r = radius * 3.0;
            if (age % 2 == 0) {
                level.sendParticles(new BlockParticleOption(
                        ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
                        center.x, center.y + 8, center.z, 160, r * 0.5, 6.0, r * 0.5, 0);
                level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 4, center.z,
                        30, r * 0.4, 3.0, r * 0.4, 0.05);
            }
            if (age % 20 == 0) {
                level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.SAND_BREAK, SoundSource.WEATHER, 4.0f, 0.4f);
                // The box reaches 64 blocks vertically, but the 3D distance test below still
                // limits hits to entities within r of the centre.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(center, center).inflate(r, 64, r))) {
                    if (e.isSpectator() || (e instanceof Player p && p.isCreative())) continue;
                    if (e.position().distanceTo(center) >= r) continue;
                    // Only entities with open sky above their head block are pushed, so any roof
                    // shelters them.
                    if (!level.canSeeSky(e.blockPosition().above())) continue;
                    Vec3 push = e.position().subtract(center);
                    // Horizontal distance is floored at 1, so the push is 0.9 along the outward
                    // direction plus 0.25 upward. Within one block of the centre it shrinks in
                    // proportion to the distance.
                    double s = Math.max(1.0, Math.sqrt(push.x * push.x + push.z * push.z));
                    e.setDeltaMovement(e.getDeltaMovement().add(
                            push.x / s * 0.9, 0.25, push.z / s * 0.9));
                    e.syncVelocity = true;
                }
            }
            // Bury the ground in sand at random points within the storm's reach.
            if (age % 2 == 0 && placed < radius * 20) {
                // The budget is radius × 20 attempts that found a surface. At 4 attempts every two
                // ticks, radius 10 spends its 200 in 100 ticks, well inside DURATION.
                for (int i = 0; i < 4; i++) {
                    double a = rng.nextDouble() * Math.PI * 2.0;
                    double t = Math.sqrt(rng.nextDouble()) * r;
                    int x = (int) Math.floor(center.x + Math.cos(a) * t);
                    int z = (int) Math.floor(center.z + Math.sin(a) * t);
                    BlockPos top = surface(level, x, (int) Math.floor(center.y), z);
                    if (top == null) continue;
                    BlockState below = level.getBlockState(top);
                    if (below.isFaceSturdy(level, top, Direction.UP)
                            && level.getBlockState(top.above()).isAir()) {
                        // A sturdy top face with air above gains a new block on top, sandstone one
                        // time in five and sand otherwise.
                        level.setBlock(top.above(), (rng.nextInt(5) == 0
                                ? Blocks.SANDSTONE : Blocks.SAND).defaultBlockState(), Block.UPDATE_ALL);
                    } else if (below.is(Blocks.GRASS_BLOCK) || below.is(Blocks.DIRT)) {
                        // Otherwise grass or dirt is itself turned to sand. Any other surface is
                        // left alone but still counts against the budget.
                        level.setBlock(top, Blocks.SAND.defaultBlockState(), Block.UPDATE_ALL);
                    }
                    placed++;
                }
            }
            return age >= DURATION;
        }

        /**
         * Scans down from y+23 to y-24 and returns the first non-air block, fluids included.
         * Returns null if the start column is unloaded or the scan finds nothing.
         */
        private static BlockPos surface(ServerLevel level, int x, int y, int z) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y + 24, z);
            if (!level.isLoaded(cursor)) return null;
            for (int i = 0; i < 48; i++) {
                cursor.move(0, -1, 0);
                if (!level.getBlockState(cursor).isAir()) return cursor.immutable();
            }
            return null;
        }
    }
}
