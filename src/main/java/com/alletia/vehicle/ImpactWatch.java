package com.alletia.vehicle;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

/**
 * Detects the moment a contact stops something, from nothing but the history of your own
 * position. Speed over the latest window is compared against speed over the window before it: if
 * it fell below 30%, the world spent the interval resisting you — a wall, a slope, water. Straight
 * fall preserves speed and reads 100%, so falling is safe and hitting bottom is not. The magnitude
 * is the speed lost.
 *
 * <p>Feed the current position, get the impact speed (0 when there was none).
 */
public final class ImpactWatch {
    /** Ticks per measurement window. */
    static final int WINDOW = 8;
    /** Speeds below this never hurt, whatever the ratio says. */
    static final double MIN_SPEED = 0.6;
    /** Keeping less than this of your speed counts as hitting something. */
    static final double KEPT = 0.3;
    /** Anything faster is treated as a teleport, not motion — do not charge damage. */
    static final double MAX_SPEED = 4.0;

    /**
     * The buffer holds 17 entries: index 0 is now, 8 is one window back and 16 is two windows
     * back.
     */
    private final Vec3[] positions = new Vec3[2 * WINDOW + 1];
    private int count;

    /** Records this tick's position; returns the impact magnitude when one just happened, else 0. */
    public double tick(Vec3 position) {
        // Entries shift right by one, so the newest sits at 0 and the oldest falls off the end.
        System.arraycopy(positions, 0, positions, 1, positions.length - 1);
        positions[0] = position;
        // The first 17 ticks after construction or a reset only fill the buffer and return 0.
        if (count < positions.length) {
            count++;
            return 0;
        }
        double now = positions[0].distanceTo(positions[WINDOW]) / WINDOW;
        double before = positions[WINDOW].distanceTo(positions[2 * WINDOW]) / WINDOW;
        if (before > MAX_SPEED) {
            return 0; // a teleport (rejoin, rubber-band) is not an impact
        }
        // For example, before 1.0 and now 0.2 is under 0.3, so the impact reported is 0.8.
        if (before > MIN_SPEED && now < before * KEPT) {
            reset(); // a counter that fired must not fire again with the same wall
            return before - now; // what the motion lost
        }
        return 0;
    }

    /** Forgets the history. */
    public void reset() {
        Arrays.fill(positions, null);
        count = 0;
    }
}
