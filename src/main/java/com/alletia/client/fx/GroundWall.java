package com.alletia.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Matrix4f;

/**
 * Shared terrain helpers for the detonation effects.
 */
public final class GroundWall {

    /**
     * Static helpers only; never instantiated.
     */
    private GroundWall() {}

    /** Ground height at a column; no level, an unloaded chunk or a bogus height reads as {@code originY}. */
    public static double groundY(ClientLevel level, double x, double z, double originY) {
        if (level == null) return originY;
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        // Chunk coordinates come from the floored block coordinates, so negative positions shift
        // to the right chunk. An unloaded chunk reads as originY rather than as empty ground.
        if (!level.hasChunk(bx >> 4, bz >> 4)) return originY;
        int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // Bad data: a sentinel far below the burst.
        if (h <= originY - 600.0) return originY;
        return h;
    }

    /**
     * Ground heights around a ring of radius {@code r}, smoothed with a 1-2-1 kernel; the extra last entry
     * repeats the first so the ring closes.
     */
    public static double[] ring(double cx, double cz, double r, int segments, double originY) {
        ClientLevel level = Minecraft.getInstance().level;
        double[] raw = new double[segments];
        for (int i = 0; i < segments; i++) {
            double a = Math.PI * 2.0 * i / segments;
            raw[i] = groundY(level, cx + Math.cos(a) * r, cz + Math.sin(a) * r, originY);
        }
        // One entry longer than the sample count, because wall() and the surge read ground[i + 1]
        // for the last segment.
        double[] out = new double[segments + 1];
        for (int i = 0; i < segments; i++)
            out[i] = (raw[(i + segments - 1) % segments] + raw[i] * 2.0 + raw[(i + 1) % segments]) * 0.25;
        out[segments] = out[0];
        return out;
    }

    /**
     * Appends a terrain-conforming wall: alpha 0 at {@code below} under the ground ring, ramping over a hem of
     * about 1/5 of the total height to {@code maxAlpha}, then fading to 0 at {@code height} above the ground.
     */
    public static void wall(Matrix4f pose, VertexConsumer buffer, double cx, double cz, double r,
            double[] ground, double below, double height, float red, float green, float blue, float maxAlpha) {
        // Expects the array from ring(), where the last entry repeats the first.
        int segments = ground.length - 1;
        // The hem is at least 1.5 blocks. For example, below 4 and height 20 give a hem of 4.8.
        double hem = Math.max(1.5, (below + height) * 0.2);
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            float x0 = (float) (cx + Math.cos(a0) * r), z0 = (float) (cz + Math.sin(a0) * r);
            float x1 = (float) (cx + Math.cos(a1) * r), z1 = (float) (cz + Math.sin(a1) * r);
            // Each corner follows its own ground sample, so the wall bends with the terrain rather
            // than staying level.
            float b0 = (float) (ground[i] - below), b1 = (float) (ground[i + 1] - below);
            float m0 = (float) (ground[i] - below + hem), m1 = (float) (ground[i + 1] - below + hem);
            float t0 = (float) (ground[i] + height), t1 = (float) (ground[i + 1] + height);
            // base (alpha 0) -> hem (maxAlpha)
            buffer.addVertex(pose, x0, b0, z0).setColor(red, green, blue, 0f);
            buffer.addVertex(pose, x1, b1, z1).setColor(red, green, blue, 0f);
            buffer.addVertex(pose, x1, m1, z1).setColor(red, green, blue, maxAlpha);
            buffer.addVertex(pose, x0, m0, z0).setColor(red, green, blue, maxAlpha);
            // hem (maxAlpha) -> top (alpha 0)
            buffer.addVertex(pose, x0, m0, z0).setColor(red, green, blue, maxAlpha);
            buffer.addVertex(pose, x1, m1, z1).setColor(red, green, blue, maxAlpha);
            buffer.addVertex(pose, x1, t1, z1).setColor(red, green, blue, 0f);
            buffer.addVertex(pose, x0, t0, z0).setColor(red, green, blue, 0f);
        }
    }
}
