package com.alletia.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Shared flame and beam geometry built from tapered cones. All geometry is
 * around local Z, centred on the pose origin. The segment count is fixed.
 */
public final class PlumeRenderer {

    /**
     * Every cone emits this many quads (four vertices each), so one plume call adds 14 × (4 + 2·5)
     * = 196 quads at most.
     */
    private static final int SEGMENTS = 14;

    private PlumeRenderer() {}

    /**
     * Engine exhaust: a pale hot core cone, an orange inner column and a wider
     * orange sheath, all flickering axially with {@code time}, plus a row of
     * shock diamonds. Faces exhaust straight back along −Z from the pose origin.
     */
    public static void plume(
            PoseStack poseStack,
            VertexConsumer buffer,
            float radius,
            float length,
            float time,
            float intensity) {
        Matrix4f pose = poseStack.last().pose();

        // Axial flicker: low-frequency lick plus a small fast tremble.
        float flicker = 1f + 0.09f * Mth.sin(time * 3.7f) + 0.05f * Mth.sin(time * 11.3f + 1.3f);
        // Intensity scales only the length: 0 leaves 40% of it and 1 the full length, so length 10
        // at intensity 0.5 with no flicker gives 7. It is not clamped here, so values above 1
        // lengthen the plume past its nominal length.
        float len = length * flicker * (0.4f + 0.6f * intensity);
        // Only the colours' alpha uses the clamped value, so negative or over-bright intensity
        // cannot push alpha outside 0..1.
        float a = Mth.clamp(intensity, 0f, 1f);

        // Outer sheath (orange), widest, most transparent, longest tail.
        cone(
                pose,
                buffer,
                0f,
                radius * 1.05f,
                -len * 0.45f,
                radius * 2.3f,
                1f,
                0.52f,
                0.16f,
                0.34f * a,
                1f,
                0.42f,
                0.10f,
                0.22f * a);
        // Starts at exactly the first sheath cone's end radius, z and colour, so the two pieces
        // join without a seam.
        cone(
                pose,
                buffer,
                -len * 0.45f,
                radius * 2.3f,
                -len,
                radius * 3.6f,
                1f,
                0.42f,
                0.10f,
                0.22f * a,
                0.9f,
                0.25f,
                0.06f,
                0f);

        // Hot inner column (white-orange near the nozzle fading to dim orange).
        float midLen = len * 0.62f * (1f + 0.06f * Mth.sin(time * 7.1f));
        cone(
                pose,
                buffer,
                0f,
                radius * 0.92f,
                -midLen,
                radius * 1.5f,
                1f,
                0.82f,
                0.38f,
                0.55f * a,
                1f,
                0.55f,
                0.14f,
                0f);

        // Short pale core narrowing away from the nozzle.
        float coreLen = len * 0.26f;
        cone(
                pose,
                buffer,
                0f,
                radius * 0.78f,
                -coreLen,
                radius * 0.30f,
                1f,
                0.98f,
                0.90f,
                0.95f * a,
                1f,
                0.9f,
                0.65f,
                0.50f * a);

        // Shock diamonds: a string of small bright rings inside the core column.
        float diamSpacing = Math.max(0.25f, radius * 1.55f);
        // The loop also stops early once a diamond would sit beyond 70% of the flame length.
        int diamonds = 5;
        for (int i = 0; i < diamonds; i++) {
            // Diamonds start 70% of the way down the core and step further back along −Z, offset
            // by 0.6 of a spacing.
            float z = -coreLen * 0.7f - diamSpacing * (i + 0.6f);
            if (-z > len * 0.7f) {
                break;
            }
            // Index 0 is at full strength and index 4 at 0.2, times alpha, with a 0.75..1 shimmer
            // phased per diamond.
            float falloff = (1f - i / (float) diamonds) * a * (0.75f + 0.25f * Mth.sin(time * 5.3f + i));
            // Half the diamond's length along the axis; the ring sits at z with the tips dh either
            // side.
            float dh = diamSpacing * 0.42f;
            // Each diamond is 0.06 of the radius narrower: 0.55 down to 0.31 at index 4, so it
            // stays positive while diamonds is 5.
            float dr = radius * (0.55f - i * 0.06f);
            // Two cones meeting at their widest point form one diamond.
            cone(
                    pose,
                    buffer,
                    z + dh,
                    radius * 0.08f,
                    z,
                    dr,
                    1f,
                    0.95f,
                    0.85f,
                    0.10f * falloff,
                    1f,
                    0.93f,
                    0.78f,
                    0.85f * falloff);
            // Mirror of the cone above; the colours are swapped so the bright ring is shared and
            // both tips fade.
            cone(
                    pose,
                    buffer,
                    z,
                    dr,
                    z - dh,
                    radius * 0.08f,
                    1f,
                    0.93f,
                    0.78f,
                    0.85f * falloff,
                    1f,
                    0.95f,
                    0.85f,
                    0.10f * falloff);
        }
    }

