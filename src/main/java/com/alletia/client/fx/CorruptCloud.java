package com.alletia.client.fx;

/**
 * Shared state of the corrupted blast clouds: how far the camera is inside one this frame, in
 * what colour, and the drawable size of a corruption zone's cloud.
 */
final class CorruptCloud {

    /** How far the camera is inside a corrupted cloud this frame (0..1); reset every frame. */
    static float inside;
    /** Colour of that cloud, 0xRRGGBB. */
    static int insideColour;

    private CorruptCloud() {}

    /**
     * Cloud size in blocks for a zone radius, growing with its logarithm: 2,000 gives 300 and
     * 1,000,000 about 867. Small configured radii are floored at 40.
     */
    static double scale(int radius) {
        return Math.max(40.0, Math.min(900.0, 300.0 + 210.0 * Math.log10(Math.max(1, radius) / 2000.0)));
    }
}
