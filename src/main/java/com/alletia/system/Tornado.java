/*
 * Runs tornadoes as per-dimension lists of funnels. start queues a funnel, the level tick advances
 * each one and removes it when done, active reports whether any remain, and forget clears the
 * list. Each funnel waits out its delay, then drifts on a randomly turning heading for DURATION
 * ticks. Meanwhile it draws a widening spiral of cloud particles and pulls nearby entities inward,
 * around and up, until the last 20 ticks throw everything outward.
 */
package com.alletia.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Tornado: a wandering vortex that flings entities skyward and then throws them outward. */
public final class Tornado {
    private Tornado() {}

    private static final Map<ResourceKey<Level>, List<Funnel>> ACTIVE = new HashMap<>();
    public static final int DURATION = 240;

    public static void start(ServerLevel level, Vec3 center, int radius, int delay) {
        ACTIVE.computeIfAbsent(level.dimension(), k -> new ArrayList<>())
                .add(new Funnel(center, radius, delay + 10));
    }

    public static void tick(ServerLevel level) {
        List<Funnel> list = ACTIVE.get(level.dimension());
        if (list == null || list.isEmpty()) return;
        Iterator<Funnel> it = list.iterator();
        while (it.hasNext()) if (it.next().tick(level)) it.remove();
    }

    public static boolean active(ServerLevel level) {
        List<Funnel> list = ACTIVE.get(level.dimension());
        return list != null && !list.isEmpty();
    }

    public static void forget(ServerLevel level) { ACTIVE.remove(level.dimension()); }

    private static final class Funnel {
        private Vec3 pos;
        private double heading;
        private final int radius;
        private int delay;
        private int age;

        Funnel(Vec3 pos, int radius, int delay) {
            this.pos = pos;
            this.heading = Math.random() * Math.PI * 2.0;
            this.radius = radius;
            this.delay = delay;
        }

        boolean tick(ServerLevel level) {
            if (delay > 0) { delay--; return false; }
            age++;
            // It wanders, like the real thing.
            heading += (level.getRandom().nextDouble() - 0.5) * 0.3;
            pos = pos.add(Math.cos(heading) * 0.12, 0.0, Math.sin(heading) * 0.12);

            // Reach has an 8-block floor: radius 5 gives 8, radius 20 gives 18.
            double r = Math.max(8.0, radius * 0.9);
            if (age % 2 == 0) {
                // Draws ten rings at heights 0, 3, ..., 27, with ring radius growing from 1.5 to
                // about 11. Each tick the rings rotate by 0.4 rad.
                for (int h = 0; h < 30; h += 3) {
                    double ring = 1.5 + h * 0.35;
                    double a = age * 0.4 + h;
                    level.sendParticles(ParticleTypes.CLOUD,
                            pos.x + Math.cos(a) * ring, pos.y + h, pos.z + Math.sin(a) * ring,
                            3, 0.4, 0.4, 0.4, 0.02);
                }
                level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y + 1, pos.z,
                        10, 2.5, 0.5, 2.5, 0.05);
            }
            if (age % 20 == 0) {
                level.playSound(null, pos.x, pos.y, pos.z,
                        SoundEvents.ELYTRA_FLYING, SoundSource.WEATHER, 6.0f, 0.4f);
            }

            // Every entity type is caught, not only living ones, and the box spans 32 blocks up
            // and down.
            for (Entity e : level.getEntitiesOfClass(Entity.class,
                    new AABB(pos, pos).inflate(r, 32, r))) {
                if (e.isSpectator() || (e instanceof Player p && p.isCreative())) continue;
                Vec3 toward = new Vec3(pos.x - e.getX(), 0.0, pos.z - e.getZ());
                double d = Math.max(1.0, toward.length());
                if (d > r) continue;
                Vec3 in = toward.normalize();
                Vec3 spin = new Vec3(-in.z, 0.0, in.x).scale(0.5);   // the vortex rotation
                // An entity less than 24 blocks above the base gets a lift of 0.12 + 0.6/d, which
                // is 0.72 at d=1 and 0.18 at d=10. Higher up, a small downward pull caps the
                // climb.
                double lift = e.getY() - pos.y < 24 ? 0.12 + 0.6 / d : -0.02;
                // Lift harder close in; in the final ticks everything is thrown outward.
                Vec3 v = age < DURATION - 20
                        ? in.scale(0.08).add(spin).add(0, lift, 0)
                        : in.scale(-0.9).add(0, 0.3, 0);
                // Old velocity keeps 70% each tick before v is added, so under a constant v and
                // ignoring other physics the speed settles near v / 0.3.
                e.setDeltaMovement(e.getDeltaMovement().scale(0.7).add(v));
                e.syncVelocity = true;
                // Fall distance is cleared on every tick the entity is in reach, so fall damage
                // counts only from where it leaves the funnel.
                e.fallDistance = 0;
            }
            return age >= DURATION;
        }
    }
}
