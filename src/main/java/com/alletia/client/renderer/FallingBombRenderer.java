package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.entity.FallingBombEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Draws a dropped bomb: its warhead centred in the hitbox with the nose along the flight path.
 */
public class FallingBombRenderer extends ModEntityRenderer<FallingBombEntity> {

    public FallingBombRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.4F;
    }

    @Override
    protected void drawEntity(FallingBombEntity entity, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // Centre of the 0.9 hitbox.
        poseStack.translate(0.0, 0.45, 0.0);
        // The bomb's yaw is atan2(-vx, vz), the mirror of the missile's, so -yaw - 90 lines the
        // mesh's X axis up with the velocity; pitch then tips the nose down while falling.
        poseStack.rotate(Axis.YP.rotationDegrees(-yaw - 90.0F));
        poseStack.rotate(Axis.ZP.rotationDegrees(pitch));
        WarheadRenderer.renderCentred(entity.warhead(), poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    @Override
    protected double cullingMargin() {
        // Half the longest display length a bomb gets.
        return 3.5D;
    }
}
