package com.alletia.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alletia.client.model.WarheadMesh;
import com.alletia.client.renderer.MultiBufferSource;
import com.alletia.warhead.CorruptArsenal;
import com.alletia.warhead.Warhead;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Extra visuals for corrupted warhead models: a pulsing tint, a glowing shell, rings, orbiting
 * particles and lightning, all animated on the wall clock.
 */
public final class CorruptItemFx {

    private CorruptItemFx() {}

    /** Animation time in ticks (50 ms), wrapping every hour. */
    private static float now() {
        // Wrapping hourly keeps the float exact, since the largest value is 72000. The animation
        // jumps once at the wrap.
        return (System.currentTimeMillis() % 3_600_000L) / 50f;
    }

    /**
     * The ARGB colour for the warhead: its own colour when not corrupted, otherwise a slow blend
     * between the spec's primary and secondary colours with occasional flashes of the glow colour.
     */
    public static int colour(Warhead warhead) {
        CorruptArsenal.Spec spec = warhead.is(Warhead.Trait.CORRUPTED) ? CorruptArsenal.byId(warhead.id()) : null;
        if (spec == null) return 0xFF000000 | warhead.colour();
        float t = now();
        float glow = 0.5f + 0.5f * (float) Math.sin(t * 0.15);
        // The decision is made every 2 ticks, and a flash shows the glow colour whenever the hash
        // exceeds 0.94.
        if (CorruptEffects.CorruptTerrainNoise.hash((long) (t / 2f), spec.index()) > 0.94) return 0xFF000000 | spec.glow();
        // The blend moves at most 45% of the way toward the secondary colour.
        return 0xFF000000 | lerp(spec.primary(), spec.secondary(), glow * 0.45f);
    }

    /** Draws the corrupted effects around the mesh; does nothing for warheads that are not corrupted. */
    public static void decorate(Warhead warhead, WarheadMesh mesh, PoseStack poseStack, MultiBufferSource buffers) {
        if (!warhead.is(Warhead.Trait.CORRUPTED)) return;
        CorruptArsenal.Spec spec = CorruptArsenal.byId(warhead.id());
        if (spec == null) return;
        float t = now();
        VertexConsumer out = buffers.getBuffer(FxRenderTypes.GLOW);
        float[] sec = spec.rgb(spec.secondary());
        float[] glow = spec.rgb(spec.glow());

        // centre and extents of the mesh
        float cx = (mesh.minX() + mesh.maxX()) / 2f;
        float cy = (mesh.minY() + mesh.maxY()) / 2f;
        float cz = (mesh.minZ() + mesh.maxZ()) / 2f;
        float len = mesh.maxX() - mesh.minX();
        float thick = Math.max(mesh.maxY() - mesh.minY(), mesh.maxZ() - mesh.minZ());
        float size = Math.max(len, thick);

        poseStack.pushPose();
        // Every effect below is placed relative to the mesh centre.
        poseStack.translate(cx, cy, cz);

        // 1. breathing translucent shells around the body
        float breath = 0.5f + 0.5f * (float) Math.sin(t * 0.25);
        poseStack.pushPose();
        poseStack.scale(len * 1.08f, thick * 1.15f, thick * 1.15f);
        CorruptDraw.cube(poseStack, out, 1f, sec[0], sec[1], sec[2], 0.10f + 0.12f * breath);
        // The scales compound, so the outer shell is 1.08*1.08 ≈ 1.17 times the length and
        // 1.15*1.12 ≈ 1.29 times the thickness.
        poseStack.scale(1.08f, 1.12f, 1.12f);
        CorruptDraw.cube(poseStack, out, 1f, glow[0], glow[1], glow[2], 0.05f + 0.06f * breath);
        poseStack.popPose();

        // 2. two spinning rings sliding along the body
        for (int i = 0; i < 2; i++) {
            poseStack.pushPose();
            // The rings are half a cycle apart, so they slide in opposite directions, each moving
            // up to 35% of the length from the centre.
            float offset = (float) Math.sin(t * 0.08 + i * Math.PI) * len * 0.35f;
            poseStack.translate(offset, 0f, 0f);
            poseStack.rotate(Axis.XP.rotationDegrees(t * (8 + i * 5)));
            poseStack.rotate(Axis.ZP.rotationDegrees(90f + 20f * (i == 0 ? 1 : -1)));
            float r = thick * (0.75f + 0.1f * i);
            Matrix4f p = poseStack.last().pose();
            CorruptDraw.ring(p, out, 0.0, 0.0, 0.0, r, r + thick * 0.08f, 28,
                    i == 0 ? glow[0] : sec[0], i == 0 ? glow[1] : sec[1], i == 0 ? glow[2] : sec[2], 0.85f, 0.85f);
            poseStack.popPose();
        }

        // 3. small orbiting cubes
        for (int i = 0; i < 6; i++) {
            poseStack.pushPose();
            // The six cubes start 60° apart on the orbit.
            double a = t * 0.12 + i * Math.PI / 3;
            float px = (float) Math.sin(a * 0.7 + i) * len * 0.50f;
            float py = (float) Math.cos(a) * thick * 0.95f;
            float pz = (float) Math.sin(a) * thick * 0.95f;
            poseStack.translate(px, py, pz);
            poseStack.rotate(Axis.YP.rotationDegrees(t * 12f));
            CorruptDraw.cube(poseStack, out, size * 0.035f, glow[0], glow[1], glow[2], 0.95f);
            poseStack.popPose();
        }

        // 4. jagged lightning arcs from the surface outwards, changing every 3 ticks
        long bolt = (long) (t / 3f);
        // Taken after the inner pops, so the arcs use the centred frame without any ring or cube
        // transform.
        Matrix4f pose = poseStack.last().pose();
        for (int b = 0; b < 3; b++) {
            // The spec index is part of the seed, so different specs show different arcs at the
            // same moment.
            if (CorruptEffects.CorruptTerrainNoise.hash(bolt, b + spec.index() * 7) < 0.30) continue;
            Vector3f a = surface(bolt, b * 10, len, thick);
            // Arcs end on a cylinder 1.6 times thicker, so they point outwards from the body.
            Vector3f c = surface(bolt, b * 10 + 5, len, thick * 1.6f);
            int segs = 6;
            Vector3f prev = a;
            for (int s = 1; s <= segs; s++) {
                float k = (float) s / segs;
                Vector3f next = new Vector3f(a).lerp(c, k);
                // The last point is not jittered, so every arc ends exactly at c.
                if (s < segs) {
                    float j = thick * 0.35f;
                    next.add((float) (CorruptEffects.CorruptTerrainNoise.hash(bolt, b * 50 + s) - 0.5) * j,
                             (float) (CorruptEffects.CorruptTerrainNoise.hash(bolt, b * 50 + s + 17) - 0.5) * j,
                             (float) (CorruptEffects.CorruptTerrainNoise.hash(bolt, b * 50 + s + 33) - 0.5) * j);
                }
                // white core inside a wider glow
                segment(pose, out, prev, next, size * 0.012f, 1f, 1f, 1f, 1f);
                segment(pose, out, prev, next, size * 0.030f, glow[0], glow[1], glow[2], 0.6f);
                prev = next;
            }
        }

        poseStack.popPose();
    }

