package com.alletia.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.AlleTiaMod;
import com.alletia.client.renderer.MultiBufferSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The mushroom cloud: an early fireball, a lobed cap with a translucent rim shell, a stem reaching down to the
 * terrain and a ground surge riding the shock front. When the camera is inside the cloud the screen is tinted
 * with the smoke colour instead.
 */
public final class MushroomCloud {

    public static final Identifier TEXTURE = AlleTiaMod.id("textures/fx/cloud_detail.png");

    /** Cap profile from the underside near the stem up to the top pole: {radius, height} as fractions of capRadius. */
    private static final double[][] CAP = {
            {0.28, -0.22}, {0.55, -0.34}, {0.82, -0.33}, {1.00, -0.18}, {1.07, 0.02},
            {1.00, 0.24}, {0.82, 0.40}, {0.58, 0.52}, {0.30, 0.60}, {0.0, 0.63}};

    /** How far the camera is inside a cloud this frame (0..1), tinted as {@link #insideColour}; reset by drawInside. */
    public static float inside;
    /**
     * Replaced, never mutated, when a deeper inside reading is found.
     */
    public static float[] insideColour = {0.4F, 0.37F, 0.33F};

    private MushroomCloud() {}

    /**
     * t and cloudTicks are in ticks; a negative t means nothing is drawn yet.
     */
    public record State(Vec3 center, int radius, double t, int cloudTicks,
                        double climbMax, double shockFront,
                        float tintR, float tintG, float tintB, float heatBias) {}

    public static void draw(PoseStack poseStack, MultiBufferSource buffers, Vec3 camera, State s) {
        if (s.t() < 0.0) return;
        // Sizes are authored for radius 48, so radius 96 doubles them.
        double scale = s.radius() / 48.0;
        // Fewer segments the further the camera is from the burst.
        double camDist = camera.distanceTo(s.center());
        int segments = FxBudget.segments(48, camDist);
        double t = s.t();
        // cloudTicks is floored at 1 to avoid dividing by zero. Fade holds at 1 until 65% of the
        // life, then falls linearly; life 0.825 gives 0.5.
        double life = t / Math.max(1, s.cloudTicks());
        float fade = (float) Mth.clamp((1.0 - life) / 0.35, 0.0, 1.0);
        if (fade <= 0.01F) return;

        // The climb is bounded by climbMax; the cap keeps widening until t = 200, heat cools over time.
        double climb = Math.min(t * 0.9 * scale, s.climbMax());
        // At scale 1 the cap radius grows from 10 to 42 by t = 200 and then stops.
        double capRadius = (10.0 + Math.min(t, 200.0) * 0.16) * scale;
        // Full heat until t = 4, reaching 0 at t = 74 when heatBias is 0.
        double heat = Mth.clamp(1.0 - (t - 4.0) / (70.0 + 30.0 * s.heatBias()), 0.0, 1.0);
        // The underside of the cap cools more slowly than the rest.
        double underHeat = Mth.clamp(1.0 - (t - 4.0) / (220.0 + 80.0 * s.heatBias()), 0.0, 1.0);
        double boil = t * 0.012; // slow surface boiling
        Vec3 c = s.center();
        // The cap centre never sits lower than 0.4 of the cap radius, even before the climb has
        // started.
        double capY = Math.max(capRadius * 0.4, climb);
        // The cap and stem grow from t = 6 and are fully grown at t = 36.
        float grow = (float) Mth.clamp((t - 6.0) / 30.0, 0.0, 1.0);

        // Fireball: swells over the first ticks and rises a little with the climb.
        double fireGrow = Math.min(1.0, t / 7.0);
        double fireball = s.radius() * 0.32 * (0.35 + 0.65 * fireGrow) * (1.0 + t * 0.004);
        double fireY = fireball * 0.8 + climb * 0.25;

        // Terrain floor for the stem's bottom, averaged from eight samples around the stem base.
        double skirt = capRadius * grow * 0.45;
        double floor = 0.0;
        if (t > 6.0) {
            ClientLevel level = Minecraft.getInstance().level;
            double sum = 0.0;
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * 2.0 * i / 8.0;
                sum += GroundWall.groundY(level, c.x + Math.cos(a) * skirt * 0.5,
                        c.z + Math.sin(a) * skirt * 0.5, c.y);
            }
            // The floor is relative to the burst and kept within 64 blocks below it. Samples in
            // unloaded chunks read as the burst height and pull it toward 0.
            floor = Mth.clamp(sum / 8.0 - c.y, -64.0, 0.0);
        }
        // The stem top sinks into the underside of the cap as it grows.
        double stemTop = capY - capRadius * 0.3 * grow;

