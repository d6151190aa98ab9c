// Stand-in of Minecraft: math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /**
     * The exact Math.sin is used here, while vanilla Mth.sin reads a lookup table, so results
     * differ slightly (cos likewise).
     */
    public static float sin(double value) {
        return (float) Math.sin(value);
    }

    public static float cos(double value) {
        return (float) Math.cos(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** The angle brought into [-180, 180). */
    public static float wrapDegrees(float angle) {
        return (float) wrapDegrees((double) angle);
    }

    /** The angle brought into [-180, 180). */
    public static double wrapDegrees(double angle) {
        double a = angle % 360.0;
        if (a >= 180.0) {
            a -= 360.0;
        }
        if (a < -180.0) {
            a += 360.0;
        }
        return a;
    }

    /** Interpolates between two angles (degrees) the short way round. */
    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }

    /**
     * This is the exact Math.atan2, whereas vanilla Mth.atan2 uses its own table-based
     * approximation.
     */
    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    /** Moves value towards target by at most step. */
    public static float approach(float value, float target, float step) {
        step = Math.abs(step);
        return value < target ? clamp(value + step, value, target) : clamp(value - step, target, value);
    }
}
