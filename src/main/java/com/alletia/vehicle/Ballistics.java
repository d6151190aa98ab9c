package com.alletia.vehicle;

import net.minecraft.world.phys.Vec3;

/**
 * Shared ballistics for the gun platforms.
 *
 * Two solve modes: direct fire takes the low solution, indirect fire lobs over cover and so needs the steep, slower
 * solution. One solver serves both.
 */
public final class Ballistics {

    /** Projectile gravity, in blocks per tick squared. */
    public static final double GRAVITY = 0.05;

    private Ballistics() {
    }

    /** A firing solution: world yaw and elevation in degrees, the time of flight in ticks, and the range. */
    public record Solution(float yaw, float elevation, int flightTicks, double distance) {
    }

    /**
     * Pitch that lands a shell of the given speed {@code distance} ahead with {@code height} relative to the muzzle,
     * or NaN when it is outside the envelope. Solves for u = tan(t):
     * u = (v^2 +/- sqrt(v^4 - g(g d^2 + 2 h v^2))) / (g d).
     *
     * @param high take the lofted solution (indirect fire) rather than the low one
     */
    public static double elevation(double speed, double distance, double height, boolean high) {
        double v2 = speed * speed;
        double g = GRAVITY;
        // For a target straight above or below, the gun shoots vertically. This also avoids
        // dividing by g * distance at zero.
        if (distance < 1.0e-3) {
            return height >= 0 ? 90.0 : -90.0;
        }
        // A negative discriminant means the speed cannot carry the shell that far and that high.
        double disc = v2 * v2 - g * (g * distance * distance + 2.0 * height * v2);
        if (disc < 0) {
            return Double.NaN;
        }
        double root = Math.sqrt(disc);
        // The plus root gives the steeper, lofted arc and the minus root the flatter one. Both are
        // equal at the edge of the envelope.
        double tan = (v2 + (high ? root : -root)) / (g * distance);
        return Math.toDegrees(Math.atan(tan));
    }

    /** Longest range at 45 degrees, in blocks. */
    public static double maxRange(double speed) {
        // At a speed of 6, this gives 36 / 0.05 = 720 blocks on level ground.
        return speed * speed / GRAVITY;
    }

    /**
     * Solve for a target point in world coordinates.
     *
     * @param preferHigh   true for the lofted solution, false for direct fire
     * @param minElevation lowest elevation the platform can reach (negative depresses)
     * @param maxElevation highest elevation the platform can reach
     * @return the first solution inside the envelope, or null if the target is unreachable from here
     */
    public static Solution solve(Vec3 muzzle, Vec3 target, double speed, float minElevation, float maxElevation,
                                 boolean preferHigh) {
        double dx = target.x - muzzle.x;
        double dz = target.z - muzzle.z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double height = target.y - muzzle.y;

        // Minecraft yaw convention: 0 faces +z and 90 faces -x. velocity() uses the same
        // convention, so the two agree.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

        // Try both solutions in the preferred order and take whichever the platform can actually reach.
        double low = elevation(speed, distance, height, false);
        double high = elevation(speed, distance, height, true);
        double chosen = Double.NaN;
        double first = preferHigh ? high : low;
        double second = preferHigh ? low : high;
        // Both envelope bounds are inclusive. The second solution is tried only when the preferred
        // one is out of reach.
        if (Double.isFinite(first) && first >= minElevation && first <= maxElevation) {
            chosen = first;
        } else if (Double.isFinite(second) && second >= minElevation && second <= maxElevation) {
            chosen = second;
        }
        if (Double.isNaN(chosen)) {
            return null;
        }

        double horizontal = speed * Math.cos(Math.toRadians(chosen));
        // The result is rounded up so it never undercounts. For example, 300 blocks at 0 degrees
        // and speed 6 takes 50 ticks. A vertical shot reports 0.
        int ticks = horizontal < 1.0e-4 ? 0 : (int) Math.ceil(distance / horizontal);
        return new Solution(yaw, (float) chosen, ticks, distance);
    }

    /** Initial velocity vector (blocks per tick) for a given pitch and yaw. */
    public static Vec3 velocity(float yaw, float elevation, double speed) {
        double pitch = Math.toRadians(elevation);
        double heading = Math.toRadians(yaw);
        double horizontal = Math.cos(pitch) * speed;
        return new Vec3(-Math.sin(heading) * horizontal, Math.sin(pitch) * speed, Math.cos(heading) * horizontal);
    }

    /** Where a shell launched along {@code velocity} from {@code muzzle} will be after {@code ticks}. */
    public static Vec3 positionAfter(Vec3 muzzle, Vec3 velocity, int ticks) {
        // Constant gravity with no drag: s = v t - ½ g t². This matches the model elevation()
        // solves.
        return muzzle.add(velocity.scale(ticks)).add(0.0, -0.5 * GRAVITY * ticks * ticks, 0.0);
    }
}
