/*
 * Renders a debris entity as a single cube tinted with the map colour of its carried block state,
 * turned by its interpolated yaw and then its pitch about the cube's centre.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.client.vehicle.VehicleMesh;
import com.alletia.entity.DebrisEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Draws flying debris as a tumbling block in the map colour of the block state it carries.
 */
public class DebrisRenderer extends ModEntityRenderer<DebrisEntity> {

    public DebrisRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.3F;
    }

    @Override
    protected void drawEntity(DebrisEntity entity, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Tumbles about the middle of its 0.98 hitbox.
        poseStack.translate(0.0, 0.49, 0.0);
        // Yaw first, then pitch, each interpolated between last and current tick with rotLerp so
        // wrap-around past 360 degrees does not spin the cube.
        poseStack.rotate(Axis.YP.rotationDegrees(Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        poseStack.rotate(Axis.XP.rotationDegrees(Mth.rotLerp(partialTick, entity.xRotO, entity.getXRot())));
        // The map colour gives only RGB, so full alpha is OR'd in to keep the cube opaque.
        int colour = 0xFF000000 | entity.state().getMapColor(entity.level(), entity.blockPosition()).col;
        // A box from -0.49 to 0.49 on each axis is a 0.98 cube centred on the translated pivot,
        // tinted white so the colour comes through.
        new VehicleMesh().begin(poseStack, buffer, RenderTypes.entityCutout(VehicleMesh.TEXTURE),
                packedLight, OverlayTexture.NO_OVERLAY, true)
                .colour(colour).box(-0.49, -0.49, -0.49, 0.49, 0.49, 0.49, VehicleMesh.WHITE);
        // Pairs with the push above so these transforms do not leak into later renders.
        poseStack.popPose();
    }
}
