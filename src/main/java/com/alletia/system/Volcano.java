/*
 * Runs volcanic vents as per-dimension lists. start queues a vent, the level tick advances each
 * one and removes it when done, and forget clears the list. Each vent waits out its delay, then
 * for DURATION ticks spews lava, flame and smoke and sets fire to living entities within twice its
 * radius every ten ticks. It also turns random surface blocks within 0.9 of its radius into magma
 * or, near the centre, lava until its budget is spent. An explosion burst at active tick 180 marks
 * the eruption twenty ticks before the vent is removed.
 */
package com.alletia.system;

import com.alletia.Compat;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Volcano: a long-lived vent that ignites its surroundings and erupts over time. */
public final class Volcano {
    private Volcano() {}

    private static final Map<ResourceKey<Level>, List<Vent>> ACTIVE = new HashMap<>();
    public static final int DURATION = 200;

    public static void start(ServerLevel level, Vec3 center, int radius, int delay) {
        // Adding 20 to the delay means nothing happens for at least twenty ticks after start.
        ACTIVE.computeIfAbsent(level.dimension(), k -> new ArrayList<>())
                .add(new Vent(center, radius, delay + 20));
    }

    public static void tick(ServerLevel level) {
        List<Vent> list = ACTIVE.get(level.dimension());
        if (list == null || list.isEmpty()) return;
        Iterator<Vent> it = list.iterator();
        while (it.hasNext()) if (it.next().tick(level)) it.remove();
    }

    public static void forget(ServerLevel level) { ACTIVE.remove(level.dimension()); }

    private static final class Vent {
        private final Vec3 center;
        private final int radius;
        private int delay;
        private int age;
        private int placed;

        Vent(Vec3 center, int radius, int delay) {
            this.center = center;
            this.radius = radius;
            this.delay = delay;
        }

        boolean tick(ServerLevel level) {
            if (delay > 0) { delay--; return false; }
            age++;
            RandomSource rng = level.getRandom();
            if (age % 2 == 0) {
                level.sendParticles(ParticleTypes.LAVA, center.x, center.y + 1, center.z,
                        30, 1.5, 4.0, 1.5, 0.4);
                level.sendParticles(ParticleTypes.FLAME, center.x, center.y + 2, center.z,
                        40, 1.2, 6.0, 1.2, 0.25);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, center.x, center.y + 8, center.z,
                        20, 3.0, 4.0, 3.0, 0.05);
            }
            if (age % 10 == 0) {
                level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.LAVA_POP, SoundSource.BLOCKS, 6.0f, 0.5f);
                // Ignite living entities within reach of the vent.
                double r = radius * 2.0;
                // Reach is twice the radius, so radius 10 ignites within 20 blocks. The cubic box
                // is trimmed to a sphere by the distance test.
                for (Entity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(center, center).inflate(r))) {
                    if (e.isSpectator() || (e instanceof Player p && p.isCreative())) continue;
                    if (e.position().distanceTo(center) < r) Compat.ignite(e, 4.0f);
                }
            }
            // The budget is radius × 6 hits, made as three tries every third tick, so radius 10
            // spends its 60 in 60 ticks. Tries that find no surface don't count.
            if (age % 3 == 0 && placed < radius * 6) {
                for (int i = 0; i < 3; i++) {
                    double a = rng.nextDouble() * Math.PI * 2.0;
                    // The square root spreads points evenly over the disc of radius 0.9 × radius
                    // instead of bunching them at the centre.
                    double t = Math.sqrt(rng.nextDouble()) * radius * 0.9;
                    int x = (int) Math.floor(center.x + Math.cos(a) * t);
                    int z = (int) Math.floor(center.z + Math.sin(a) * t);
                    BlockPos top = surface(level, x, (int) Math.floor(center.y), z);
                    if (top == null) continue;
                    // The inner 35% of the radius gets lava one time in three and the rest always
                    // gets magma. For radius 10 the core is t < 3.5.
                    boolean core = t < radius * 0.35;
                    BlockState place = core && rng.nextInt(3) == 0
                            ? Blocks.LAVA.defaultBlockState() : Blocks.MAGMA_BLOCK.defaultBlockState();
                    // Replaces the surface block itself rather than placing a block on top of it.
                    level.setBlock(top, place, Block.UPDATE_ALL);
                    placed++;
                }
            }
            if (age == 180) {
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                        center.x, center.y + 2, center.z, 2, 1, 1, 1, 0);
            }
            return age >= DURATION;
        }

        /**
         * Scans from y+11 down to y-16 and returns the first block that is neither air nor has a
         * fluid state, so lava and water are passed through. Returns null if the start column is
         * unloaded or the scan finds nothing.
         */
        private static BlockPos surface(ServerLevel level, int x, int y, int z) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y + 12, z);
            if (!level.isLoaded(cursor)) return null;
            for (int i = 0; i < 28; i++) {
                cursor.move(0, -1, 0);
                BlockState state = level.getBlockState(cursor);
                if (!state.isAir() && state.getFluidState().isEmpty()) return cursor.immutable();
            }
            return null;
        }
    }
}
