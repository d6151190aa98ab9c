package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.client.fx.FxRenderTypes;
import com.alletia.client.fx.PlumeRenderer;
import com.alletia.client.model.ProceduralRocketModel;
import com.alletia.entity.HeavyRocketEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** The heavy rockets: the procedural rocket stack, plus flame plumes under the burning
 *  stage and the boosters once the rocket is firing. */
public class HeavyRocketRenderer extends ModEntityRenderer<HeavyRocketEntity> {

    public HeavyRocketRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 1.5F;
    }

    @Override
    protected void drawEntity(HeavyRocketEntity rocket, float partialTicks, PoseStack pose,
                              MultiBufferSource buffers, int packedLight) {
        ProceduralRocketModel model = ProceduralRocketModel.of(rocket.type());
        int dropped = rocket.dropped();
        model.renderStack(pose, buffers.getBuffer(model.renderType()), packedLight,
            OverlayTexture.NO_OVERLAY, dropped);
        // Phases below 2 draw only the stack; plumes start at phase 2.
        if (rocket.phase() < HeavyRocketEntity.IGNITION) {
            return;
        }
        float time = rocket.tickCount + partialTicks;
        boolean launch = rocket.phase() == HeavyRocketEntity.CLIMB;
        // Throttle: full while climbing, otherwise spooling up over 30 ticks.
        float throttle = launch ? 1.0F
            : Math.min(1.0F, (rocket.phaseAge() + partialTicks) / 30.0F);
        // Plumes are 85% of the rocket's height while climbing and 35% otherwise; a height of 40
        // gives 34 or 14.
        float height = rocket.type().height * (launch ? 0.85F : 0.35F);
        // Flames under the burning stage, plus the boosters while they are still attached.
        int burning = model.burningPiece(dropped);
        flames(pose, buffers, model.nozzles(burning), rocket.type().stageBottom(burning),
            height, time, throttle);
        // Booster plumes start at y 0, are 80% as long, and run 3 ticks ahead so they don't pulse
        // in step with the stage flames.
        if (!model.dropped(model.boosterPiece(), dropped)) {
            flames(pose, buffers, model.nozzles(model.boosterPiece()), 0.0F, height * 0.8F,
                time + 3.0F, throttle);
        }
    }

    /** One plume per nozzle, starting no lower than the given bottom. */
    private static void flames(PoseStack pose, MultiBufferSource buffers, float[] nozzles,
                               float bottom, float height, float time, float throttle) {
        // Nozzles come in groups of four: x, y, z, radius.
        for (int i = 0; i < nozzles.length; i += 4) {
            pose.pushPose();
            // Clamping to the stage bottom keeps a plume from starting below the burning stage.
            pose.translate(nozzles[i], Math.max(bottom, nozzles[i + 1]), nozzles[i + 2]);
            // The rotation comes after the translate so the plume turns about its own nozzle.
            pose.rotate(Axis.XP.rotationDegrees(-90.0F));
            // Offsetting time by the array index (0, 4, 8, ...) staggers each nozzle's animation.
            PlumeRenderer.plume(pose, buffers.getBuffer(FxRenderTypes.GLOW), nozzles[i + 3],
                height, time + i, throttle);
            // Popping per nozzle keeps one nozzle's offset out of the next.
            pose.popPose();
        }
    }

    @Override
    protected double cullingMargin() {
        return 70.0;
    }

    @Override
    public boolean shouldRender(HeavyRocketEntity rocket, Frustum frustum, double camX,
                                double camY, double camZ, float partialTicks) {
        // Own frustum test against the rocket's culling box.
        return rocket.shouldRender(camX, camY, camZ)
            && frustum.isVisible(rocket.cullingBox());
    }
}
