package com.alletia.vehicle;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Vector+Quaternion flight model.
 *
 * <p>Pure math over a {@link State} with {@link Vector3f}/{@link Quaternionf}. All rotation
 * is quaternion-based; the craft's facing is its {@code +Z} axis transformed by its
 * orientation.</p>
 *
 * <p>Coordinates: world +Y up, +Z south, facing yaw measured Minecraft-style (0 = south,
 * 90 = west).</p>
 */
public final class Airframe {
    private Airframe() {}

    // --- Tunable constants ---
    /** Engine thrust acceleration per tick at full throttle (blocks/tick^2). */
    private static final double THRUST = 0.0075D;
    /** Fraction of full thrust produced when the throttle is idle. */
    private static final double IDLE_THRUST = 0.05D;
    /** Gravity (blocks/tick^2). */
    private static final double GRAVITY = 0.045D;
    /** Throttle change per tick on input. */
    private static final double THROTTLE_RATE = 0.012D;
    /** Steepest pitch (radians) the airframe can hold while physically on the ground. */
    private static final double MAX_GROUND_PITCH = Math.toRadians(11.0D);
    /** On-ground rolling resistance: how fast ground slide scrubs off via friction. */
    private static final double ROLLING_RESISTANCE = 0.0008D;

    /** Reference cruise top speed in blocks/tick. */
    public static final double MAX_SPEED = 1.9D;

    /** Below this airspeed (× takeoff scale) an airborne machine loses lift and stalls. */
    public static final double STALL_SPEED = 0.55D;
    /** At or above this airspeed (× takeoff scale) a grounded machine with the throttle well open
     * rotates — pitches its nose up off the ground even without the pilot back-stick (the take-off
     * rotation). Well above {@link #STALL_SPEED}. */
    public static final double ROTATE_SPEED = 0.85D;

    /** Kinematic + orientation state. */
    public static final class State {
        public Vec3 velocity = Vec3.ZERO;
        public final Quaternionf orientation = new Quaternionf();
        /** 0..1 engine output. */
        public float throttle;
        /** Angular rates (deg/tick). */
        public double pitchRate;
        public double rollRate;
        public double yawRate;
        public boolean onGround;
        /** Gear state: down adds form drag. */
        public boolean gearDown = true;
        /** Cargo bay doors: open adds drag on top of the gear. */
        public boolean bayOpen;
        /** True while the airframe is stalled (airborne below stall speed) — nose has dropped. */
        public boolean stalled;
        /** Airspeed this tick (blocks/tick), for HUD/driver feedback. */
        public double airspeed;

        /** Resultant speed magnitude in blocks/tick. */
        public double speed() {
            return velocity.length();
        }
    }

    /** Driver intent, sanitized on ingress; magnitudes in {@code [-1, 1]}. */
    public record Input(float pitch, float roll, float yaw, boolean throttleUp, boolean throttleDown) {
        public static final Input NONE = new Input(0, 0, 0, false, false);

        public Input sanitized() {
            return new Input(clamp(pitch), clamp(roll), clamp(yaw), throttleUp, throttleDown);
        }

        private static float clamp(float v) {
            return Float.isFinite(v) ? Mth.clamp(v, -1.0F, 1.0F) : 0.0F;
        }

        /** Pack the three axes into one int (3 × signed byte, 24 bits). Range [-1,1] quantized
         * to ±127. */
        public int packed() {
            // Each axis is masked to 8 bits before shifting, because a negative value sign-extends
            // and would otherwise overwrite the fields above it. It is clamped again here so
            // unsanitized input still fits a byte. For example, -1.0 becomes -127, stored as 0x81.
            return ((Math.round(clamp(pitch) * 127.0F) & 0xFF) << 16)
                    | ((Math.round(clamp(roll) * 127.0F) & 0xFF) << 8)
                    | (Math.round(clamp(yaw) * 127.0F) & 0xFF);
        }

        /**
         * The byte cast restores the sign (0x81 becomes -127, then -1.0F), and bits above 23 are
         * ignored.
         */
        public static float unpackPitch(int p) { return ((byte) ((p >> 16) & 0xFF)) / 127.0F; }
        public static float unpackRoll(int p) { return ((byte) ((p >> 8) & 0xFF)) / 127.0F; }
        public static float unpackYaw(int p) { return ((byte) (p & 0xFF)) / 127.0F; }
    }