        // Inside detection: a sphere for the fireball, tube containment (horizontal distance) for the stem
        // and an ellipsoid for the cap.
        Vec3 rel = camera.subtract(c);
        double horiz = Math.sqrt(rel.x * rel.x + rel.z * rel.z);
        double in = 0.0;
        // The same window in which the fireball is drawn.
        if (t < 36.0) {
            double d = rel.subtract(0.0, fireY, 0.0).length();
            in = Math.max(in, 1.0 - d / Math.max(1.0, fireball));
        }
        if (t > 6.0 && grow > 0.05F) {
            if (rel.y > floor - 2.0 && rel.y < stemTop) {
                double f = Mth.clamp((rel.y - floor) / Math.max(1.0, stemTop - floor), 0.0, 1.0);
                // Mirrors stemPoint's radius without the noise; keep the two in step.
                double stemR = capRadius * grow * (0.22 * (0.75 + 0.35 * f) + 0.45 * Math.exp(-f * 9.0));
                in = Math.max(in, 1.0 - horiz / Math.max(1.0, stemR));
            }
            double cr = capRadius * grow * 1.1;
            double dx = horiz / Math.max(1.0, cr);
            // The ellipsoid centre sits 0.15 cr above capY, with a vertical half-axis of 0.6 cr.
            double dy = (rel.y - capY - cr * 0.15) / Math.max(1.0, cr * 0.6);
            in = Math.max(in, 1.0 - Math.sqrt(dx * dx + dy * dy));
        }
        in = Mth.clamp(in * 2.5, 0.0, 1.0) * fade; // overshoot so first touch is clearly "inside"
        // Several clouds may draw in one frame. The deepest one wins and sets the tint colour
        // until drawInside resets it.
        if (in > inside) {
            inside = (float) in;
            float[] smoke = colour(s, Math.max(heat * 0.5, 0.0), 0.8); // smoke at half the current heat
            insideColour = new float[] {smoke[0], smoke[1], smoke[2]};
        }

        poseStack.pushPose();
        // Geometry is built relative to the burst centre; this moves it into camera-relative
        // space.
        poseStack.translate(c.x - camera.x, c.y - camera.y, c.z - camera.z);
        VertexConsumer buffer = buffers.getBuffer(RenderTypes.entityTranslucent(TEXTURE));
        Emitter e = new Emitter(poseStack.last(), buffer, s,
                fade * (1.0F - 0.85F * (float) in)); // inside the cloud the screen tint takes over from the mesh

        // Fireball: glows hotter early and is gone after 36 ticks.
        if (t < 36.0) {
            float glow = (float) Mth.clamp(1.0 - t / 36.0, 0.0, 1.0);
            sphere(e, new Vec3(0.0, fireY, 0.0), fireball, segments, glow, boil);
        }

        // The cloud: cap, stem, then a slightly larger translucent rim shell over the cap.
        if (t > 6.0) {
            cap(e, capY, capRadius * grow, segments, heat, underHeat, boil, 1.0F, 0.0);
            stem(e, floor, stemTop, capRadius * grow, segments, heat, underHeat, boil, 1.0F);
            // alphaScale is shared state on the emitter. It must return to 1 afterwards, or the
            // surge would inherit the shell's alpha.
            e.alphaScale = 0.35F;
            // The boil offset keeps the shell's lobes from lining up with the core's.
            cap(e, capY, capRadius * grow * 1.12, segments, heat, underHeat, boil + 1.7, 0.35F, 0.08);
            e.alphaScale = 1.0F;
        }

