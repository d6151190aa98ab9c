package com.alletia.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/**
 * Glow-layer primitives for the corrupted effects: cubes, flat rings and vertical columns, all
 * written as position + colour quads.
 */
public final class CorruptDraw {

    /**
     * Static helpers only; never instantiated.
     */
    private CorruptDraw() {}

    /** A cube of edge {@code size} centred on the pose origin. */
    public static void cube(PoseStack poseStack, VertexConsumer out, float size, float r, float g, float b, float a) {
        Matrix4f pose = poseStack.last().pose();
        float h = size / 2f;
        // Each row is one face, its four corners as x, y, z triples.
        float[][] faces = {
                {-h, -h, h, h, -h, h, h, h, h, -h, h, h},
                {h, -h, -h, -h, -h, -h, -h, h, -h, h, h, -h},
                {h, -h, h, h, -h, -h, h, h, -h, h, h, h},
                {-h, -h, -h, -h, -h, h, -h, h, h, -h, h, -h},
                {-h, h, h, h, h, h, h, h, -h, -h, h, -h},
                {-h, -h, -h, h, -h, -h, h, -h, h, -h, -h, h}
        };
        for (float[] f : faces) {
            for (int i = 0; i < 12; i += 3) out.addVertex(pose, f[i], f[i + 1], f[i + 2]).setColor(r, g, b, a);
        }
    }

    /**
     * A flat horizontal annulus around (cx, cy, cz); an inner radius of 0 gives a disc. Alpha runs
     * from {@code aInner} at the inner edge to {@code aOuter} at the outer edge.
     */
    public static void ring(Matrix4f pose, VertexConsumer out, double cx, double cy, double cz,
                            float inner, float outer, int segments,
                            float r, float g, float b, float aInner, float aOuter) {
        float y = (float) cy;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            out.addVertex(pose, (float) (cx + c0 * inner), y, (float) (cz + s0 * inner)).setColor(r, g, b, aInner);
            out.addVertex(pose, (float) (cx + c1 * inner), y, (float) (cz + s1 * inner)).setColor(r, g, b, aInner);
            out.addVertex(pose, (float) (cx + c1 * outer), y, (float) (cz + s1 * outer)).setColor(r, g, b, aOuter);
            out.addVertex(pose, (float) (cx + c0 * outer), y, (float) (cz + s0 * outer)).setColor(r, g, b, aOuter);
        }
    }

    /**
     * A vertical tube of the given radius from {@code y0} to {@code y1} at (x, z), with alpha
     * {@code a0} at y0 and {@code a1} at y1.
     */
    public static void column(Matrix4f pose, VertexConsumer out, double x, double y0, double y1, double z,
                              float radius, int segments,
                              float r, float g, float b, float a0, float a1) {
        float bottom = (float) y0, top = (float) y1;
        for (int i = 0; i < segments; i++) {
            double b0 = Math.PI * 2.0 * i / segments;
            double b1 = Math.PI * 2.0 * (i + 1) / segments;
            float x0 = (float) (x + Math.cos(b0) * radius), z0 = (float) (z + Math.sin(b0) * radius);
            float x1 = (float) (x + Math.cos(b1) * radius), z1 = (float) (z + Math.sin(b1) * radius);
            out.addVertex(pose, x0, bottom, z0).setColor(r, g, b, a0);
            out.addVertex(pose, x1, bottom, z1).setColor(r, g, b, a0);
            out.addVertex(pose, x1, top, z1).setColor(r, g, b, a1);
            out.addVertex(pose, x0, top, z0).setColor(r, g, b, a1);
        }
    }
}