    /**
     * Advance the airframe one tick at base handling. Mutates {@code s} in place.
     */
    public static void step(State s, Input in) {
        step(s, in, Handling.NORMAL);
    }

    /**
     * Advance the airframe one tick with a craft's live handling multipliers. Mutates
     * {@code s} in place. {@code onGround} is not updated here; the caller sets it.
     */
    public static void step(State s, Input in, Handling h) {
        // Order matters. The new throttle feeds this tick's rotation check and thrust, and the
        // forces use the orientation just rotated.
        throttle(s, in);
        rotate(s, in, h);
        forces(s, h);
    }

    private static void throttle(State s, Input in) {
        if (in.throttleUp()) s.throttle = (float) Math.min(1.0D, s.throttle + THROTTLE_RATE);
        if (in.throttleDown()) s.throttle = (float) Math.max(0.0D, s.throttle - THROTTLE_RATE);
    }

    private static void rotate(State s, Input in, Handling h) {
        double speed = s.speed();
        s.airspeed = speed;
        // Stall: airborne but too slow to hold lift — the nose drops and the craft loses roll
        // authority. The stall speed is scaled by the craft's takeoff factor.
        s.stalled = !s.onGround && speed < STALL_SPEED * h.takeoff();
        // Control authority ramps with airspeed: a small floor when stationary, full by a mid speed.
        double authority = Mth.clamp(speed / (MAX_SPEED * 0.55D), 0.12D, 1.0D);
        // Direct pitch and roll scaled by airspeed authority and the craft's turn multiplier. Yaw is
        // separate: a fixed rate on the ground, speed-aware in the air.
        double yawAuthority = s.onGround ? 2.2D : 0.7D * authority;
        double pitchTarget = in.pitch() * 1.5D * authority * h.turn();
        double rollTarget = in.roll() * 2.8D * authority * h.turn();
        double yawTarget = in.yaw() * yawAuthority * h.turn();
        // Stability above 1 adds a gradual self-level toward wings-level when no roll is commanded:
        // pull roll proportional to the current bank, scaled by (stability-1).
        if (!s.onGround && in.roll() == 0F && h.stability() > 1.0D) {
            // With a 20° bank and stability 1.5 this adds -20 × 0.05 × 0.5 = -0.5 deg/tick of roll
            // toward level.
            rollTarget -= Math.toDegrees(bankRadians(s.orientation)) * 0.05D * (h.stability() - 1.0D);
        }
        if (s.onGround) {
            // Grounded: no roll, and the nose can't be pushed down into the ground.
            rollTarget = 0;
            pitchTarget = Math.max(0D, pitchTarget);
            // Take-off rotation: fast enough with the throttle over half open → pitch the nose up
            // off the ground automatically.
            if (speed >= ROTATE_SPEED * h.takeoff() && s.throttle > 0.5F) {
                pitchTarget = Math.max(pitchTarget, 0.6D);
            }
        }
        if (s.stalled) {
            // Stall: the nose drops regardless of input and roll authority is cut.
            pitchTarget = Math.min(pitchTarget, 0D) - 0.9D;
            rollTarget *= 0.3D;
        }
        // Each rate closes a fixed fraction of the gap to its target per tick, so rates ease in
        // and out instead of jumping.
        s.pitchRate += (pitchTarget - s.pitchRate) * 0.22D;
        s.rollRate += (rollTarget - s.rollRate) * 0.2D;
        s.yawRate += (yawTarget - s.yawRate) * 0.25D;

        // Apply pitch, roll and yaw rates as local rotations.
        Quaternionf q = s.orientation;
        // The angles are negated so a positive pitchRate raises the nose and a positive yawRate
        // increases yawDegrees.
        q.rotateX((float) Math.toRadians(-s.pitchRate));
        q.rotateZ((float) Math.toRadians(s.rollRate));
        q.rotateY((float) Math.toRadians(-s.yawRate));

        // Bank turn: banking turns the craft toward the bank with no yaw input; a level craft
        // (bank 0) gets no turn. Inactive on the ground and while stalled.
        double bank = bankRadians(q);
        if (!s.onGround && !s.stalled) {
            // At a 30° bank and MAX_SPEED this gives sin(30°) × 0.9 × 1 = 0.45 deg/tick. The speed
            // factor stops growing at 1.5 × MAX_SPEED.
            double kick = Math.sin(bank) * 0.9D * Mth.clamp(speed / MAX_SPEED, 0D, 1.5D);
            q.rotateY((float) Math.toRadians(-kick)); // Minecraft yaw is negated about +Y
        }
        if (s.onGround) levelOnGround(s); // physically can't bank or tilt fore/aft past the limit
        // Renormalize because repeated float rotations let the quaternion's length drift away from
        // 1.
        q.normalize();
    }

