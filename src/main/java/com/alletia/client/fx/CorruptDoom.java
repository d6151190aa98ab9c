package com.alletia.client.fx;

import com.alletia.warhead.CorruptArsenal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * Full-screen skull overlay shown when a corrupted warhead is announced, with a laugh sound
 * and an animated jaw once the laugh has started.
 */
public final class CorruptDoom {

    /**
     * The class holds only static overlay state and is never instantiated.
     */
    private CorruptDoom() {}

    private static final float LAUGH_PITCH = 1.0f;

    /** Remaining ticks of the overlay. */
    private static int faceTicks = 0;
    /** Start value of {@link #faceTicks}; the overlay's age is {@code faceMax - faceTicks}. */
    private static int faceMax = 1;
    /** Ticks until the laugh is played, or -1 when none is pending. */
    private static int laughIn = -1;
    /** Overlay age at which the laugh started, or -1 if it has not started. */
    private static int laughAt = -1;
    /** Index of the corrupted warhead spec whose colours are used. */
    private static int spec = 0;

    /**
     * Set by the first announcement of a sequence and cleared by the following one, so
     * announcements that are not event 20 alternate between starting the overlay and playing a
     * closing laugh.
     */
    private static boolean shown = false;

    /**
     * Event 20 starts a 100-tick overlay with the voice and schedules the laugh 34 ticks later.
     * Any other event starts a 70-tick overlay whose laugh plays on the next tick, or, if an
     * overlay was already shown, plays a quieter laugh and leaves the overlay running out its
     * remaining ticks.
     */
    public static void announce(int specIndex, int event) {
        if (event == 20) {
            spec = specIndex;
            shown = true;
            CorruptEffects.play(com.alletia.registry.ModSounds.CORRUPT_VOICE.get(), 1f, 1f);
            laughIn = 34;
            faceMax = 100;
            faceTicks = faceMax;
            laughAt = -1;
        } else if (!shown) {
            spec = specIndex;
            shown = true;
            faceMax = 70;
            faceTicks = faceMax;
            laughIn = 1;
        } else {
            CorruptEffects.play(com.alletia.registry.ModSounds.CORRUPT_LAUGH.get(), 0.8f, 1f);
            shown = false;
        }
    }

    public static void tick() {
        if (faceTicks > 0) faceTicks--;
        // The short-circuit leaves -1 untouched, so the laugh fires exactly once. For event 20,
        // faceTicks is 66 when laughIn reaches 0, so laughAt = 100 - 66 = 34.
        if (laughIn > 0 && --laughIn == 0) {
            CorruptEffects.play(com.alletia.registry.ModSounds.CORRUPT_LAUGH.get(), 1f, 1f);
            laughAt = faceMax - faceTicks;
        }
    }

    public static void reset() {
        // A faceTicks of 0 makes draw return at once, which hides the overlay.
        faceTicks = 0;
        laughIn = -1;
        laughAt = -1;
        shown = false;
    }

