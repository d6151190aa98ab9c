/*
 * Draws a flying missile: its warhead mesh turned to the entity's interpolated yaw and pitch, an
 * exhaust plume at its tail, and, when the missile has a corrupt arsenal spec, extra world,
 * animation and decoration effects from CorruptMissileFx. renderCentred centres the warhead along
 * the mesh's X axis, so the plume is placed half the display length back from the middle.
 * shouldRender tests a grown box rather than the bare hitbox.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.client.model.WarheadMesh;
import com.alletia.entity.MissileEntity;
import com.alletia.warhead.CorruptArsenal;
import com.alletia.warhead.WarheadShape;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

public class MissileRenderer extends ModEntityRenderer<MissileEntity> {

    public MissileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.6F;
    }

    @Override
    protected void drawEntity(MissileEntity entity, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffer, int packedLight) {
        CorruptArsenal.Spec corrupt = com.alletia.client.fx.CorruptMissileFx.spec(entity);
        if (corrupt != null) {
            // World effects are drawn before the yaw and pitch rotations, so they are not turned
            // with the missile.
            com.alletia.client.fx.CorruptMissileFx.drawWorld(
                    entity, corrupt, poseStack, buffer, partialTick);
        }
        poseStack.pushPose();
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // The mesh's length runs along X, which is why yaw is offset by 90 degrees and pitch is
        // applied about Z.
        poseStack.rotate(Axis.YP.rotationDegrees(yaw - 90.0F));
        poseStack.rotate(Axis.ZP.rotationDegrees(pitch));

        int packed = OverlayTexture.NO_OVERLAY;
        if (corrupt != null) {
            // The extra push confines whatever animate applies to the warhead and its extras;
            // animate's return value replaces the plain overlay.
            poseStack.pushPose();
            packed = com.alletia.client.fx.CorruptMissileFx.animate(
                    entity, corrupt, poseStack, partialTick, packed);
            WarheadRenderer.renderCentred(entity.warhead(), poseStack, buffer, 15728880, packed);
            com.alletia.client.fx.CorruptMissileFx.drawExtras(
                    entity, corrupt, poseStack, buffer, partialTick,
                    WarheadShape.displayLength(entity.warhead()));
            poseStack.popPose();
        } else {
            WarheadRenderer.renderCentred(entity.warhead(), poseStack, buffer, 15728880, packed);
        }
        WarheadMesh mesh = WarheadRenderer.mesh(entity.warhead());
        // Half the mesh's height in world units, e.g. a 0.5-tall mesh at scale 2 gives 0.5, then
        // 0.4 after the 0.8 factor, never below 0.18.
        float radius = (mesh.maxY() - mesh.minY()) * 0.5F * WarheadRenderer.worldScale(entity.warhead());
        double length = WarheadShape.displayLength(entity.warhead());
        // After 55% of its progress the burn factor drops to 0.55.
        float burnFactor = entity.progress() < 0.55F ? 1.0F : 0.55F;
        // Move to the tail and point the exhaust plume backwards.
        poseStack.translate(-length / 2.0, 0.0, 0.0);
        poseStack.rotate(Axis.YP.rotationDegrees(90.0F));

        // The plume is 7 long for the first 40 ticks and 4.5 afterwards.
        com.alletia.client.fx.PlumeRenderer.plume(poseStack,
                buffer.getBuffer(com.alletia.client.fx.FxRenderTypes.GLOW),
                Math.max(0.18F, radius * 0.80F), entity.tickCount < 40 ? 7.0F : 4.5F,
                entity.tickCount + partialTick, burnFactor);

        poseStack.popPose();
    }

    @Override
    public boolean shouldRender(MissileEntity entity, net.minecraft.client.renderer.culling.Frustum frustum,
                                double camX, double camY, double camZ, float partialTicks) {
        // Both the entity's own distance test and a frustum test on its box grown by 6 on every
        // side must pass.
        return entity.shouldRender(camX, camY, camZ) && frustum.isVisible(entity.getBoundingBox().inflate(6.0));
    }
}