    /** Keep the craft wings-level and roughly horizontal on the ground. Yaw (where it points)
     * is preserved; roll is zeroed and pitch is clamped to {@link #MAX_GROUND_PITCH}. */
    private static void levelOnGround(State s) {
        Quaternionf q = s.orientation;
        float yaw = yawDegrees(q);
        double pitch = Mth.clamp(pitchRadians(q), -MAX_GROUND_PITCH, MAX_GROUND_PITCH);
        // The orientation is rebuilt from yaw and clamped pitch only, which discards any roll. The
        // pitch is clamped to ±11°.
        q.identity()
                .rotateY((float) Math.toRadians(-yaw))
                .rotateX((float) -pitch);
    }

    private static void forces(State s, Handling h) {
        Vector3f forward = forward(s.orientation);
        Vector3f up = up(s.orientation);
        double speed = s.speed();

        // Engine thrust along the nose, power from throttle (plus a small idle so it can pick
        // up speed) — scaled by the craft's acceleration multiplier.
        double thrustMag = THRUST * (IDLE_THRUST + s.throttle * (1.0D - IDLE_THRUST)) * h.accel();
        // On the ground, downward velocity is dropped before thrust is applied.
        Vec3 v = s.onGround && s.velocity.y < 0D ? new Vec3(s.velocity.x, 0D, s.velocity.z) : s.velocity;
        v = v.add(forward.x * thrustMag, forward.y * thrustMag, forward.z * thrustMag);

        // Lift: quadratic ramp in speed relative to the craft's live stall speed, pushing along
        // the wings' up axis, capped at one gravity.
        double cruiseEquivalent = STALL_SPEED * h.takeoff();
        // Lift reaches one full gravity at stall × takeoff × √1.6. At takeoff 1 that is about 0.70
        // blocks/tick, and at exactly stall speed lift is 1/1.6 = 0.625 g. Banking tilts the lift
        // away from world up.
        double liftT = Mth.clamp((speed * speed) / (cruiseEquivalent * cruiseEquivalent * 1.6D), 0.0D, 1.0D);
        // Stalled: lift collapses, so the craft sinks.
        if (s.stalled) {
            liftT *= 0.15D;
        }
        double liftMag = GRAVITY * liftT;
        v = v.add(up.x * liftMag, up.y * liftMag, up.z * liftMag);

        // Gravity.
        v = v.subtract(0.0D, GRAVITY, 0.0D);

        // Forward drag — opposes current travel, quadratic in speed. The base coefficient is
        // THRUST / MAX_SPEED², so thrust and drag balance at MAX_SPEED. Extended gear adds form
        // drag and the open cargo bay adds more.
        double dragK = THRUST / (MAX_SPEED * MAX_SPEED);
        // At full throttle and ignoring lift and gravity, thrust balances drag at 1.9 blocks/tick
        // clean, 1.9/√1.8 ≈ 1.42 with the gear down, and 1.9/√2.25 ≈ 1.27 with the bay open too.
        if (s.gearDown) dragK *= 1.8D;
        if (s.bayOpen) dragK *= 1.25D;
        double drag = dragK * speed * speed;
        // The guard avoids normalizing a near-zero vector. The drag magnitude uses the speed from
        // before this tick's thrust.
        if (speed > 1.0E-4D) {
            Vec3 opposing = v.normalize().scale(drag);
            v = v.subtract(opposing);
        }

        // Velocity weathercocks into the nose, so a turn redirects travel instead of just pointing
        // the hull sideways. Airborne always; on the ground only during take-off rotation (fast &
        // nose up), so the climb carries the craft off the ground.
        boolean rotating = s.onGround && speed >= ROTATE_SPEED * h.takeoff() && forward.y > 0.035F;
        if ((!s.onGround || rotating) && speed > 0.001D) {
            Vec3 fvec = new Vec3(forward.x, forward.y, forward.z);
            double blend = s.stalled ? 0.02D : 0.12D;
            // The blend turns 12% of the velocity per tick toward the nose (2% while stalled),
            // using the speed from the start of the tick.
            v = v.scale(1.0D - blend).add(fvec.scale(speed * blend));
        }

        if (s.onGround) {
            // Ground contact: with the throttle near idle the brake scales down horizontal motion
            // and a near-stop settles to rest; otherwise rolling resistance scrubs a fixed amount.
            Vec3 horiz = new Vec3(v.x, 0D, v.z);
            double hs = horiz.length();
            if (s.throttle < 0.08D) {
                // The brake removes 6% × brake of the horizontal speed per tick.
                horiz = horiz.scale(1D - 0.06D * h.brake());
            } else if (hs > ROLLING_RESISTANCE) {
                // This subtracts a fixed 0.0008 blocks/tick from the horizontal speed. The hs
                // check keeps it from reversing direction or dividing by zero.
                horiz = horiz.scale(1D - ROLLING_RESISTANCE / hs);
            }
            // Near idle, anything under 0.04 blocks/tick snaps to a full stop.
            if (s.throttle < 0.08D && horiz.length() < 0.04D) {
                horiz = Vec3.ZERO;
            }
            // Keep the rising component during take-off rotation; otherwise press down with one
            // gravity so the craft stays on the surface.
            double vy = rotating && v.y > 0D ? v.y : -GRAVITY;
            v = new Vec3(horiz.x, vy, horiz.z);
        }
        s.velocity = v;
    }

