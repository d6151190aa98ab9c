package com.alletia.vehicle;

import com.alletia.NuclearClientConfig;
import com.alletia.NuclearConfig;
import com.alletia.config.ConfigSpec;

import java.util.Locale;

/**
 * Three ways a vehicle drives, from forgiving to honest. Each mode multiplies the
 * {@link Drivetrain.Spec} fields it dials: acceleration, braking, turn rate and stability.
 */
public record Handling(Handling.Mode mode, double accel, double turn, double stability, double brake,
                       double takeoff, double landing) {

    /**
     * byOrdinal maps wire values to these constants, so reordering them changes what a sent
     * ordinal means.
     */
    public enum Mode {
        /** Forgiving: snappy engines, big chassis corrections, loose lift. */
        EASY,
        /** Today's feel made explicit. */
        NORMAL,
        /** Honest: slower and softer to hold, but the controls do what the physics says. */
        REALISTIC;

        /** The config-file spelling. */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Parses a config-file spelling, falling back to normal — a typo can't wedge the mode. */
        public static Mode parse(String value) {
            for (Mode m : values()) {
                // Matching trims the value and ignores case, so " Easy " parses as EASY.
                if (m.name().equalsIgnoreCase(value.trim())) {
                    return m;
                }
            }
            return NORMAL;
        }

        /** The mode for a wire ordinal, falling back to normal when out of range. */
        public static Mode byOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : NORMAL;
        }
    }

    // All at 1.0: on normal, {@link #apply} changes nothing.
    public static final Handling NORMAL = new Handling(Mode.NORMAL, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);
    /**
     * The column order is accel, turn, stability, brake, takeoff, landing. apply reads only the
     * first four, so takeoff and landing are not read there.
     */
    public static final Handling EASY = new Handling(Mode.EASY, 1.4, 1.3, 1.8, 1.6, 0.8, 2.0);
    public static final Handling REALISTIC = new Handling(Mode.REALISTIC, 0.75, 0.8, 0.5, 0.7, 1.15, 0.6);

    /** The fixed instance for a mode — three stateless constants, never allocated per tick. */
    public static Handling of(Mode mode) {
        // There is no default branch, so a new Mode must be mapped here before this compiles.
        return switch (mode) {
            case EASY -> EASY;
            case REALISTIC -> REALISTIC;
            case NORMAL -> NORMAL;
        };
    }

    /** True when the operator switch is on — see {@link NuclearConfig#ALLOW_HANDLING_MODES}. */
    public static boolean allowedByServer() {
        return NuclearConfig.flag(NuclearConfig.ALLOW_HANDLING_MODES);
    }

    /**
     * The mode the CLIENT asks for, as a {@link Handling}. {@link #NORMAL} when the operator has
     * switched the feature off.
     */
    public static Handling localDriver() {
        if (!allowedByServer()) {
            return NORMAL;
        }
        // Falls back to the default when the client config isn't loaded.
        ConfigSpec spec = NuclearClientConfig.SPEC;
        // If the client config is not loaded, the declared default is used.
        String current = spec.isLoaded()
                ? NuclearClientConfig.HANDLING_MODE.get()
                : NuclearClientConfig.HANDLING_MODE.getDefault();
        return of(Mode.parse(current));
    }

    /**
     * Scales one drivetrain spec by this mode: the speed limits and {@code tracked} stay as they
     * were.
     */
    public Drivetrain.Spec apply(Drivetrain.Spec base) {
        // Each scaled field is multiplied once. For example, a base accel of 0.02 on EASY becomes
        // 0.028.
        return new Drivetrain.Spec(
                base.maxForward(), base.maxReverse(),
                base.accel() * accel, base.brake() * brake,
                base.turnRate() * turn, base.tracked(), base.stability() * stability);
    }
}
