package com.alletia.vehicle;

import net.minecraft.util.Mth;

/**
 * Ground-vehicle driving. The step is shared, and everything that differs between
 * vehicles is a number in the hull's {@link Spec}.
 */
public final class Drivetrain {
    private Drivetrain() { }

    public static final double GRAVITY = 0.08;

    /**
     * What a hull is allowed to do.
     */
    public record Spec(
        double maxForward, double maxReverse, double accel, double brake,
        /** Degrees per tick, at full lock. */
        double turnRate,
        /** Tracks turn at any speed, easing off somewhat when fast; wheels need speed
         *  to turn. */
        boolean tracked,
        /** Below 1.0, steering on the ground bleeds speed; the lower, the more. */
        double stability
    ) {
        public Spec(double maxForward, double maxReverse, double accel, double brake,
                double turnRate, boolean tracked) {
            this(maxForward, maxReverse, accel, brake, turnRate, tracked, 1.0);
        }
    }

    /** Mutable drive state. */
    public static final class State {
        public double speed;
        public float yaw;
        public double verticalSpeed;
        public float steer;
    }

    public static void step(State state, Spec spec, float forward, float left, boolean onGround,
            boolean inWater) {
        // A negative input times a positive maxReverse gives a negative target. For example, -0.5
        // × 0.2 = -0.1.
        double target = forward > 0 ? spec.maxForward() * forward
            : forward < 0 ? spec.maxReverse() * forward
            : 0.0;
        if (inWater) {
            target *= 0.4;
        }

        if (forward == 0) {
            // Coasting loses 6% per tick on the ground and 1% otherwise. Below 0.004 it snaps to
            // zero.
            state.speed *= onGround ? 0.94 : 0.99;
            if (Math.abs(state.speed) < 0.004) {
                state.speed = 0;
            }
        } else if (Math.signum(target) != Math.signum(state.speed) && Math.abs(state.speed) > 0.01) {
            // Opposing input first slows you, and only then lets you go backwards: the
            // small thing that makes a hull feel heavy rather than digital.
            state.speed = approach(state.speed, 0, spec.brake());
        } else if (onGround || inWater) {
            // Acceleration needs ground or water. Airborne, the speed is held.
            state.speed = approach(state.speed, target, spec.accel());
        }

        // Steering eases toward the input.
        state.steer += (left - state.steer) * 0.25F;

        // Less stable hulls bleed speed while steering on the ground.
        if (onGround && spec.stability() < 1.0) {
            // With stability 0.5 the factor is 1/0.5 - 1 = 1, so full steer costs 0.8% of speed
            // per tick.
            state.speed *= 1.0 - Math.abs(state.steer) * 0.008 * (1.0 / spec.stability() - 1.0);
        }

        double yawRate;
        if (spec.tracked()) {
            // Tracks pivot: rate follows INPUT, not speed, easing off somewhat when fast.
            yawRate = state.steer * spec.turnRate()
                * (1.0 - 0.45 * Math.min(1.0, Math.abs(state.speed) / spec.maxForward()));
        } else {
            // Wheels reach full turn rate at 30% of maxForward. Reversing flips the sign, so
            // steering inverts.
            double grip = Mth.clamp(state.speed / (spec.maxForward() * 0.3), -1.0, 1.0);
            yawRate = state.steer * spec.turnRate() * grip;
        }
        // Left input lowers yaw. The result is wrapped into -180..180.
        state.yaw = Mth.wrapDegrees((float) (state.yaw - yawRate));

        // Rest on the ground; otherwise fall with drag, with the sink rate capped in water.
        if (onGround) {
            state.verticalSpeed = Math.max(0.0, state.verticalSpeed);
        } else {
            // Gravity first, then 2% drag. In water the sink rate is capped at 0.12.
            state.verticalSpeed = (state.verticalSpeed - GRAVITY) * 0.98;
            if (inWater) {
                state.verticalSpeed = Math.max(state.verticalSpeed, -0.12);
            }
        }
    }

    public static double velocityX(State state) {
        // Minecraft yaw: 0 faces +Z, 90 faces -X.
        return -Math.sin(Math.toRadians(state.yaw)) * state.speed;
    }

    public static double velocityZ(State state) {
        return Math.cos(Math.toRadians(state.yaw)) * state.speed;
    }

    private static double approach(double value, double target, double step) {
        if (value < target) {
            return Math.min(target, value + step);
        }
        return Math.max(target, value - step);
    }
}
