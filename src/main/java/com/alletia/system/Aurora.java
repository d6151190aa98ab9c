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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Environment effect: <b>the Aurora</b>.
 *
 * <p>After a start delay the aurora appears and shines for a fixed duration. While it shines
 * a curtain of light hangs over the region; hostile mobs in range are made to glow, while
 * every other entity in range receives night vision.
 */
public final class Aurora {
    /**
     * Kept apart from AcidRain's map, so each effect's clouds tick and clear independently.
     */
    private static final Map<ResourceKey<Level>, List<Cloud>> ACTIVE = new HashMap<>();
    /** Ticks the aurora shines for (20 s), measured once its delay has run out. */
    public static final int DURATION = 400;

    private Aurora() {}

    /** Spawns an aurora over the given position, appearing after {@code delay} + 20 ticks. */
    public static void start(ServerLevel level, Vec3 center, int radius, int delay) {
        // The extra 20 ticks mean a delay of 0 still waits a second before the aurora appears.
        ACTIVE.computeIfAbsent(level.dimension(), d -> new ArrayList<>())
                .add(new Cloud(center, radius, delay + 20));
    }

    /** Advances every aurora in this dimension and removes the finished ones. */
    public static void tick(ServerLevel level) {
        List<Cloud> clouds = ACTIVE.get(level.dimension());
        // An emptied list stays in the map until forget(), so the empty check matters as much as
        // the null check.
        if (clouds == null || clouds.isEmpty()) return;
        // Removal goes through the iterator to avoid ConcurrentModificationException.
        Iterator<Cloud> it = clouds.iterator();
        while (it.hasNext()) if (it.next().tick(level)) it.remove();
    }

    /** Drops a dimension's auroras. */
    public static void forget(ServerLevel level) {
        ACTIVE.remove(level.dimension());
    }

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
            if (delay > 0) {
                delay--;
                return false;
            }
            age++;
            level.getRandom();
            double reach = radius * 3.0;

            // age starts at 1, so particles appear from the second shining tick, then every other
            // tick.
            if (age % 2 == 0) {
                // upper sky: the curtain of light
                level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 18.0, center.z,
                        60, reach * 0.6, 3.0, reach * 0.6, 0.01);
                level.sendParticles(ParticleTypes.GLOW, center.x, center.y + 14.0, center.z,
                        40, reach * 0.5, 4.0, reach * 0.5, 0.0);
            }
            if (age % 20 == 0) {
                level.playSound(null, center.x, center.y, center.z,
                        SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.WEATHER, 4.0F, 1.4F);
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(center, center).inflate(reach, 64.0, reach))) {
                    if (target.isSpectator()) continue;
                    // This 3D distance trims the square 64-high box to a sphere of radius reach.
                    if (target.position().distanceTo(center) >= reach) continue;
                    // Creative players are not excluded here, so they receive night vision like
                    // any other non-hostile entity.
                    if (target instanceof Enemy) {
                        // hostile mobs get glowing outlines
                        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 600, 0));
                    } else {
                        // Ambient with hidden particles. At 600 ticks, refreshed every 20, it
                        // outlasts the aurora by up to 30 s.
                        target.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 600, 0,
                                true, false));
                    }
                }
            }
            // True on the tick age reaches 400, so the aurora shines for exactly DURATION ticks.
            return age >= DURATION;
        }

        private static BlockPos surface(ServerLevel level, int x, int y, int z) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y + 24, z);
            if (!level.isLoaded(cursor)) return null;
            for (int i = 0; i < 48; i++) {
                cursor.move(0, -1, 0);
                if (!level.getBlockState(cursor).isAir()) {
                    return cursor.immutable();
                }
            }
            return null;
        }
    }
}
