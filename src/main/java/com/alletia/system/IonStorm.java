/*
 * Runs a lightning storm for each detonation, kept in a static per-dimension list of storms. start
 * queues a storm, and tick, called once per level tick, advances each one and drops it when done.
 * After its delay, a storm runs for DURATION ticks: it sends sparks every 10 ticks and tries a
 * bolt every INTERVAL ticks, at most 40 strikes, landing further out as it ages. forget drops the
 * storms without touching bolts already spawned.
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
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The storm after the blast.
 *
 * Lightning falls around where the blast was: two hundred ticks, a strike every fifth, reaching further out as it goes,
 * with sparks in the air above.
 */
public final class IonStorm {

    private static final Map<ResourceKey<Level>, List<Storm>> ACTIVE = new HashMap<>();

    public static final int DURATION = 200;

    /** Ticks between strikes. */
    private static final int INTERVAL = 5;

    private IonStorm() {}

    /**
     * The storm starts 10 ticks after the given delay. A delay of 0 means the first active tick is
     * the eleventh call.
     */
    public static void start(ServerLevel level, Vec3 center, int radius, int delay) {
        ACTIVE.computeIfAbsent(level.dimension(), k -> new ArrayList<>())
            .add(new Storm(center, radius, delay + 10));
    }

    public static void tick(ServerLevel level) {
        List<Storm> storms = ACTIVE.get(level.dimension());
        if (storms == null || storms.isEmpty()) return;
        for (Iterator<Storm> it = storms.iterator(); it.hasNext(); ) {
            if (it.next().tick(level)) it.remove();
        }
    }

    /**
     * Also true while a storm is still in its delay.
     */
    public static boolean active(ServerLevel level) {
        List<Storm> storms = ACTIVE.get(level.dimension());
        return storms != null && !storms.isEmpty();
    }

    public static void forget(ServerLevel level) {
        ACTIVE.remove(level.dimension());
    }


    private static final class Storm {

        private final Vec3 center;
        private final int spread;
        private int delay;
        private int age;

        Storm(Vec3 center, int spread, int delay) {
            this.center = center;
            this.spread = spread;
            this.delay = delay;
        }

        boolean tick(ServerLevel level) {
            if (delay > 0) {
                delay--;
                return false;
            }

            age++;

            // Sixty sparks, 6 blocks above the centre, spread 0.7 of the radius sideways and 4
            // blocks up and down, at speed 0.4.
            if (age % 10 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    center.x, center.y + 6, center.z,
                    60, spread * 0.7, 4, spread * 0.7, 0.4);
            }

            if (age % INTERVAL == 0) strike(level);
            return age >= DURATION;
        }

        private void strike(ServerLevel level) {
            // Reach grows from 0.6 to 2.0 times spread. With spread 50, age 100 gives 50 × 1.3 =
            // 65.
            double reach = spread * (0.6 + 1.4 * age / DURATION);
            double a = level.getRandom().nextDouble() * Math.PI * 2.0;
            // The square root spreads strikes evenly over the disc's area instead of bunching them
            // near the centre.
            double r = Math.sqrt(level.getRandom().nextDouble()) * reach;
            double x = center.x + Math.cos(a) * r;
            double z = center.z + Math.sin(a) * r;

            BlockPos at = BlockPos.containing(x, center.y, z);
            // A strike that lands in an unloaded position is lost, not retried.
            if (!level.isLoaded(at)) return;
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, at);

            LightningBolt bolt = Compat.create(EntityTypes.LIGHTNING_BOLT, level);
            // If Compat.create returns null, this strike is skipped.
            if (bolt == null) return;
            Compat.moveTo(bolt, Vec3.atBottomCenterOf(top));
            level.addFreshEntity(bolt);
        }
    }
}
