package com.alletia.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.AlleTiaMod;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;

import java.util.Arrays;

import net.minecraft.resources.Identifier;

/**
 * Code-built warhead body from its {@link WarheadShape}: a lathed hull along +X (tail at x = 0,
 * nose at x = length) with the cross-section in Y/Z, its bands, the tail (fins, box fin, ring or
 * nozzle) and an arming lamp that blinks only while capped. Units are the shape's own; renderers
 * scale the mesh to the warhead's display length. All UVs map into labelled regions of the
 * warhead skin texture, and the caller's colour tints everything but the lamp.
 */
public final class WarheadMesh {

    public static final Identifier TEXTURE = AlleTiaMod.id("textures/entity/warhead.png");

    /**
     * Every loop over vertex data steps by this.
     */
    private static final int STRIDE = 9; // floats: pos xyz, uv, normal, shade
    private static final int SIDES = 16;
    private static final int RINGS = 48;
    /** Block and sky light both 15: the lamp ignores the world light. */
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;
    private static final int LAMP_COLOUR = 0xFFFF2A1A;

    // UV regions of the warhead skin: the hull takes u 0..0.75 with one v row per Skin; the
    // right-hand column holds the metal of fins and shrouds, the dark bands and the lamp.
    private static final float[] METAL = {0.75F, 1.0F, 0.0F, 0.25F};
    private static final float[] BAND = {0.75F, 1.0F, 0.25F, 0.5F};
    private static final float[] LAMP = {0.75F, 1.0F, 0.5F, 0.75F};

    private final WarheadShape shape;
    private final float[] body;
    private final float[] lamp;
    private final float minX, maxX, minY, maxY, minZ, maxZ;