    /** A pseudo-random point on a cylinder of the given length and diameter around the X axis. */
    private static Vector3f surface(long bolt, int base, float len, float thick) {
        double a = CorruptEffects.CorruptTerrainNoise.hash(bolt, base) * Math.PI * 2;
        double x = (CorruptEffects.CorruptTerrainNoise.hash(bolt, base + 1) - 0.5) * len;
        return new Vector3f((float) x, (float) Math.cos(a) * thick * 0.5f, (float) Math.sin(a) * thick * 0.5f);
    }

    /** A beam from {@code a} to {@code b} drawn as two crossed quads of half-width {@code w}. */
    private static void segment(Matrix4f pose, VertexConsumer out, Vector3f a, Vector3f b,
                                float w, float r, float g, float bl, float alpha) {
        Vector3f dir = new Vector3f(b).sub(a);
        // A zero-length segment would normalise to NaN, so it is skipped.
        if (dir.lengthSquared() < 1e-8f) return;
        // The helper axis is picked away from the beam direction, so the cross product cannot be
        // zero.
        Vector3f up = Math.abs(dir.y) > Math.abs(dir.x) ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f s1 = new Vector3f(dir).cross(up).normalize(w);
        // s2 is perpendicular to both the beam and s1, so the two quads cross and the beam shows
        // from any side.
        Vector3f s2 = new Vector3f(dir).cross(s1).normalize(w);
        for (Vector3f s : new Vector3f[] {s1, s2}) {
            out.addVertex(pose, a.x - s.x, a.y - s.y, a.z - s.z).setColor(r, g, bl, alpha);
            out.addVertex(pose, a.x + s.x, a.y + s.y, a.z + s.z).setColor(r, g, bl, alpha);
            out.addVertex(pose, b.x + s.x, b.y + s.y, b.z + s.z).setColor(r, g, bl, alpha);
            out.addVertex(pose, b.x - s.x, b.y - s.y, b.z - s.z).setColor(r, g, bl, alpha);
        }
    }

    /**
     * Blends each RGB channel linearly and drops alpha. k should be between 0 and 1.
     */
    private static int lerp(int a, int b, float k) {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * k);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * k);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
        return (r << 16) | (g << 8) | bl;
    }
}