    public static void draw(GuiGraphicsExtractor g, int sw, int sh, float partialTick) {
        if (faceTicks <= 0) return;

        float age = faceMax - faceTicks + partialTick;
        // Fades in over the first 8 ticks and out over the last 15, and the two factors multiply.
        float fadeIn  = Mth.clamp(age / 8f, 0f, 1f);
        float fadeOut = Mth.clamp((faceTicks - partialTick) / 15f, 0f, 1f);
        float a = fadeIn * fadeOut;
        CorruptArsenal.Spec st = CorruptArsenal.byIndex(spec);
        // Noise is keyed on half the age, so glitches, bolts and jitter change every 2 ticks.
        long now = (long) (age / 2f);

        // darken the whole screen
        g.fill(0, 0, sw, sh, ((int) (a * 175f)) << 24);

        // jaw opening, pulsing to the laugh and fading out with the overlay
        float laughK = 0f;
        if (laughAt >= 0 && age >= laughAt) {
            // |sin| repeats once per unit of ramp, so each jaw pulse lasts LAUGH_BEAT ticks,
            // swings between 0.25 and 1, and closes over the last 20 ticks.
            float ramp = (age - laughAt) / LAUGH_BEAT;
            laughK = 0.25f + 0.75f * (float) Math.abs(Math.sin(ramp * Math.PI));
            laughK *= Mth.clamp((faceTicks - partialTick) / 20f, 0f, 1f);
        }

        final int GRID = 44;
        // the skull grows slowly over the first 100 ticks
        float growth = 0.5f + Mth.clamp(age / 100f, 0f, 1f) * 0.12f;
        // At least 2 px per cell. Example: a 854x480 screen at age 0 gives 480 * 0.5 / 44 = 5 px
        // cells and a 220 px skull.
        int cell = Math.max(2, (int) ((Math.min(sw, sh) * growth) / GRID));
        int size = cell * GRID;
        int x0 = (sw - size) / 2;
        // The skull is raised 3 cells to leave room for the caption below it.
        int y0 = (sh - size) / 2 - cell * 3;

        bolts(g, x0, y0, size, now, st, a);

        // two tinted copies offset sideways for a chromatic split, then the skull itself
        int sep = (int) (cell * (0.5f + 0.8f * (float) Math.abs(Math.sin(age * 0.45))));
        skull(g, x0 - sep, y0, cell, GRID, age, now, 0xFF2020, a * 0.4f, st, laughK);
        skull(g, x0 + sep, y0, cell, GRID, age, now, 0x20E0FF, a * 0.4f, st, laughK);
        skull(g, x0, y0, cell, GRID, age, now, 0, a, st, laughK);

        // random horizontal glitch bars
        for (int i = 0; i < 7; i++) {
            double r = CorruptEffects.CorruptTerrainNoise.hash(now, i);
            if (r > 0.55) {
                int sy = (int) (CorruptEffects.CorruptTerrainNoise.hash(now, i + 20) * sh);
                int hh = 2 + (int) (CorruptEffects.CorruptTerrainNoise.hash(now, i + 40) * 12);
                g.fill(0, sy, sw, sy + hh, (((int) (a * 120f)) << 24) | st.secondary());
            }
        }

        Minecraft mc = Minecraft.getInstance();
        String text = "A R E   Y O U   R E A D Y ?";
        int tw = mc.font.width(text);
        // horizontal jitter of the caption
        int jx = (int) ((CorruptEffects.CorruptTerrainNoise.hash(now, 99L) - 0.5) * 6);
        int tx = (sw - tw) / 2 + jx;
        int ty = y0 + size + cell;
        int ta = (int) (a * 255f);
        // Nearly transparent captions are not drawn.
        if (ta > 8) {
            int ch = (ta << 24) | 0xFF0030;
            // red shadow one pixel to the right, white text on top
            g.text(mc.font, text, tx + 1, ty, ch, false);
            g.text(mc.font, text, tx, ty, (ta << 24) | 0xFFFFFF, false);
        }
    }

    /** Jagged lightning bolts starting on a circle around the skull and running outwards. */
    private static void bolts(GuiGraphicsExtractor g, int x0, int y0, int size, long now, CorruptArsenal.Spec st, float a) {
        // a is at most 1, so the alpha fits in the top byte.
        int alpha = ((int) (a * 230f)) << 24;
        int cx = x0 + size / 2;
        int cy = y0 + size / 2;
        for (int b = 0; b < 5; b++) {
            // A bolt is skipped whenever its hash falls below 0.35.
            if (CorruptEffects.CorruptTerrainNoise.hash(now, b + 300) < 0.35) continue;
            double ang = CorruptEffects.CorruptTerrainNoise.hash(now, b + 310) * Math.PI * 2;
            double rad = size * 0.48;
            int x = cx + (int) (Math.cos(ang) * rad);
            int y = cy + (int) (Math.sin(ang) * rad);
            // For hash values below 1 this gives 7 to 12 segments.
            int segs = 7 + (int) (CorruptEffects.CorruptTerrainNoise.hash(now, b + 320) * 6);
            for (int s = 0; s < segs; s++) {
                // Each step moves outwards by 5% of the size, plus sideways jitter of up to ±4%.
                int nx = x + (int) (Math.cos(ang) * size * 0.05 + (CorruptEffects.CorruptTerrainNoise.hash(now, b * 31 + s) - 0.5) * size * 0.08);
                int ny = y + (int) (Math.sin(ang) * size * 0.05 + (CorruptEffects.CorruptTerrainNoise.hash(now, b * 37 + s) - 0.5) * size * 0.08);
                line(g, x, y, nx, ny, Math.max(1, size / 180), alpha | (s % 2 == 0 ? st.glow() : 0xFFFFFF));
                x = nx;
                y = ny;
            }
        }
    }

    private static void line(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int t, int c) {
        // Squares are stamped about t pixels apart, so each overlaps the next. n is at least 1, so
        // the divisions below never divide by zero. Example: (0,0) to (10,4) with t=2 gives n=6
        // and 7 squares.
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / Math.max(1, t) + 1;
        for (int i = 0; i <= n; i++) {
            int x = x0 + (x1 - x0) * i / n;
            int y = y0 + (y1 - y0) * i / n;
            g.fill(x, y, x + t + 1, y + t + 1, c);
        }
    }