    // --- Orientation/vector bridges ---

    /** World-space forward (+Z transformed by the orientation). */
    public static Vector3f forward(Quaternionf q) {
        return q.transform(new Vector3f(0, 0, 1));
    }

    public static Vector3f up(Quaternionf q) {
        return q.transform(new Vector3f(0, 1, 0));
    }

    public static Vector3f left(Quaternionf q) {
        return q.transform(new Vector3f(1, 0, 0));
    }

    /** Transform a craft-local offset into world space. */
    public static Vec3 localToWorld(Quaternionf q, double x, double y, double z) {
        Vector3f v = q.transform(new Vector3f((float) x, (float) y, (float) z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** Minecraft-style yaw in degrees (0 = south/+Z, 90 = west/-X) of the forward axis. */
    public static float yawDegrees(Quaternionf q) {
        Vector3f f = forward(q);
        return (float) Math.toDegrees(Math.atan2(-f.x, f.z));
    }

    /** Minecraft xRot in degrees (positive = nose down, negative = nose up). */
    public static float xRotDegrees(Quaternionf q) {
        Vector3f f = forward(q);
        // Float error can push f.y slightly past ±1, where asin would return NaN.
        return (float) -Math.toDegrees(Math.asin(Mth.clamp(f.y, -1.0F, 1.0F)));
    }

    /** Pitch in radians of the forward axis (positive = nose up). */
    public static double pitchRadians(Quaternionf q) {
        Vector3f f = forward(q);
        return Math.asin(Mth.clamp(f.y, -1.0F, 1.0F));
    }

    /** Bank/roll angle in radians of the craft (0 = wings level), from the world-up components
     * of the craft's local "left" and "up" axes. */
    public static double bankRadians(Quaternionf q) {
        Vector3f l = left(q);
        Vector3f u = up(q);
        // Both components are 0 and 1 when wings-level, giving a bank of 0. The sign follows which
        // wing is raised.
        return Math.atan2(l.y, u.y);
    }

    /** Reject a non-finite or degenerate (near-zero) orientation. */
    public static boolean isFinite(Quaternionf q) {
        return Float.isFinite(q.x) && Float.isFinite(q.y) && Float.isFinite(q.z) && Float.isFinite(q.w)
                && q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w > 1.0e-6F;
    }
}
