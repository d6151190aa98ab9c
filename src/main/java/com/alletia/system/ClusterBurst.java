package com.alletia.system;

import com.alletia.entity.ShellEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Instead of one blast, scatters a ring of {@link ShellEntity} bomblets around the burst point.
 */
public final class ClusterBurst {
    private ClusterBurst() {
    }

    /**
     * Releases the bomblet ring for a burst at {@code center}. {@code radius} is the nominal burst radius, so the
     * ring scales with it. Returns how many were flung.
     */
    public static int scatter(ServerLevel level, Vec3 center, int radius, @Nullable Entity source) {
        // The bomblet count is 8 + radius / 5, clamped to 8..24. Radius 50 flings 18, and from
        // radius 80 upward it is always 24.
        int count = Mth.clamp(8 + radius / 5, 8, 24);
        // Each bomblet's own blast radius scales with the burst.
        int bomblet = Math.max(4, (int) Math.round(radius * 0.32));
        Vec3 release = center.add(0.0, 8.0 + radius * 0.15, 0.0);      // release above the target

        for (int i = 0; i < count; i++) {
            // Evenly-spaced ring with a little jitter so the footprint is not a perfect circle.
            double angle = (i + level.getRandom().nextDouble() * 0.6) * (Math.PI * 2.0 / count);
            // Every third shell falls short, the rest fly wide, so both the inner field and the outer ring are
            // covered. Distances vary so the carpet is ragged, not uniform.
            double distance = (i % 3 == 0 ? 0.90 : 1.90) * radius * (0.85 + level.getRandom().nextDouble() * 0.30);
            double rise = 0.55 + level.getRandom().nextDouble() * 0.25;

            // Approximate flight time: up and back down under 0.05 gravity, plus a few ticks; the horizontal
            // distance is spread evenly over it.
            double fly = 2.0 * rise / 0.05 + 6.0;
            double horizontal = distance / fly;
            Vec3 velocity = new Vec3(Math.cos(angle) * horizontal, rise, Math.sin(angle) * horizontal);

            level.addFreshEntity(ShellEntity.bomblet(level, release, velocity, source, bomblet));
        }
        return count;
    }
}
