package com.alletia.client.screen;

import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.WarheadShape;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A live 3D view of a warhead: a surface of revolution is sampled as points, rotated, lit and
 * depth-tested into a grid of CELL-sized screen cells each frame, then filled as row runs.
 * Colours come from the design itself: nose tip, rim bands, markings and cruciform tail fins.
 */
public final class BombPreview {

    /**
     * Each grid cell covers CELL x CELL screen pixels. Width and height are floored to whole
     * cells, so up to CELL-1 pixels at the right and bottom edges stay unpainted.
     */
    private static final int CELL = 2;
    private int[] colour = new int[0];
    private float[] depth = new float[0];

    void draw(GuiGraphicsExtractor g, CustomDesign design, int x0, int y0, int w, int h, float time) {
        int cols = w / CELL, rows = h / CELL;
        // The buffers are reallocated only when the cell count changes. Indexing is always row *
        // cols + col, so a same-sized grid with a different shape still fits.
        if (colour.length != cols * rows) {
            colour = new int[cols * rows];
            depth = new float[cols * rows];
        }
        // Colour 0 marks an empty cell that the rasteriser skips. Depth starts at negative
        // infinity, so the first sample landing in a cell always wins.
        java.util.Arrays.fill(colour, 0);
        java.util.Arrays.fill(depth, Float.NEGATIVE_INFINITY);

        WarheadShape shape = design.shape();
        double length = shape.length();
        double radius = shape.diameter() / 2.0;
        boolean fins = shape.tail() == WarheadShape.Tail.FINS4
                || shape.tail() == WarheadShape.Tail.BOXFIN
                || shape.tail() == WarheadShape.Tail.NOZZLE;
        // The half-width includes the fin tips, which reach 1.95 radii (1.7 for NOZZLE), so the
        // fit below keeps the whole silhouette in view.
        double halfWidth = fins ? radius * (shape.tail() == WarheadShape.Tail.NOZZLE ? 1.7 : 1.95) : radius;
        // Cells per model unit: the length fills 86% of the columns and the full width 78% of the
        // rows. Example: cols 100, rows 60, length 10, halfWidth 1 gives min(8.6, 23.4) = 8.6.
        double scale = Math.min(cols * 0.86 / length, rows * 0.78 / (2 * halfWidth));

        // At 0.035 rad per time unit, one full turn takes about 180 units.
        double spin = time * 0.035;
        double tilt = Math.toRadians(18);
        double cosY = Math.cos(spin), sinY = Math.sin(spin);
        double cosX = Math.cos(tilt), sinX = Math.sin(tilt);
        // Light from up-left-front.
        double lx = -0.45, ly = 0.75, lz = 0.5;
        // The light vector is normalised so the Lambert dot product in splat stays within [-1, 1].
        double ll = Math.sqrt(lx * lx + ly * ly + lz * lz);
        lx /= ll; ly /= ll; lz /= ll;

        int paint = design.colourRgb();
        int mark = design.markRgb();

        // The hull: loft rings along the axis, sample the profile for radius + slope (for
        // the outward normal), and shade primarily by design surface logic then lighting.
        int rings = 150, slices = 72;
        for (int i = 0; i <= rings; i++) {
            double t = i / (double) rings;
            double r = profile(shape, t) * radius;
            // The slope is a central difference over t ± 0.01, converted to model units: a step of
            // 0.02 in t spans 0.02 * length along the axis.
            double dr = (profile(shape, Math.min(1, t + 0.01)) - profile(shape, Math.max(0, t - 0.01))) * radius / (0.02 * length);
            // This centres the body: t = 0 (tail) sits at -length/2 and t = 1 (nose) at +length/2.
            double px = (t - 0.5) * length;
            for (int j = 0; j < slices; j++) {
                double a = (Math.PI * 2 * j) / slices;
                double ca = Math.cos(a), sa = Math.sin(a);
                double py = r * ca, pz = r * sa;
                // Surface normal of the revolution: outward radial, tilted by -dr.
                double nx = -dr, ny = ca, nz = sa;
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                int base = surfaceColour(design, shape, px, py, pz, t, length, radius, paint, mark);
                splat(px, py, pz, nx / nl, ny / nl, nz / nl, base, cosY, sinY, cosX, sinX, scale, cols, rows, lx, ly, lz);
            }
        }

        // Tail fins as four flat blades around the tail, each sampled with both face
        // normals; the Z-buffer hides them behind the body.
        if (fins) {
            // Fins occupy t from 0 to finChord at the tail end.
            double finChord = shape.tail() == WarheadShape.Tail.NOZZLE ? 0.14 : 0.22;
            int finColour = shade(paint, 0.82);
            for (int f = 0; f < 4; f++) {
                // The blades sit at 45, 135, 225 and 315 degrees, forming an X across the y/z
                // axes.
                double a = Math.PI / 4 + f * Math.PI / 2;
                double ca = Math.cos(a), sa = Math.sin(a);
                for (int i = 0; i <= 24; i++) {
                    double t = finChord * i / 24;
                    // The outer edge tapers linearly from halfWidth at t = 0 to the hull radius at
                    // the chord's end.
                    double outer = radius + (halfWidth - radius) * (1 - t / finChord);
                    for (int k = 0; k <= 12; k++) {
                        double rr = radius * 0.9 + (outer - radius * 0.9) * k / 12;
                        double px = (t - 0.5) * length;
                        double py = rr * ca, pz = rr * sa;
                        // Blade normal: along the tangential direction of the fin.
                        splat(px, py, pz, 0, -sa, ca, finColour, cosY, sinY, cosX, sinX, scale, cols, rows, lx, ly, lz);
                        splat(px, py, pz, 0, sa, -ca, finColour, cosY, sinY, cosX, sinX, scale, cols, rows, lx, ly, lz);
                    }
                }
            }
        }

        // Rasterise: one screen quad per run of equal cells in a row.
        for (int row = 0; row < rows; row++) {
            // Scanning to col == cols with a sentinel colour 0 flushes the last run of each row.
            int run = -1, runColour = 0;
            for (int col = 0; col <= cols; col++) {
                int c = col < cols ? colour[row * cols + col] : 0;
                if (c != runColour) {
                    if (runColour != 0) {
                        g.fill(x0 + run * CELL, y0 + row * CELL, x0 + col * CELL, y0 + row * CELL + CELL, runColour);
                    }
                    run = col;
                    runColour = c;
                }
            }
        }
        // Dim scan lines over the preview.
        for (int y = y0; y < y0 + h; y += 4) {
            // Every fourth pixel row gets a faint translucent black line (alpha 0x18).
            g.fill(x0, y, x0 + w, y + 1, 0x18000000);
        }
    }