    /**
     * Draws the pixel skull on a {@code GRID} x {@code GRID} grid of {@code cell}-sized squares.
     *
     * @param forceColour if non-zero, every pixel is drawn in this colour
     * @param op          jaw opening from 0 (closed) to 1 (fully open)
     */
    private static void skull(GuiGraphicsExtractor g, int x0, int y0, int cell, int GRID,
                              float age, long now, int forceColour, float a,
                              CorruptArsenal.Spec st, float op) {
        // a can arrive above 1 from the callers, so it is clamped first. Once a*255 truncates to
        // zero, nothing is drawn.
        a = Mth.clamp(a, 0f, 1f);
        int alpha = ((int) (a * 255f)) << 24;
        if (alpha == 0) return;
        float eye = 0.6f + 0.4f * (float) Math.sin(age * 0.7);
        // At op=1 the gap spans v 0.50 to 0.82, which is 0.32 / (2/44), or about 7 rows.
        double drop = op * (0.32);
        for (int gy = 0; gy < GRID; gy++) {
            // occasional horizontal row shift
            int fx = (CorruptEffects.CorruptTerrainNoise.hash(now, gy) > 0.93)
                    ? (int) ((CorruptEffects.CorruptTerrainNoise.hash(now, gy + 7) - 0.5) * 6)
                    : 0;
            for (int gx = 0; gx < GRID; gx++) {
                double u = (gx + 0.5) / GRID * 2.0 - 1.0;  // -1..1
                double v = (gy + 0.5) / GRID * 2.0 - 1.0;
                // -1 means "no pixel". Every colour set below is plain RGB and therefore
                // non-negative.
                int c = -1;
                double cv = (v + 0.18) / 0.72;
                // The cranium is an ellipse centred at v=-0.18, cut off at v<0.38.
                boolean skull = (u * u) / 0.62 + cv * cv < 1.0 && v < 0.38;
                boolean jaw = Math.abs(u) < 0.5 - Math.max(0, v - 0.25) * 0.4 && v >= 0.20 && v < 0.50;
                if (skull || jaw) {
                    double tone = 0.85 + 0.15 * Math.cos(u * 2.4);
                    c = shadeBone(tone);
                    // Later checks overwrite c, so the order decides layering: cracks, sockets,
                    // nose, teeth, mouth gap, then the lower jaw.
                    if ((u * u) / 0.62 + cv * cv > 0.86 && skull) c = 0x2A0018; // outline
                    // glowing cracks on the upper cranium
                    double vein = Math.abs(Math.sin(u * 9.0 + Math.sin(v * 7.0) * 1.6));
                    if (vein < 0.07 && v < -0.05 && CorruptEffects.CorruptTerrainNoise.hash(gx * 13L + gy, 5) > 0.25) {
                        c = eye > 0.8 ? 0xFFFFFF : st.glow();
                    }
                    // eye sockets with pulsing pupils
                    for (int sgn = -1; sgn <= 1; sgn += 2) {
                        double ex = (u - sgn * 0.30) / 0.20;
                        double ey = (v - 0.02) / 0.20;
                        if (ex * ex + ey * ey < 1.0) {
                            c = 0x050005;
                            // eye ranges from 0.2 to 1, so the red pupil grows and shrinks while
                            // its white centre keeps a fixed size.
                            if (ex * ex + ey * ey < 0.22 * eye) c = (ex * ex + ey * ey < 0.06) ? 0xFFFFFF : 0xFF1030;
                        }
                    }
                    // nose
                    double nx = Math.abs(u);
                    if (v > 0.2 && v < 0.36 && nx < 0.09 - (0.36 - v) * 0.25 + 0.04) {
                        c = 0x050005;
                    }
                    // upper teeth
                    if (v >= 0.40 && v < 0.50 && Math.abs(u) < 0.34) {
                        c = (gx % 3 == 0) ? 0x1A0010 : 0xF4F0DC;
                    }
                }
                // mouth gap opened by the jaw drop
                if (Math.abs(u) < 0.36 && v >= 0.50 && v < 0.50 + drop) {
                    c = ((gx + gy) % 5 == 0) ? st.secondary() : 0x0A0004;
                }
                // lower jaw, moved down by the jaw drop
                double jv = v - drop;
                if (jv >= 0.50 && jv < 0.82 && Math.abs(u) < 0.42 - (jv - 0.5) * 0.45) {
                    c = (jv < 0.58 && Math.abs(u) < 0.34)
                            ? ((gx % 3 == 0) ? 0x1A0010 : 0xF4F0DC)
                            : shadeBone(0.80);
                    if (Math.abs(u) > 0.38 - (jv - 0.5) * 0.45) c = 0x2A0018;
                }

                if (c >= 0) {
                    // Because 0 means "not forced", a copy can never be forced to pure black.
                    int col = (forceColour != 0) ? forceColour : c;
                    int px = x0 + gx * cell + fx * cell;
                    int py = y0 + gy * cell;
                    g.fill(px, py, px + cell, py + cell, alpha | col);
                }
            }
        }
    }

    /** Bone colour scaled by {@code tone}. */
    private static int shadeBone(double tone) {
        // tone must stay at or below 1 to keep each channel within a byte. The skull passes 0.7 to
        // 1.0.
        int r = (int) (0xE8 * tone);
        int g = (int) (0xE0 * tone);
        int b = (int) (0xC4 * tone);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The length of one jaw pulse, in ticks.
     */
    private static final float LAUGH_BEAT = 1.8f;
}
