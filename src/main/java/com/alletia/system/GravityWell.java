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

/*
 * Black Hole — a core raised above the impact point that pulls every entity in
 * reach toward it with a slight swirl. At the collapse tick it flashes with an
 * EXPLOSION_EMITTER cloud and a dragon growl, after which the pull reverses and
 * flings entities outward until the well expires.
 * Spectators and creative players are never moved; moved entities have their
 * fall distance reset.
 */
public final class GravityWell {

    private static final Map<ResourceKey<Level>, List<Well>> ACTIVE = new HashMap<>();

    public static final int DURATION = 160;
    private static final int COLLAPSE_AT = 140;

    private GravityWell() {}

    // -- API --------------------------------------------------------------

    public static void start(ServerLevel level, Vec3 center, int radius, int delay) {
        List<Well> list = ACTIVE.computeIfAbsent(level.dimension(), d -> new ArrayList<>());
        // The core sits max(4, radius / 4) above the impact: radius 8 gives 4 blocks, radius 40
        // gives 10. Ten ticks are added to the delay.
        list.add(new Well(center.add(0, Math.max(4.0D, radius * 0.25), 0), radius, delay + 10));
    }

    public static void tick(ServerLevel level) {
        List<Well> list = ACTIVE.get(level.dimension());
        if (list == null || list.isEmpty()) return;
        Iterator<Well> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().tick(level)) it.remove();
        }
    }

    /**
     * True while any well is queued or running in this dimension, including ones still in their
     * delay.
     */
    public static boolean active(ServerLevel level) {
        List<Well> list = ACTIVE.get(level.dimension());
        return list != null && !list.isEmpty();
    }

    public static void forget(ServerLevel level) {
        ACTIVE.remove(level.dimension());
    }

    // -- well -------------------------------------------------------------

    private static final class Well {

        private final Vec3 core;
        private final int radius;
        private int delay;
        private int age;

        Well(Vec3 core, int radius, int delay) {
            this.core = core;
            this.radius = radius;
            this.delay = delay;
        }

        boolean tick(ServerLevel level) {
            if (delay > 0) {
                delay--;
                return false;
            }
            age++;
            double pull = radius * 3.0;

            // the singularity itself: purple rings collapsing inward + ink dust
            if (age % 4 == 0) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, core.x, core.y, core.z, 80, radius * 0.6, radius * 0.3, radius * 0.6, 0.6D);
                level.sendParticles(ParticleTypes.SQUID_INK, core.x, core.y, core.z, 12, 1.2, 1.2, 1.2, 0.02D);
            }

            if (age % 2 == 0) {
                // Cube pre-filter. The distance check below trims it to a sphere of radius pull.
                AABB box = new AABB(core, core).inflate(pull);
                for (Entity entity : level.<Entity>getEntitiesOfClass(Entity.class, box)) {
                    if (entity.isSpectator()) continue;
                    if (entity instanceof Player player && player.isCreative()) continue;

                    Vec3 toCore = core.subtract(entity.position());
                    // Clamping to 1 keeps 1.6 / distance bounded for entities at the core.
                    double distance = Math.max(1.0D, toCore.length());
                    if (distance > pull) continue;

                    // inward pull before the collapse, a stronger outward push after it
                    double strength = Math.min(0.9D, 0.12D + 1.6D / distance) * (age < COLLAPSE_AT ? 1.0D : -2.0D);
                    Vec3 dir = toCore.normalize();
                    // a little tangential swirl so the pocket orbits before it falls in
                    Vec3 swirl = new Vec3(-dir.z, 0.0D, dir.x).scale(0.25D);
                    // Existing motion is cut to 60% on every applied tick (every other tick), so
                    // velocity does not pile up without bound.
                    entity.setDeltaMovement(entity.getDeltaMovement().scale(0.6D).add(dir.scale(strength)).add(swirl));
                    entity.syncVelocity = true;
                    // Reset on every applied tick while in reach. It builds up again once the
                    // entity leaves or the well ends.
                    entity.fallDistance = 0.0D;
                }
            }

            // Equality fires the flash exactly once. The outward push then applies on even ages
            // 140 to 160.
            if (age == COLLAPSE_AT) {
                // the collapse flash
                level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, core.x, core.y, core.z, 3, 1.0, 1.0, 1.0, 0.0D);
                level.playSound(null, core.x, core.y, core.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.BLOCKS, 8.0F, 0.5F);
            }

            return age >= DURATION;
        }
    }
}
