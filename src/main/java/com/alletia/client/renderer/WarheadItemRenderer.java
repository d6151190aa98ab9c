/*
 * Draws the warhead held in a bomb or missile item stack for every display context. renderByItem
 * finds the warhead, fetches its cached mesh, poses and scales it for the context, centres the
 * mesh's bounding box on the origin, then draws the mesh, its markings and any corrupt decoration
 * in that one pose. Scale is fitted to the mesh's largest extent, so long and squat warheads reach
 * the same size in a given context.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.client.model.WarheadMesh;
import com.alletia.item.WarheadBombItem;
import com.alletia.item.WarheadMissileItem;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item rendering for warhead bombs and missiles: the warhead carried by the stack is drawn
 * from its mesh, fitted and posed for each display context.
 */
public class WarheadItemRenderer extends MeshItemRenderer {

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                             MultiBufferSource buffer, int packedLight, int packedOverlay) {
        Warhead warhead = warheadOf(stack);
        // Stacks of any other item yield no warhead and draw nothing.
        if (warhead == null) {
            return;
        }
        WarheadShape shape = WarheadShape.of(warhead);
        WarheadMesh mesh = WarheadRenderer.mesh(warhead);
        // Without a loaded level, time stays 0 for mesh animation.
        float time = net.minecraft.client.Minecraft.getInstance().level == null ? 0
                : net.minecraft.client.Minecraft.getInstance().level.getGameTime();
        // Missiles are posed as vertical shapes whatever their shape's axis.
        boolean vertical = shape.axisVertical() || warhead.isMissile();
        // The largest of length, height and depth sets the fit, so the warhead's biggest dimension
        // comes out at the context's target size.
        float extent = Math.max(mesh.length(), Math.max(mesh.maxY() - mesh.minY(), mesh.maxZ() - mesh.minZ()));

        poseStack.pushPose();
        // Moves to the centre of the unit item cube, which every context then poses about.
        poseStack.translate(0.5, 0.5, 0.5);
        float scale;
        switch (context) {
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                poseStack.translate(0.0, 0.1, 0.0);
                poseStack.rotate(Axis.YP.rotationDegrees(100.0F));
                poseStack.rotate(Axis.ZP.rotationDegrees(vertical ? 70.0F : 10.0F));
                // Example: an extent of 4 gives a scale of 0.2375, so the longest side spans 0.95.
                scale = 0.95F / extent;
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                poseStack.translate(0.0, 0.05, 0.1);
                poseStack.rotate(Axis.YP.rotationDegrees(90.0F));
                poseStack.rotate(Axis.ZP.rotationDegrees(vertical ? 80.0F : 0.0F));
                scale = 0.80F / extent;
            }
            case GUI -> {
                poseStack.rotate(Axis.XP.rotationDegrees(22.0F));
                poseStack.rotate(Axis.YP.rotationDegrees(-35.0F));
                poseStack.rotate(Axis.ZP.rotationDegrees(vertical ? 90.0F : 24.0F));
                scale = 1.05F / extent;
            }
            case GROUND -> {
                poseStack.translate(0.0, -0.2, 0.0);
                scale = 0.6F / extent;
            }
            case FIXED -> {
                poseStack.rotate(Axis.YP.rotationDegrees(180.0F));
                poseStack.rotate(Axis.ZP.rotationDegrees(vertical ? 90.0F : 0.0F));
                scale = 0.95F / extent;
            }
            // Any other context, such as the head slot, falls back to a 0.8 fit with no rotation.
            default -> scale = 0.8F / extent;
        }
        poseStack.scale(scale, scale, scale);
        // Centre the mesh's bounding box on the origin.
        poseStack.translate(-(mesh.minX() + mesh.maxX()) / 2.0F, -(mesh.minY() + mesh.maxY()) / 2.0F,
                -(mesh.minZ() + mesh.maxZ()) / 2.0F);

        var consumer = buffer.getBuffer(WarheadRenderer.renderType());
        mesh.render(poseStack, consumer, packedLight, packedOverlay,
                com.alletia.client.fx.CorruptItemFx.colour(warhead), false, time);
        WarheadMarks.draw(warhead, mesh, poseStack, buffer, packedLight, packedOverlay);
        com.alletia.client.fx.CorruptItemFx.decorate(warhead, mesh, poseStack, buffer);
        poseStack.popPose();
    }

    /**
     * Only the two warhead item types carry a warhead; each reads it from the stack.
     */
    private static Warhead warheadOf(ItemStack stack) {
        if (stack.getItem() instanceof WarheadBombItem bomb) {
            return bomb.warhead(stack);
        }
        if (stack.getItem() instanceof WarheadMissileItem missile) {
            return missile.warhead(stack);
        }
        return null;
    }
}
