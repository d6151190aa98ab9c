package com.alletia.system;

import com.alletia.Compat;
import com.alletia.NuclearConfig;
import com.alletia.item.ProtectiveArmorItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Shockwave: the blast front's damage and outward throw, plus the weaker gust that follows it.
 *
 * <p>The throw is a short velocity lease: the victim's velocity is overwritten every tick for up
 * to {@code RIDE_TICKS} ticks, then gravity takes over. Players are also sent the motion packet
 * explicitly on every carried tick.
 */
public final class Shockwave {
    private Shockwave() {
    }

    /** Longest a ride lasts, in ticks. */
    private static final int RIDE_TICKS = 30;
    /** Cap on the imposed per-axis velocity. */
    private static final double PACKET_LIMIT = 3.8;

    /**
     * Rides are kept per dimension, so each level's tick pushes only its own riders.
     */
    private static final Map<ResourceKey<Level>, List<Rider>> RIDERS = new HashMap<>();

    /**
     * One victim being carried by a blast wave. Direction and peak force are fixed at impact;
     * only the countdown ticks.
     */
    private static final class Rider {
        private final Entity entity;
        private final Vec3 direction;
        private final double strength;
        private int ticksLeft;

        Rider(Entity entity, Vec3 direction, double strength, int ticksLeft) {
            this.entity = entity;
            this.direction = direction;
            this.strength = strength;
            this.ticksLeft = ticksLeft;
        }

        /** Re-impose the force for one tick. Returns false when the ride is over. */
        boolean push() {
            // The check happens before the decrement, so a rider started with n ticks pushes
            // exactly n times.
            if (ticksLeft-- <= 0 || entity.isRemoved() || !entity.isAlive()) {
                return false;
            }
            // Force fades linearly to 35%. It is scaled by RIDE_TICKS, not by this ride's length.
            // A 30-tick ride starts near 0.98 and ends at 0.35, while a 10-tick ride starts near
            // 0.54.
            double factor = 0.35 + 0.65 * (ticksLeft / (double) RIDE_TICKS);
            Vec3 delta = direction.scale(Math.min(strength * factor, 24.0));
            // Each axis is clamped on its own, so a saturated axis tilts the direction.
            delta = new Vec3(Math.max(-PACKET_LIMIT, Math.min(delta.x, PACKET_LIMIT)),
                    Math.max(-PACKET_LIMIT, Math.min(delta.y, PACKET_LIMIT)),
                    Math.max(-PACKET_LIMIT, Math.min(delta.z, PACKET_LIMIT)));
            entity.setDeltaMovement(delta);
            // Marks the velocity for sending to tracking clients.
            entity.syncVelocity = true;
            // Clearing this every tick means only the fall after the ride ends can do damage.
            entity.fallDistance = 0.0;
            if (entity instanceof ServerPlayer player) {
                player.connection.send(new ClientboundSetEntityMotionPacket(player));
                // Resetting the reference position keeps the server's movement check from treating
                // the launch as moving too quickly.
                player.connection.resetPosition();
            }
            return true;
        }
    }