        // Surge: a ground-hugging ring that expands behind the shock front and fades over its life.
        if (t > 2.0 && s.shockFront() > 1.0) {
            // The radius term is capped at 400, so the surge lasts 160 to 560 ticks; radius 48
            // gives 208.
            double surgeLife = 160.0 + Math.min(s.radius(), 400);
            double k = (t - 2.0) / surgeLife;
            if (k < 1.0) {
                // Expands fast at first, then decelerates; never ahead of the shock front.
                double limit = s.radius() * 2.6;
                // For radius 48 at k = 0.5 the reach is about 83 blocks, unless 85% of the shock
                // front is smaller. The +1 gives a nonzero ring at k = 0.
                double reach = Math.min(s.shockFront() * 0.85, limit * Math.pow(k, 0.6) + 1.0);
                // Alpha falls as (1 - k)^1.5, reaching 0 at the end of the surge life.
                e.alphaScale = (float) Math.pow(1.0 - k, 1.5);
                surge(e, c, reach, capRadius, segments, boil);
                e.alphaScale = 1.0F;
            }
        }

        poseStack.popPose();
    }

    /** Screen tint and edge bands while the camera was inside a cloud this frame; consumes {@link #inside}. */
    public static void drawInside(GuiGraphicsExtractor graphics) {
        float in = inside;
        // Reset on read, so this must run after all of the frame's draw calls. Otherwise the tint
        // is lost or lags a frame.
        inside = 0.0F;
        if (in <= 0.01F) return;
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        // Colour components are expected in 0..1 and are packed as 8-bit RGB.
        int rgb = (int) (insideColour[0] * 255.0F) << 16 | (int) (insideColour[1] * 255.0F) << 8
                | (int) (insideColour[2] * 255.0F);
        // The full-screen tint peaks at alpha 170 of 255.
        graphics.fill(0, 0, w, h, (int) (in * 170.0F) << 24 | rgb);
        // Darker bands stacked at the top and bottom edges.
        int band = Math.max(4, Math.min(w, h) / 10);
        for (int i = 0; i < 4; i++) {
            // Four strips of shrinking height overlap, so the edge darkens in steps. For band 40
            // the heights are 40, 30, 20 and 10.
            int m = band * i / 2;
            int a = (int) (in * 35.0F) << 24;
            graphics.fill(0, 0, w, band - m / 2, a);
            graphics.fill(0, h - band + m / 2, w, h, a);
        }
    }

    // ---- Per-vertex emission ----------------------------------------------------------------

    private static final class Emitter {
        private final PoseStack.Pose pose;
        private final VertexConsumer buffer;
        private final State state;
        private final float fade;
        float alphaScale = 1.0F; // per-layer alpha for the translucent rim shell over the opaque core

        Emitter(PoseStack.Pose pose, VertexConsumer buffer, State state, float fade) {
            this.pose = pose;
            this.buffer = buffer;
            this.state = state;
            this.fade = fade;
        }

        /** One quad from four corners with per-vertex normals and a UV rectangle. */
        void quad(Vec3[] q, Vec3[] n, float u, float v, float du, float dv,
                  float r, float g, float b, float a, int block) {
            // Combines the part's alpha, the cloud fade and the layer scale, clamped to 0..1.
            float alpha = Mth.clamp(a * fade * alphaScale, 0.0F, 1.0F);
            // Block light is clamped to 0..15; sky light is always full.
            int light = LightCoordsUtil.pack(Mth.clamp(block, 0, 15), 15);
            // UV corners follow the vertex order used by every caller: row end, row start, then
            // the next column's row start and row end.
            float[][] uv = {{u, v + dv}, {u, v}, {u + du, v}, {u + du, v + dv}};
            for (int k = 0; k < 4; k++) {
                buffer.addVertex(pose, (float) q[k].x, (float) q[k].y, (float) q[k].z)
                        .setColor(r, g, b, alpha)
                        .setUv(uv[k][0], uv[k][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(pose, (float) n[k].x, (float) n[k].y, (float) n[k].z);
            }
        }
    }

    // ---- Geometry ---------------------------------------------------------------------------

    /** Fireball sphere with a boiled radius, fully lit. */
    private static void sphere(Emitter e, Vec3 centre, double r, int segments, float glow, double boil) {
        // At least 6 latitude rings.
        int rings = Math.max(6, segments / 3);
        for (int i = 0; i < rings; i++) {
            // Latitude runs from the bottom pole (-pi/2) to the top pole (+pi/2).
            double p0 = Math.PI * i / rings - Math.PI / 2.0;
            double p1 = Math.PI * (i + 1) / rings - Math.PI / 2.0;
            for (int j = 0; j < segments; j++) {
                double a0 = Math.PI * 2.0 * j / segments;
                double a1 = Math.PI * 2.0 * (j + 1) / segments;
                Vec3[] q = new Vec3[4];
                Vec3[] n = new Vec3[4];
                double[][] pa = {{p1, a0}, {p0, a0}, {p0, a1}, {p1, a1}};
                for (int k = 0; k < 4; k++) {
                    double phi = pa[k][0];
                    double th = pa[k][1];
                    Vec3 dir = new Vec3(Math.cos(phi) * Math.cos(th), Math.sin(phi), Math.cos(phi) * Math.sin(th));
                    double bump = 1.0 + 0.08 * noise(th, phi, boil * 3.0);
                    q[k] = centre.add(dir.scale(r * bump));
                    n[k] = dir;
                }
                // At full glow the colour is near white (1, 0.97, 0.9); it cools to (1, 0.72,
                // 0.3).
                float red = 1.0F, green = 0.72F + 0.25F * glow, blue = 0.3F + 0.6F * glow * glow;
                // The texture repeats 4 times around and twice from pole to pole.
                e.quad(q, n, (float) j / segments * 4.0F, (float) i / rings * 2.0F,
                        1.0F / segments * 4.0F, 1.0F / rings * 2.0F, red, green, blue, 1.0F, 15);
            }
        }
    }

    /**
     * The cap: {@link #CAP} swept around the axis with a lobed, boiling surface. {@code inflate} pushes the
     * surface outward (used for the rim shell that sits just outside the core).
     */
    private static void cap(Emitter e, double y, double radius, int segments, double heat, double underHeat,
                            double boil, float alpha, double inflate) {
        if (radius < 0.5) return;
        int steps = CAP.length - 1;
        int sub = 2; // extra rows per control point for a smoother surface
        // 9 profile spans at 2 rows each give 18 rows.
        int rows = steps * sub;
        for (int i = 0; i < rows; i++) {
            double t0 = (double) i / rows;
            double t1 = (double) (i + 1) / rows;
            double[] a = profile(t0);
            double[] b = profile(t1);
            for (int j = 0; j < segments; j++) {
                double th0 = Math.PI * 2.0 * j / segments;
                double th1 = Math.PI * 2.0 * (j + 1) / segments;
                Vec3[] q = {point(b, th0, y, radius, boil, t1, inflate), point(a, th0, y, radius, boil, t0, inflate),
                        point(a, th1, y, radius, boil, t0, inflate), point(b, th1, y, radius, boil, t1, inflate)};
                Vec3[] n = {normal(t1, th0), normal(t0, th0), normal(t0, th1), normal(t1, th1)};
                // Heat fades toward the top; the underside keeps the slower underHeat.
                double under = 1.0 - Mth.clamp((t0 - 0.15) / 0.35, 0.0, 1.0);
                double h = Math.max(heat * (1.0 - t0 * 0.4), underHeat * under);
                float[] c = colour(e.state, h, 0.9 - t0 * 0.15);
                e.quad(q, n, (float) j / segments * 6.0F, (float) t0 * 3.0F, 6.0F / segments, 3.0F / rows,
                        c[0], c[1], c[2], alpha, (int) Math.round(15.0 * h));
            }
        }
    }

    /** Catmull-Rom sample of the cap profile at t in [0,1] (underside -> top pole). */
    private static double[] profile(double t) {
        double x = t * (CAP.length - 1);
        // Capping i at the second-to-last point lets t = 1 land exactly on the top pole, with f =
        // 1.
        int i = Math.min(CAP.length - 2, (int) Math.floor(x));
        double f = x - i;
        // The end control points are repeated where a neighbour is missing.
        double[] p0 = CAP[Math.max(0, i - 1)];
        double[] p1 = CAP[i];
        double[] p2 = CAP[i + 1];
        double[] p3 = CAP[Math.min(CAP.length - 1, i + 2)];
        return new double[] {catmull(p0[0], p1[0], p2[0], p3[0], f), catmull(p0[1], p1[1], p2[1], p3[1], f)};
    }

    /** Position on the lobed cap surface. */
    private static Vec3 point(double[] p, double theta, double y, double radius, double boil, double t, double inflate) {
        // Lobing is strongest mid-profile and tapers toward the ends.
        double lump = 1.0 + inflate + 0.11 * noise(theta, t * 6.0, boil)
                * Math.sin(Math.PI * Math.min(1.0, t * 1.2 + 0.1));
        double r = p[0] * radius * lump;
        // Vertical displacement uses only 60% of the lobing.
        return new Vec3(Math.cos(theta) * r, y + p[1] * radius * (1.0 + (lump - 1.0) * 0.6), Math.sin(theta) * r);
    }

    /** Normal of the profile as a surface of revolution at profile-parameter t. */
    private static Vec3 normal(double t, double theta) {
        // A central difference of +/-0.02, one-sided at the ends.
        double[] a = profile(Math.max(0.0, t - 0.02));
        double[] b = profile(Math.min(1.0, t + 0.02));
        double dr = b[0] - a[0];
        double dy = b[1] - a[1];
        // Tangent (dr, dy); normal (dy, -dr) in the (radius, y) plane.
        double nr = dy;
        double ny = -dr;
        // Guards the division where the tangent vanishes.
        double length = Math.max(1e-6, Math.sqrt(nr * nr + ny * ny));
        // With CAP ordered underside to top, this points away from the cap, downward on the
        // underside and upward on top.
        return new Vec3(Math.cos(theta) * nr / length, ny / length, Math.sin(theta) * nr / length);
    }

    /**
     * The stem: a column from the terrain floor to the cap, with a flared base and a noisy radius so it never
     * reads as a clean tube.
     */
    private static void stem(Emitter e, double bottom, double top, double capRadius, int segments,
                             double heat, double underHeat, double boil, float alpha) {
        // Stems shorter than one block are skipped.
        if (top - bottom < 1.0) return;
        // About one row per 6 blocks, clamped to 6..18 rows; a 60-block stem gets 10.
        int rows = Math.max(6, (int) Math.min(18.0, (top - bottom) / 6.0));
        // At least 10 segments, two-thirds of the cap's count.
        int seg = Math.max(10, segments * 2 / 3);
        for (int i = 0; i < rows; i++) {
            double f0 = (double) i / rows;
            double f1 = (double) (i + 1) / rows;
            for (int j = 0; j < seg; j++) {
                double th0 = Math.PI * 2.0 * j / seg;
                double th1 = Math.PI * 2.0 * (j + 1) / seg;
                Vec3[] q = {stemPoint(f1, th0, bottom, top, capRadius, boil),
                        stemPoint(f0, th0, bottom, top, capRadius, boil),
                        stemPoint(f0, th1, bottom, top, capRadius, boil),
                        stemPoint(f1, th1, bottom, top, capRadius, boil)};
                // Mostly horizontal normals with a slight upward tilt.
                Vec3[] n = {new Vec3(Math.cos(th0), 0.1, Math.sin(th0)), new Vec3(Math.cos(th0), 0.1, Math.sin(th0)),
                        new Vec3(Math.cos(th1), 0.1, Math.sin(th1)), new Vec3(Math.cos(th1), 0.1, Math.sin(th1))};
                // Heat rises with height, so the stem is coldest at the ground.
                double h = Math.max(heat * 0.6 * f0, underHeat * 0.5 * f0 * f0);
                float[] c = colour(e.state, h, 0.75);
                e.quad(q, n, (float) j / seg * 3.0F, (float) f0 * 4.0F, 3.0F / seg, 4.0F / rows,
                        c[0], c[1], c[2], alpha, (int) Math.round(12.0 * h));
            }
        }
    }

    private static Vec3 stemPoint(double f, double theta, double bottom, double top, double capRadius, double boil) {
        // Narrow column widening slightly with height, plus a skirt that flares out at the base.
        double base = capRadius * 0.22;
        // The flare falls off fast. It is 0.45 of the cap radius at the base and under 0.05 by a
        // quarter of the height.
        double skirt = capRadius * 0.45 * Math.exp(-f * 9.0);
        // Without noise, the radius is 0.615 of the cap radius at the base and 0.24 at the top.
        double r = base * (0.75 + 0.35 * f) + skirt;
        double twist = theta + f * 0.8 + boil * 0.5; // the noise spirals as it rises, subtly
        r *= 1.0 + 0.1 * noise(twist, f * 5.0, boil);
        return new Vec3(Math.cos(theta) * r, bottom + f * (top - bottom), Math.sin(theta) * r);
    }

    /**
     * The ground surge: a half-tube ring at radius {@code reach} that follows the sampled terrain height around
     * it, in a fixed grey colour.
     */
    private static void surge(Emitter e, Vec3 c, double reach, double capRadius, int segments, double boil) {
        double tube = Math.max(1.5, capRadius * 0.14);
        int around = Math.max(16, segments);
        // around + 1 entries; ground[j + 1] on the last segment is the closing repeat.
        double[] ground = GroundWall.ring(c.x, c.z, reach, around, c.y);
        int roll = 6;
        for (int j = 0; j < around; j++) {
            double th0 = Math.PI * 2.0 * j / around;
            double th1 = Math.PI * 2.0 * (j + 1) / around;
            for (int k = 0; k < roll; k++) {
                double r0 = Math.PI * k / roll;
                double r1 = Math.PI * (k + 1) / roll;
                // Heights are made relative to the burst, matching the translated pose.
                double g0 = ground[j] - c.y;
                double g1 = ground[j + 1] - c.y;
                Vec3[] q = {surgePoint(reach, tube, th0, r1, boil, g0), surgePoint(reach, tube, th0, r0, boil, g0),
                        surgePoint(reach, tube, th1, r0, boil, g1), surgePoint(reach, tube, th1, r1, boil, g1)};
                Vec3[] n = {new Vec3(Math.cos(th0) * Math.cos(r1), Math.sin(r1), Math.sin(th0) * Math.cos(r1)),
                        new Vec3(Math.cos(th0) * Math.cos(r0), Math.sin(r0), Math.sin(th0) * Math.cos(r0)),
                        new Vec3(Math.cos(th1) * Math.cos(r0), Math.sin(r0), Math.sin(th1) * Math.cos(r0)),
                        new Vec3(Math.cos(th1) * Math.cos(r1), Math.sin(r1), Math.sin(th1) * Math.cos(r1))};
                // Fixed grey at alpha 0.55 with no block light.
                e.quad(q, n, (float) j / around * 16.0F, (float) k / roll,
                        16.0F / around, 1.0F / roll, 0.55F, 0.48F, 0.4F, 0.55F, 0);
            }
        }
    }

    private static Vec3 surgePoint(double reach, double tube, double theta, double roll,
                                   double boil, double ground) {
        // Half-tube cross-section rolled from the inner to the outer side, sitting just into the ground.
        double r = reach - Math.cos(roll) * tube * 1.6;
        double y = Math.sin(roll) * tube * (1.0 + 0.3 * noise(theta * 3.0, roll, boil));
        // Sunk one block so the arc's feet do not float above the ground.
        return new Vec3(Math.cos(theta) * r, ground + y - 1.0, Math.sin(theta) * r);
    }

    // ---- Colour & noise ----------------------------------------------------------------------

    /**
     * Blends from the tinted smoke colour (heat 0) toward the fire colour (heat 1). {@code shade} darkens the
     * smoke per part of the cloud.
     */
    private static float[] colour(State s, double heat, double shade) {
        double smoke = shade;
        // Heat 0 gives the shaded, tinted smoke colour, and heat 1 gives (1, 0.7, 0.46).
        float r = (float) Mth.lerp(heat, 0.46 * smoke * s.tintR(), 1.0);
        float g = (float) Mth.lerp(heat, 0.42 * smoke * s.tintG(), 0.5 + 0.2 * heat);
        float b = (float) Mth.lerp(heat, 0.38 * smoke * s.tintB(), 0.16 + 0.3 * heat * heat);
        return new float[] {r, g, b};
    }

    /** Cheap three-sine smooth noise in [-1, 1]. */
    private static double noise(double a, double b, double time) {
        // The amplitudes sum to 1, which bounds the result to [-1, 1].
        return 0.5 * Math.sin(3.0 * a + 2.3 * b + time * 1.9)
                + 0.3 * Math.sin(7.0 * a - 3.1 * b - time * 2.7 + 1.3)
                + 0.2 * Math.sin(13.0 * a + 5.3 * b + time * 3.9 + 2.9);
    }

    private static double catmull(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        // Uniform Catmull-Rom, which passes through p1 at t = 0 and p2 at t = 1.
        return 0.5 * (2.0 * p1 + (-p0 + p2) * t + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * t2
                + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * t3);
    }
}