    private WarheadMesh(WarheadShape shape, float[] body, float[] lamp) {
        this.shape = shape;
        this.body = body;
        this.lamp = lamp;
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] d : new float[][] {body, lamp}) {
            for (int i = 0; i < d.length; i += STRIDE) {
                for (int axis = 0; axis < 3; axis++) {
                    b[axis * 2] = Math.min(b[axis * 2], d[i + axis]);
                    b[axis * 2 + 1] = Math.max(b[axis * 2 + 1], d[i + axis]);
                }
            }
        }
        minX = b[0];
        maxX = b[1];
        minY = b[2];
        maxY = b[3];
        minZ = b[4];
        maxZ = b[5];
    }

    /** Extent along the long axis, X. */
    public float length() {
        return maxX - minX;
    }

    public float minX() {
        return minX;
    }

    public float maxX() {
        return maxX;
    }

    public float minY() {
        return minY;
    }

    public float maxY() {
        return maxY;
    }

    public float minZ() {
        return minZ;
    }

    public float maxZ() {
        return maxZ;
    }

    /** Hull radius at {@code x} along the body (0 = tail), without bands, ribs or tail parts. */
    public float radiusAt(float x) {
        return (float) (profile(shape, Math.max(0, Math.min(1, x / shape.length()))) * shape.diameter() / 2);
    }

    /**
     * Submit the mesh tinted by {@code argbColour}; with {@code cap} the arming lamp is lit for the
     * first half of every second of {@code time} (game ticks).
     */
    public void render(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                       int argbColour, boolean cap, float time) {
        PoseStack.Pose pose = poseStack.last();
        for (int i = 0; i < body.length; i += STRIDE) {
            // Shade darkens the tint per part: 1 for the hull, less for bands, fins and the tip.
            float s = body[i + 8];
            int colour = argbColour & 0xFF000000 | (int) ((argbColour >> 16 & 0xFF) * s) << 16
                    | (int) ((argbColour >> 8 & 0xFF) * s) << 8 | (int) ((argbColour & 0xFF) * s);
            vertex(pose, consumer, body, i, colour, packedLight, packedOverlay);
        }
        if (cap && time % 20F < 10F) {
            for (int i = 0; i < lamp.length; i += STRIDE) {
                vertex(pose, consumer, lamp, i, LAMP_COLOUR, FULL_BRIGHT, packedOverlay);
            }
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float[] d, int i, int colour,
                               int light, int overlay) {
        consumer.addVertex(pose, d[i], d[i + 1], d[i + 2])
            .setColor(colour)
            .setUv(d[i + 3], d[i + 4])
            .setOverlay(overlay)
            .setLight(light)
            .setNormal(pose, d[i + 5], d[i + 6], d[i + 7]);
    }

    public static WarheadMesh build(Warhead warhead) {
        WarheadShape shape = WarheadShape.of(warhead);
        float length = (float) shape.length();
        float radius = (float) shape.diameter() / 2F;
        Mesh m = new Mesh();
        // The hull row of the texture follows the skin.
        float row = shape.skin().ordinal() * 0.1875F;

        // Hull: lathed rings from tail to nose, the last sixtieth of the nose darkened as a tip.
        for (int i = 0; i < RINGS; i++) {
            float t0 = i / (float) RINGS;
            float t1 = (i + 1) / (float) RINGS;
            float r0 = (float) profile(shape, t0) * radius;
            float r1 = (float) profile(shape, t1) * radius;
            float[] region = {0F, 0.75F, row + 0.1875F * t0, row + 0.1875F * t1};
            m.tube(t0 * length, t1 * length, r0, r1, SIDES, 0, region, t0 > 0.97F ? 0.55F : 1F, false);
        }
        // Tail and nose end discs.
        m.disc(0, (float) profile(shape, 0) * radius, -1, BAND, 0.8F);
        m.disc(length, (float) profile(shape, 1) * radius, 1, BAND, 0.55F);

        // Bands stand slightly proud of the hull, evenly spaced between t = 0.2 and 0.8.
        for (int b = 1; b <= shape.bands(); b++) {
            float t = 0.2F + 0.6F * b / (shape.bands() + 1F);
            band(m, shape, length, radius, t, 0.012F, 1.03F, BAND, 0.7F);
        }
        // Ribbed skins get thin ribs between the bands.
        if (shape.skin() == WarheadShape.Skin.RIBBED) {
            for (int k = 1; k < 10; k++) band(m, shape, length, radius, 0.2F + k * 0.06F, 0.004F, 1.015F, METAL, 0.85F);
        }
        tail(m, shape, length, radius);

        // The arming lamp: a ring just ahead of the tail.
        Mesh lamp = new Mesh();
        band(lamp, shape, length, radius, 0.2F, 0.01F, 1.05F, LAMP, 1F);
        return new WarheadMesh(shape, m.array(), lamp.array());
    }

    /** A ring following the hull's profile, {@code half} of the length either side of {@code t}. */
    private static void band(Mesh m, WarheadShape shape, float length, float radius, float t, float half,
                             float proud, float[] region, float shade) {
        float t0 = t - half;
        float t1 = t + half;
        m.tube(t0 * length, t1 * length, (float) profile(shape, t0) * radius * proud,
            (float) profile(shape, t1) * radius * proud, SIDES, 0, region, shade, false);
    }

    private static void tail(Mesh m, WarheadShape shape, float length, float radius) {
        float thick = Math.max(0.08F, radius * 0.06F);
        switch (shape.tail()) {
            case FINS4 -> fins(m, 4, Math.PI / 4, 0.22F * length, radius, radius * 1.95F, thick);
            case FINS3 -> fins(m, 3, Math.PI / 2, 0.22F * length, radius, radius * 1.95F, thick);
            case BOXFIN -> {
                fins(m, 4, Math.PI / 4, 0.22F * length, radius, radius * 1.95F, thick);
                // A square box joining the fin tips at the tail.
                m.tube(0, 0.12F * length, radius * 1.95F, radius * 1.95F, 4, Math.PI / 4, METAL, 0.8F, true);
            }
            case RING -> {
                fins(m, 4, Math.PI / 4, 0.14F * length, radius, radius * 1.35F, thick);
                m.tube(0, 0.14F * length, radius * 1.35F, radius * 1.35F, SIDES, 0, METAL, 0.8F, true);
            }
            case NOZZLE -> {
                fins(m, 4, Math.PI / 4, 0.14F * length, radius, radius * 1.7F, thick);
                // The bell flares out behind the tail.
                float exit = (float) profile(shape, 0) * radius;
                m.tube(-0.06F * length, 0, exit * 1.1F, exit * 0.8F, SIDES, 0, METAL, 0.45F, true);
            }
            case NONE -> {
            }
        }
    }

    /**
     * Flat fins in radial planes from the tail: their outer edge tapers from {@code tip} at the
     * tail to the hull radius at {@code chord}.
     */
    private static void fins(Mesh m, int count, double from, float chord, float radius, float tip, float thick) {
        for (int f = 0; f < count; f++) {
            double a = from + f * Math.PI * 2 / count;
            float c = (float) Math.cos(a);
            float s = (float) Math.sin(a);
            // The outline in (x, radial) order runs counter-clockwise, so the face points along
            // the tangent (0, -s, c).
            float[][] outline = {{0, radius * 0.9F}, {chord, radius * 0.9F}, {chord, radius}, {0, tip}};
            for (int side = -1; side <= 1; side += 2) {
                float[][] p = new float[4][];
                for (int k = 0; k < 4; k++) {
                    // The back face reverses the order to keep its winding outward.
                    float[] o = outline[side > 0 ? k : 3 - k];
                    float off = side * thick / 2F;
                    p[k] = new float[] {o[0], o[1] * c - off * s, o[1] * s + off * c};
                }
                m.quad(p, 0, -s * side, c * side, METAL, 0.8F);
            }
        }
    }

    /** Radius fraction along the body, t = 0 at the tail: nose cap, waist, tail taper. */
    private static double profile(WarheadShape shape, double t) {
        // Fraction of the length taken by the nose cap.
        double nose = switch (shape.nose()) {
            case ROUND -> 0.2;
            case BLUNT -> 0.13;
            case CONE -> 0.30;
            case NEEDLE -> 0.38;
            case FLAT -> 0.04;
        };
        double r = 1.0;
        if (t > 1 - nose) {
            double cap = (t - (1 - nose)) / nose; // 0 = junction, 1 = tip
            r = switch (shape.nose()) {
                case BLUNT -> Math.sqrt(Math.max(0, 1 - cap * cap)) * 0.85 + 0.15 * (1 - cap);
                // Pointed tips keep a small radius rather than closing.
                case CONE, NEEDLE -> Math.max(0.04, 1 - cap);
                default -> Math.sqrt(Math.max(0, 1 - cap * cap));
            };
        }
        // The tail narrows to 0.62 of the waisted radius: quickly for nozzles, over the last 16% otherwise.
        double tail = shape.tail() == WarheadShape.Tail.NOZZLE ? 0.06 : 0.16;
        if (t < tail) {
            double flare = t / tail;
            r = Math.min(r, shape.tail() == WarheadShape.Tail.NOZZLE
                ? 0.62 + 0.10 * flare : 0.62 + 0.38 * Math.sqrt(flare));
        }
        if (shape.waist() > 0 && t < 0.5) {
            // The waist narrows the rear half, back to full radius at t = 0.5.
            r *= 1 - shape.waist() * (0.5 - t);
        }
        // A floor so no ring closes to a point, which would give a zero-length normal.
        return Math.max(0.04, r);
    }

    private static final class Mesh {
        private float[] data = new float[4096];
        private int size;

        void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz, float shade) {
            if (size + STRIDE > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            data[size++] = x;
            data[size++] = y;
            data[size++] = z;
            data[size++] = u;
            data[size++] = v;
            // A zero-length normal becomes +X instead of NaN.
            data[size++] = len == 0 ? 1 : nx / len;
            data[size++] = len == 0 ? 0 : ny / len;
            data[size++] = len == 0 ? 0 : nz / len;
            data[size++] = shade;
        }

        float[] array() {
            return Arrays.copyOf(data, size);
        }

        /** One quad from four corners given counter-clockwise as seen along the normal. */
        void quad(float[][] p, float nx, float ny, float nz, float[] region, float shade) {
            float[][] uv = {{region[0], region[3]}, {region[1], region[3]}, {region[1], region[2]}, {region[0], region[2]}};
            for (int k = 0; k < 4; k++) {
                vertex(p[k][0], p[k][1], p[k][2], uv[k][0], uv[k][1], nx, ny, nz, shade);
            }
        }

        /**
         * A lathed section along X from radius r0 at x0 to r1 at x1, {@code sides} faces starting
         * at angle {@code start}; two-sided sections also get the inside faces.
         */
        void tube(float x0, float x1, float r0, float r1, int sides, double start, float[] region, float shade,
                  boolean twoSided) {
            // The normal tilts forward where the section narrows towards x1.
            float slope = (r0 - r1) / Math.max(0.001F, x1 - x0);
            for (int i = 0; i < sides; i++) {
                double a0 = start + Math.PI * 2 * i / sides;
                double a1 = start + Math.PI * 2 * (i + 1) / sides;
                float c0 = (float) Math.cos(a0);
                float s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1);
                float s1 = (float) Math.sin(a1);
                float ua = region[0] + (region[1] - region[0]) * i / sides;
                float ub = region[0] + (region[1] - region[0]) * (i + 1) / sides;
                // Outside: x0/a0, x0/a1, x1/a1, x1/a0 winds outward.
                vertex(x0, c0 * r0, s0 * r0, ua, region[2], slope, c0, s0, shade);
                vertex(x0, c1 * r0, s1 * r0, ub, region[2], slope, c1, s1, shade);
                vertex(x1, c1 * r1, s1 * r1, ub, region[3], slope, c1, s1, shade);
                vertex(x1, c0 * r1, s0 * r1, ua, region[3], slope, c0, s0, shade);
                if (twoSided) {
                    vertex(x1, c0 * r1, s0 * r1, ua, region[3], -slope, -c0, -s0, shade);
                    vertex(x1, c1 * r1, s1 * r1, ub, region[3], -slope, -c1, -s1, shade);
                    vertex(x0, c1 * r0, s1 * r0, ub, region[2], -slope, -c1, -s1, shade);
                    vertex(x0, c0 * r0, s0 * r0, ua, region[2], -slope, -c0, -s0, shade);
                }
            }
        }

        /** A disc across the axis at x facing {@code facing} (-1 or 1) along X. */
        void disc(float x, float r, int facing, float[] region, float shade) {
            float uc = (region[0] + region[1]) / 2F;
            float vc = (region[2] + region[3]) / 2F;
            for (int i = 0; i < SIDES; i++) {
                double a0 = Math.PI * 2 * i / SIDES;
                double a1 = Math.PI * 2 * (i + 1) / SIDES;
                // The centre is emitted twice, so each quad collapses to a triangle of the fan.
                double first = facing > 0 ? a0 : a1;
                double second = facing > 0 ? a1 : a0;
                vertex(x, 0, 0, uc, vc, facing, 0, 0, shade);
                vertex(x, 0, 0, uc, vc, facing, 0, 0, shade);
                vertex(x, (float) Math.cos(first) * r, (float) Math.sin(first) * r, region[0], region[3], facing, 0, 0, shade);
                vertex(x, (float) Math.cos(second) * r, (float) Math.sin(second) * r, region[1], region[3], facing, 0, 0, shade);
            }
        }
    }
}