    /**
     * A beam along +Z in two sections, going from {@code radiusStart} to
     * {@code radiusEnd} and fading out towards the far end.
     */
    public static void beam(
            PoseStack poseStack,
            VertexConsumer buffer,
            float length,
            float radiusStart,
            float radiusEnd,
            float r,
            float g,
            float b,
            float alpha) {
        // Both sections use the same 0.35-length split point and mid radius, so keep the two calls
        // in step.
        Matrix4f pose = poseStack.last().pose();
        // Near section: full alpha fading to a little over half.
        cone(
                pose,
                buffer,
                0f,
                radiusStart,
                length * 0.35f,
                (radiusStart + radiusEnd) * 0.45f,
                r,
                g,
                b,
                alpha,
                r,
                g,
                b,
                alpha * 0.55f);
        // The mid radius is 0.45 of the sum, 90% of the mean: start 1 and end 1 give 0.9, so the
        // beam pinches slightly between its sections.
        cone(
                pose,
                buffer,
                length * 0.35f,
                (radiusStart + radiusEnd) * 0.45f,
                length,
                radiusEnd,
                r,
                g,
                b,
                alpha * 0.55f,
                r,
                g,
                b,
                0f);
    }

    /** A faint glow shell fading from the rim towards both tips. */
    public static void halo(PoseStack poseStack, VertexConsumer buffer, float radius, float r, float g, float b, float a) {
        Matrix4f pose = poseStack.last().pose();
        // Two cones joined at their base form a double cone around the origin.
        cone(pose, buffer, 0f, radius, radius, 0f, r, g, b, a, r, g, b, 0f);
        // The tips lie at ±radius on Z, so the shell is as long as it is wide.
        cone(pose, buffer, 0f, radius, -radius, 0f, r, g, b, a, r, g, b, 0f);
    }

    /** Append a tapered cone: radius {@code r0} at {@code z0}, {@code r1} at {@code z1}. */
    static void cone(
            Matrix4f pose,
            VertexConsumer buffer,
            float z0,
            float r0,
            float z1,
            float r1,
            float c0r,
            float c0g,
            float c0b,
            float c0a,
            float c1r,
            float c1g,
            float c1b,
            float c1a) {
        // Only position and colour are written per vertex, and every four vertices form one quad.
        for (int i = 0; i < SEGMENTS; i++) {
            // The last segment ends at a full turn, so the ring closes back on the first segment's
            // edge.
            float a0 = 6.2831855f * i / SEGMENTS;
            float a1 = 6.2831855f * (i + 1) / SEGMENTS;
            float cos0 = Mth.cos(a0);
            float sin0 = Mth.sin(a0);
            float cos1 = Mth.cos(a1);
            float sin1 = Mth.sin(a1);
            // Quad: (a0,z0) -> (a1,z0) -> (a1,z1) -> (a0,z1)
            buffer.addVertex(pose, cos0 * r0, sin0 * r0, z0).setColor(c0r, c0g, c0b, c0a);
            buffer.addVertex(pose, cos1 * r0, sin1 * r0, z0).setColor(c0r, c0g, c0b, c0a);
            buffer.addVertex(pose, cos1 * r1, sin1 * r1, z1).setColor(c1r, c1g, c1b, c1a);
            buffer.addVertex(pose, cos0 * r1, sin0 * r1, z1).setColor(c1r, c1g, c1b, c1a);
        }
    }
}
