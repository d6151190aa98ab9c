/*
 * Renders the launcher item through MissileLauncherRenderer.draw with a fixed pose, after centring
 * it and then rotating, lowering and scaling it for each display context. The GUI view is tilted
 * and turned for an angled look, first-person views are turned 60 degrees, and ground and all
 * other contexts are only shrunk and lowered. The level's game time, or 0 with no level loaded, is
 * passed along so the drawn launcher can animate.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.warhead.Warheads;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** The launcher as an item, drawn with the missile launcher's mesh and posed per display
 *  context. */
public class LauncherItemRenderer extends MeshItemRenderer {

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int packedLight, int packedOverlay) {
        float time = Minecraft.getInstance().level == null ? 0.0F
            : Minecraft.getInstance().level.getGameTime();
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        float scale;
        // Every branch, default included, assigns scale, so it is always set before pose.scale
        // below.
        switch (context) {
            case GUI -> {
                pose.rotate(Axis.XP.rotationDegrees(25.0F));
                pose.rotate(Axis.YP.rotationDegrees(-135.0F));
                scale = 0.125F;
                // This shift comes after the rotations and before the scale, so it moves along the
                // rotated axes in unscaled block units.
                pose.translate(0.0, -0.38, 0.0);
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                pose.rotate(Axis.YP.rotationDegrees(-60.0F));
                scale = 0.10F;
                pose.translate(0.0, -0.2, 0.0);
            }
            case GROUND -> {
                scale = 0.09F;
                pose.translate(0.0, -0.3, 0.0);
            }
            default -> {
                scale = 0.11F;
                pose.translate(0.0, -0.3, 0.0);
            }
        }
        pose.scale(scale, scale, scale);
        // The warhead shown is looked up by the "minuteman_iii" id, with WORLD_BREAKER passed as
        // the default; the other Pose values are fixed for every item draw.
        MissileLauncherRenderer.draw(pose, buffers, packedLight, packedOverlay,
            new MissileLauncherRenderer.Pose(0.0F, 38.0F,
                Warheads.byIdOrDefault("minuteman_iii", Warheads.WORLD_BREAKER), false,
                false, 0.0F, true, time));
        pose.popPose();
    }
}