    /**
     * The front reached {@code entity}: hurt by range falloff, ignited near the core and, unless
     * {@code cooked}, flung outward.
     */
    public static void strike(ServerLevel level, Entity entity, Vec3 origin, int yield, double depth,
            DamageSource source, boolean cooked) {
        // Falloff is quadratic: depth 0.5 keeps a quarter.
        double falloff = (1.0 - depth) * (1.0 - depth);
        float mitigation = entity instanceof LivingEntity lv ? ProtectiveArmorItem.blastReduction(lv) : 0.0F;
        // Every strike deals at least 4 before mitigation. At yield 20 and depth 0.5 the damage is
        // (180 + 30) * 0.25 + 4 = 56.5.
        float damage = (float) ((cooked ? 60.0 : 180.0 + yield * 1.5) * falloff) + 4.0F;
        Compat.hurt(entity, source, damage * (1.0F - mitigation));
        if (depth < 0.5 && !cooked) {
            Compat.ignite(entity, (int) (20.0 * (1.0 - depth)));
        }
        // Cooked entities are hurt but never thrown.
        if (!NuclearConfig.flag(NuclearConfig.SHOCKWAVE_LAUNCH) || cooked) {
            return;
        }
        Vec3 away = entity.position().subtract(origin);
        // An entity sitting on the origin is thrown straight up.
        if (away.lengthSqr() < 1.0E-4) {
            away = new Vec3(0.0, 1.0, 0.0);
        }
        // The 0.85 lift raises a horizontal push about 40 degrees.
        Vec3 dir = away.normalize().add(0.0, 0.85, 0.0).normalize();
        // Full mitigation cuts the throw by only 35%. At depth 0.5 and yield 20 the force is 0.5 *
        // 3.9 = 1.95.
        double force = (1.0 - depth) * (1.5 + yield * 0.12) * (1.0 - mitigation * 0.35);
        if (force < 0.15) {
            return;
        }
        ride(level, entity, dir, force);
    }

    /**
     * The weaker gust behind the front: light damage and a lower, flatter throw away from the
     * origin, both fading with {@code depth}.
     */
    public static void gust(ServerLevel level, Entity entity, Vec3 origin, int yield, double depth) {
        // Damage is 10 * depth squared, so depth 0.5 gives 2.5. Below about depth 0.32 it drops
        // under 1 and is skipped.
        if (depth <= 0.0) {
            return;
        }
        float mitigation = entity instanceof LivingEntity lv ? ProtectiveArmorItem.blastReduction(lv) : 0.0F;
        float damage = (float) (10.0 * depth * depth);
        if (damage >= 1.0F) {
            // The explosion source here carries no causing entity.
            Compat.hurt(entity, level.damageSources().explosion(null, null), damage * (1.0F - mitigation));
        }
        if (!NuclearConfig.flag(NuclearConfig.SHOCKWAVE_LAUNCH)) {
            return;
        }
        Vec3 toward = entity.position().subtract(origin);
        // Unlike strike, an entity on the origin is not thrown at all.
        if (toward.lengthSqr() < 1.0E-4) {
            return;
        }
        // The 0.45 lift gives about 24 degrees, a flatter throw than the front.
        Vec3 dir = toward.normalize().add(0.0, 0.45, 0.0).normalize();
        // At depth 0.5 and yield 20 the force is 0.5 * 1.6 = 0.8.
        double force = depth * (0.9 + yield * 0.035) * (1.0 - mitigation * 0.35);
        if (force >= 0.15) {
            ride(level, entity, dir, force);
        }
    }

    /** Start carrying {@code entity}; stronger pushes last longer, up to {@code RIDE_TICKS}. */
    public static void ride(ServerLevel level, Entity entity, Vec3 direction, double strength) {
        // A strength of 1.95 gives 13 ticks. From strength 6 upward the ride lasts the full 30.
        int ticks = (int) Math.min(RIDE_TICKS, 6 + strength * 4.0);
        Rider rider = new Rider(entity, direction, strength, ticks);
        RIDERS.computeIfAbsent(level.dimension(), k -> new ArrayList<>()).add(rider);
        rider.push(); // first impulse immediately; tick() re-imposes it from the next tick
    }

    public static void tick(ServerLevel level) {
        List<Rider> riders = RIDERS.get(level.dimension());
        if (riders == null || riders.isEmpty()) {
            return;
        }
        for (Iterator<Rider> it = riders.iterator(); it.hasNext(); ) {
            // Rides of removed or dead entities also end here.
            if (!it.next().push()) {
                it.remove();
            }
        }
    }

    /** Drop a dimension's rides. */
    public static void forget(ServerLevel level) {
        RIDERS.remove(level.dimension());
    }

    public static boolean active(ServerLevel level) {
        List<Rider> riders = RIDERS.get(level.dimension());
        return riders != null && !riders.isEmpty();
    }
}
