/*
 * Draws a hostile entity entirely from glowing cubes and rings on one glow buffer, coloured by the
 * arsenal spec the entity carries. drawEntity reads the spec's secondary and glow colours and a
 * smooth tick time, then either hands off to mothership for the large disc-shaped kind or builds a
 * pulsing core with two orbiting cube rings, shrunk for drones. Each transform sits inside a
 * pushPose and popPose pair.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alletia.client.fx.CorruptDraw;
import com.alletia.client.fx.FxRenderTypes;
import com.alletia.entity.CorruptHeraldEntity;
import com.alletia.warhead.CorruptArsenal;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import org.joml.Matrix4f;

public class CorruptHeraldRenderer extends ModEntityRenderer<CorruptHeraldEntity> {

    public CorruptHeraldRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 1.5F;
    }

    @Override
    protected void drawEntity(CorruptHeraldEntity e, float pt, PoseStack p, MultiBufferSource buffers, int light) {
        CorruptArsenal.Spec s = CorruptArsenal.byIndex(e.spec());
        float[] c2 = s.rgb(s.secondary());
        float[] c3 = s.rgb(s.glow());
        float t = e.tickCount + pt;
        // While the hurt flash runs, 0.5 is taken off the glow colour's green and blue channels,
        // tinting the core toward red.
        float hurt = e.hurtFlash > 0 ? 0.5F : 0;
        VertexConsumer out = buffers.getBuffer(FxRenderTypes.GLOW);

        if (e.kind() == CorruptHeraldEntity.MOTHERSHIP) {
            mothership(e, t, p, out, c2, c3, hurt);
            return;
        }

        p.pushPose();
        p.translate(0, 1.6, 0);
        float scale = e.kind() == CorruptHeraldEntity.DRONE ? 0.45F : 1.0F;
        p.scale(scale, scale, scale);

        // Pulse swings between 0.85 and 1.15 with a period of about 25 ticks (2π / 0.25).
        float pulse = 1.0F + 0.15F * (float) Math.sin(t * 0.25);
        // Tumbling core: a bright inner cube inside a faint outer cube.
        p.pushPose();
        p.rotate(Axis.YP.rotationDegrees(t * 3.0F));
        p.rotate(Axis.XP.rotationDegrees(t * 1.7F));
        CorruptDraw.cube(p, out, 1.6F * pulse, c3[0], c3[1] - hurt, c3[2] - hurt, 0.90f);
        CorruptDraw.cube(p, out, 2.4F * pulse, c2[0], c2[1], c2[2], 0.35f);
        p.popPose();
        // Two tilted rings of small cubes orbiting the core in opposite directions.
        for (int i = 0; i < 2; i++) {
            int segs = i == 0 ? 8 : 12;
            float r = i == 0 ? 2.6F : 3.8F;
            for (int k = 0; k < segs; k++) {
                p.pushPose();
                // Ring 0 spaces 8 cubes 45 degrees apart turning at 2.4 degrees per tick; ring 1
                // spaces 12 cubes 30 degrees apart turning the other way at 1.6.
                p.rotate(Axis.YP.rotationDegrees(t * (i == 0 ? 2.4F : -1.6F) + k * 360f / segs));
                p.rotate(Axis.ZP.rotationDegrees(i == 0 ? 18 : -24));
                // The counter steps every 2 ticks and repeats every 23 steps, so each cube sits
                // 0.8 further out for 2 ticks in every 46; adding k*7 staggers which cube jumps.
                float shift = ((int) (t * 0.5F) + k * 7) % 23 == 0 ? 0.8F : 0.0F; // periodic pixel jump
                p.translate(r + shift, (float) Math.sin(t * 0.1 + k) * 0.4F, 0);
                p.rotate(Axis.XP.rotationDegrees(t * 6.0F + k * 40));
                CorruptDraw.cube(p, out, i == 0 ? 0.6F : 0.4F, c2[0], c2[1], c2[2], 0.85f);
                p.popPose();
            }
        }
        p.popPose();
    }

    private static void mothership(CorruptHeraldEntity e, float t, PoseStack p, VertexConsumer out,
                                   float[] c2, float[] c3, float hurt) {
        p.pushPose();
        p.rotate(Axis.YP.rotationDegrees(t * 0.6F));
        // m is the top pose's matrix after the yaw, and the rings are drawn from it before the
        // core's translate and scale below change that same pose.
        Matrix4f m = p.last().pose();
        // Four disc rings (tiered).
        for (int i = 0; i < 4; i++) {
            // Inner radii run 4, 8.5, 13 and 17.5, each 4.5 wide, so the tiers meet edge to edge
            // out to 22, each 0.6 lower than the last.
            float r0 = 4.0F + i * 4.5F;
            CorruptDraw.ring(m, out, 0, -i * 0.6, 0, r0, r0 + 4.5F, 48,
                    c2[0] * 0.6f, c2[1] * 0.6f, c2[2] * 0.6f, 0.85f, 0.85f);
            CorruptDraw.ring(m, out, 0, -i * 0.6 - 0.05, 0, r0, r0 + 4.5F, 48,
                    0.08f, 0.08f, 0.10f, 0.90f, 0.90f);
        }
        // Central glowing disc underneath.
        CorruptDraw.ring(m, out, 0, -2.5, 0, 0, 6.0F, 32, c3[0], c3[1] - hurt, c3[2] - hurt, 0.9f, 0.2f);
        // Orbiting cubes.
        for (int i = 0; i < 16; i++) {
            p.pushPose();
            p.rotate(Axis.YP.rotationDegrees(i * 22.5F + t * 3.0F));
            p.translate(19.0, -1.0, 0);
            // The step advances every 4 ticks, so one cube in four is white and the white ones
            // move on by one cube each step.
            boolean nearer = (((int) (t / 4.0F)) + i) % 4 == 0;
            CorruptDraw.cube(p, out, 0.9F, nearer ? 1f : c3[0], nearer ? 1f : c3[1], nearer ? 1f : c3[2], 0.95f);
            p.popPose();
        }
        // Core block.
        p.translate(0, 2.0, 0);
        p.scale(1.0F, 0.5F, 1.0F);
        CorruptDraw.cube(p, out, 7.0F, c3[0], c3[1], c3[2], 0.45f);
        p.popPose();
    }
}