    /** Transform, project and depth-test one surface sample. */
    private void splat(double x, double y, double z,
                       double nx, double ny, double nz, int base,
                       double cosY, double sinY, double cosX, double sinX,
                       double scale, int cols, int rows,
                       double lx, double ly, double lz) {
        // Spin around the vertical axis, then tilt around the screen-horizontal axis.
        double x1 = x * cosY + z * sinY, z1 = -x * sinY + z * cosY;
        // Normals go through the same two rotations as positions. Both are pure rotations, so
        // normals stay unit length.
        double y2 = y * cosX - z1 * sinX, z2 = y * sinX + z1 * cosX;
        double nx2 = nx * cosY + nz * sinY, nz2 = -nx * sinY + nz * cosY;
        double ny2 = ny * cosX - nz2 * sinX, nz3 = ny * sinX + nz2 * cosX;

        // Rows are negated because screen y grows downward. The model origin maps to the grid
        // centre.
        int col = (int) Math.floor(cols / 2.0 + x1 * scale);
        int row = (int) Math.floor(rows / 2.0 - y2 * scale);
        // A larger z2 is nearer the viewer. The strict comparison keeps the earlier sample on
        // ties.
        if (col < 0 || row < 0 || col >= cols || row >= rows || z2 <= depth[row * cols + col]) {
            return;
        }
        depth[row * cols + col] = (float) z2;
        double light = Math.max(0, nx2 * lx + ny2 * ly + nz3 * lz);
        // The power of 24 narrows the highlight to normals pointing up and forward. The peak is
        // about 0.99^24 * 0.35 ≈ 0.27, adding up to roughly 70 per channel.
        double rim = Math.pow(Math.max(0, nz3 * 0.7 + ny2 * 0.7), 24) * 0.35; // cheap specular
        // Ambient 0.28 keeps faces turned away from the light visible; full light gives 1.0.
        light = 0.28 + 0.72 * light;
        int r = (base >> 16) & 0xFF, gr = (base >> 8) & 0xFF, b = base & 0xFF;
        r = clamp((int) (r * light + 255 * rim));
        gr = clamp((int) (gr * light + 255 * rim));
        b = clamp((int) (b * light + 255 * rim));
        // Alpha is forced to 0xFF, so a drawn cell can never equal the empty marker 0.
        colour[row * cols + col] = 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**
     * The result carries no alpha; splat adds it. Example: shade(0x808080, 0.5) = 0x404040.
     */
    private static int shade(int rgb, double factor) {
        return clamp((int) (((rgb >> 16) & 0xFF) * factor)) << 16
                | clamp((int) (((rgb >> 8) & 0xFF) * factor)) << 8
                | clamp((int) ((rgb & 0xFF) * factor));
    }

    /** Axial radius fraction: blunt/round nose cap, cylinder, waist taper, tail flare. */
    static double profile(WarheadShape shape, double t) {
        // This is the fraction of the length taken by the nose cap; CONE, for example, uses the
        // last 30%.
        double nose = switch (shape.nose()) {
            case ROUND -> 0.2;
            case BLUNT -> 0.13;
            case CONE -> 0.30;
            case NEEDLE -> 0.38;
            default -> 0.04;
        };
        double r;
        if (t > 1 - nose) {
            double cap = (t - (1 - nose)) / nose; // 0 = junction, 1 = tip
            r = switch (shape.nose()) {
                case BLUNT -> Math.sqrt(Math.max(0, 1 - cap * cap)) * 0.85 + 0.15 * (1 - cap);
                // The 0.04 floor keeps pointed tips from collapsing to zero radius.
                case CONE, NEEDLE -> Math.max(0.04, 1 - cap);
                default -> Math.sqrt(Math.max(0, 1 - cap * cap));
            };
        } else {
            r = 1.0;
        }
        // Min only ever narrows the tail. Non-nozzle tails flare from 0.62 at t = 0 to 1.0 at t =
        // 0.16; nozzles go from 0.62 to 0.72 over t < 0.06. Both are of the waisted radius.
        double tail = shape.tail() == WarheadShape.Tail.NOZZLE ? 0.06 : 0.16;
        if (t < tail) {
            double flare = t / tail; // 0 at the tip
            r = Math.min(r, shape.tail() == WarheadShape.Tail.NOZZLE
                    ? 0.62 + 0.10 * flare : 0.62 + 0.38 * Math.sqrt(flare));
        }
        if (shape.waist() > 0 && t < 0.5) {
            // The waist narrows the rear half linearly back to full radius at t = 0.5. Example:
            // waist 0.5 at t = 0.2 gives r * 0.85.
            r *= 1 - shape.waist() * (0.5 - t);
        }
        return r;
    }

    /** Design-driven surface colour: nose tip, rim bands, marking painter, body. */
    private static int surfaceColour(CustomDesign design, WarheadShape shape,
                                     double x, double y, double z, double t,
                                     double length, double radius, int paint, int mark) {
        // Checks run tip, bands, then marking; the first match wins.
        if (t > 0.97) {
            return shade(paint, 0.55); // nose tip band
        }
        for (int b = 1; b <= shape.bands(); b++) {
            // Bands are spaced evenly between t = 0.2 and 0.8 (two bands land at 0.4 and 0.6),
            // each ±0.006 of the length wide. A count of zero or less draws none.
            double band = 0.2 + 0.6 * b / (shape.bands() + 1.0);
            if (Math.abs(t - band) < 0.006) {
                return shade(paint, 0.7);
            }
        }
        String text;
        switch (design.marking()) {
            case STRIPES -> {
                // Two stripes are centred at ±0.14 of the length, each at least 0.35 model units
                // either side.
                double offset = Math.max(0.35, length * 0.035);
                if (Math.abs(x + length * 0.14) < offset || Math.abs(x - length * 0.14) < offset) {
                    return mark;
                }
            }
            case SKULL -> {
                double cell = Math.min(radius * 0.20, length * 0.05);
                boolean face = Math.abs(z) > radius * 0.35;
                if (face) {
                    double side = z > 0 ? 1 : -1;
                    // The x axis is mirrored on the negative-z face. The 7x7 grid is centred on
                    // the body midpoint, from -3 to +3 cells.
                    int cx = (int) Math.round(x * side / cell + 3);
                    int cy = (int) Math.round(3 - y / cell);
                    if (cx >= 0 && cx < 7 && cy >= 0 && cy < 7 && SKULL[cy].charAt(cx) == 'X') {
                        return mark;
                    }
                }
            }
            case TEXT -> {
                // Keep the serial legible if the shape got short or fat: shrink the
                // 4-cell letter pitch to fit the body length.
                text = design.name().toUpperCase(java.util.Locale.ROOT);
                int letters = text.length();
                // Each letter takes 4 cells including a one-cell gap, minus the trailing gap:
                // "ABC" uses 11. An empty name gives -1 cells, so nothing is drawn, and Math.max
                // keeps the division finite.
                int cells = letters * 4 - 1;
                double cell = Math.min(radius * 0.17, (length * 0.62) / Math.max(1, cells));
                boolean face = Math.abs(z) > radius * 0.35;
                if (face) {
                    double side = z > 0 ? 1 : -1;
                    int gx = (int) Math.floor(x * side / cell + cells / 2.0);
                    int gy = (int) Math.round(2 - y / cell);
                    // Column 3 of every letter is the gap. gy spans 0 to 4, centred on the axis.
                    if (gx >= 0 && gx < cells && gy >= 0 && gy < FONT_H && gx % 4 != 3) {
                        // Characters not in this list give -1 and render blank. The list order
                        // matches the FONT rows.
                        int letter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-".indexOf(text.charAt(gx / 4));
                        // Column 0 reads bit FONT_W-1 (0x4), column 2 reads bit 0.
                        if (letter >= 0 && ((FONT[letter][gy] >> (FONT_W - 1 - (gx % 4))) & 1) != 0) {
                            return mark;
                        }
                    }
                }
            }
            default -> { /* plain paint */ }
        }
        return paint;
    }

    public static final int FONT_H = 5;
    public static final int FONT_W = 3;

    // 7x7 side skull.
    public static final String[] SKULL = {
            ".XXXXX.", "XXXXXXX", "X..X..X", "XXXXXXX", ".XX.XX.", ".XXXXX.", ".X.X.X."
    };

    // 3x5 mono font for the custom-name marking. Five 3-bit rows per glyph, bit 0x4
    // = leftmost. Missing glyphs (space, unknown characters) render blank.
    public static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-";
    public static final int[][] FONT = {
            {2, 5, 7, 5, 5}, {6, 5, 6, 5, 6}, {3, 4, 4, 4, 3}, {6, 5, 5, 5, 6}, {7, 4, 6, 4, 7},
            {7, 4, 6, 4, 4}, {3, 4, 5, 5, 3}, {5, 5, 7, 5, 5}, {7, 2, 2, 2, 7}, {1, 1, 1, 5, 2},
            {5, 5, 6, 5, 5}, {4, 4, 4, 4, 7}, {5, 7, 7, 5, 5}, {5, 7, 7, 7, 5}, {2, 5, 5, 5, 2},
            {6, 5, 6, 4, 4}, {2, 5, 5, 7, 3}, {6, 5, 6, 5, 5}, {3, 4, 2, 1, 6}, {7, 2, 2, 2, 2},
            {5, 5, 5, 5, 7}, {5, 5, 5, 5, 2}, {5, 5, 7, 7, 5}, {5, 5, 2, 5, 5}, {5, 5, 2, 2, 2},
            {7, 1, 2, 4, 7}, {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {6, 1, 2, 4, 7}, {6, 1, 2, 1, 6},
            {5, 5, 7, 1, 1}, {7, 4, 6, 1, 6}, {3, 4, 7, 5, 7}, {7, 1, 2, 2, 2}, {7, 5, 7, 5, 7},
            {7, 5, 7, 1, 6}, {0, 0, 7, 0, 0}
    };
}
