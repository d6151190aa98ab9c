/*
 * Spawns client-side particles and camera shake for a flying heavy rocket, chosen by its phase
 * number and by how long it has been in that phase. tick is the entry point: it picks the effects
 * for each phase and hands them to groundSmoke, nozzleFire and shake. Those helpers scale spread
 * and strength by the rocket type's height and radius. Particle counts go through FxBudget.count
 * before each loop, and smoke and flame are emitted through LauncherClientFx rather than added
 * directly.
 */
package com.alletia.client.rocket;

import com.alletia.client.fx.BlastEffects;
import com.alletia.client.fx.FxBudget;
import com.alletia.client.launcher.LauncherClientFx;
import com.alletia.client.particle.ExhaustSmokeParticle;
import com.alletia.client.particle.RocketFlameParticle;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.rocket.RocketType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side particle and camera-shake effects for {@link HeavyRocketEntity} flights.
 */
public final class RocketClientFx {

    private RocketClientFx() {
    }

    public static void tick(HeavyRocketEntity rocket) {
        Minecraft client = Minecraft.getInstance();
        // Nothing is spawned outside a client level, while the game is paused, or before both
        // shared particle providers have been set.
        if (!(rocket.level() instanceof ClientLevel level) || client.isPaused()
                || RocketFlameParticle.Provider.shared == null || ExhaustSmokeParticle.Provider.shared == null) {
            return;
        }
        RocketType type = rocket.type();
        RandomSource random = level.getRandom();
        Vec3 base = rocket.position();
        int age = rocket.phaseAge();
        switch (rocket.phase()) {
            case 1 -> {
                // Phase 1 rings the hull at the radius plus 0.15 with cloud particles placed at
                // 15% to 85% of its height, drifting outward and downward. Taller types ask for
                // more, so height 20 asks for 4 + 2 = 6.0.
                for (int i = 0; i < FxBudget.count(4.0F + type.height / 10.0F); i++) {
                    double angle = random.nextDouble() * Math.PI * 2D;
                    double y = type.height * (0.15D + random.nextDouble() * 0.7D);
                    double r = type.radius + 0.15D;
                    level.addParticle(ParticleTypes.CLOUD,
                            base.x + Math.cos(angle) * r, base.y + y, base.z + Math.sin(angle) * r,
                            Math.cos(angle) * 0.02D, -0.08D - random.nextDouble() * 0.06D, Math.sin(angle) * 0.02D);
                }
                // Ground smoke starts once age passes 140 and then fires every third tick; for
                // example, age 141 gives 200 - 141 = 59, which is below 60, and 141 % 3 == 0.
                if (200 - age < 60 && age % 3 == 0) {
                    groundSmoke(client, level, random, base, type, 2, 0.4F);
                }
            }
            case 2 -> {
                groundSmoke(client, level, random, base, type, 2, 1.0F);
                nozzleFire(client, level, random, base, type, 4);
                shake(client, base, type, 1.1F);
            }
            case 3 -> {
                if (age < 120) {
                    // Early in the rise, the ground below the rocket still smokes and shakes.
                    Vec3 ground = base.subtract(0D, HeavyRocketEntity.climbed(age), 0D);
                    if (age % 2 == 0) {
                        groundSmoke(client, level, random, ground, type, 1, 0.8F);
                    }
                    // Shake fades linearly over the first 120 ticks, so age 60 gives strength 0.5;
                    // at 120 and beyond this whole block is skipped.
                    shake(client, ground, type, 1.0F - age / 120.0F);
                }
                nozzleFire(client, level, random, base, type, 3);
                for (int i = 0; i < FxBudget.count(1D); i++) {
                    // Trailing smoke starts 2 to 8 blocks below the base, scattered around it by
                    // the type's radius.
                    LauncherClientFx.smoke(client, level,
                            base.add(gauss(random, type.radius), -2D - random.nextDouble() * 6D, gauss(random, type.radius)),
                            new Vec3(gauss(random, 0.03D), -0.05D, gauss(random, 0.03D)), 1.5F + type.radius);
                }
            }
            default -> {
            }
        }
    }

    private static void groundSmoke(Minecraft client, ClientLevel level, RandomSource random, Vec3 base,
            RocketType type, int count, float strength) {
        // The count grows with radius, so count 2 and radius 2 ask for 2 * (1 + 1) = 4. Each puff
        // starts on a ring of the rocket's radius and spreads outward at a speed scaled by
        // strength.
        for (int i = 0; i < FxBudget.count(count * (1D + type.radius * 0.5D)); i++) {
            double angle = random.nextDouble() * Math.PI * 2D;
            double speed = (0.25D + random.nextDouble() * 0.45D) * strength;
            LauncherClientFx.smoke(client, level,
                    base.add(Math.cos(angle) * type.radius, random.nextDouble() * 1.5D, Math.sin(angle) * type.radius),
                    new Vec3(Math.cos(angle) * speed, 0.02D + random.nextDouble() * 0.05D, Math.sin(angle) * speed),
                    1.2F + type.radius * 0.4F + random.nextFloat() * 1.2F);
        }
    }

    private static void nozzleFire(Minecraft client, ClientLevel level, RandomSource random, Vec3 base,
            RocketType type, int count) {
        for (int i = 0; i < FxBudget.count(count); i++) {
            // Flames jet downward from half a block under the base, clustered within 0.4 of the
            // radius.
            LauncherClientFx.flame(client, level,
                    base.add(gauss(random, type.radius * 0.4D), -0.5D, gauss(random, type.radius * 0.4D)),
                    new Vec3(gauss(random, 0.05D), -0.6D - random.nextDouble() * 0.4D, gauss(random, 0.05D)),
                    1.2F + type.radius * 0.6F);
        }
    }

    private static void shake(Minecraft client, Vec3 at, RocketType type, float strength) {
        if (client.player == null || strength <= 0F) {
            return;
        }
        // Shake reaches farther for taller types and falls off with the square of distance. Height
        // 20 gives a reach of 120, and a player 60 blocks away gets a falloff of 0.5, squared to
        // 0.25.
        double reach = 60D + type.height * 3D;
        double distance = client.player.position().distanceTo(at);
        if (distance < reach) {
            float falloff = (float) (1D - distance / reach);
            BlastEffects.shake(strength * (0.5F + type.radius * 0.3F) * falloff * falloff, 4);
        }
    }

    private static double gauss(RandomSource random, double spread) {
        return random.nextGaussian() * spread;
    }
}
