/*
 * Renders the assembly table as an item by reusing the block renderer's draw routine with an idle
 * frame, after centring and sizing the model for each display context. Client level game time
 * keeps any time-driven animation running, falling back to zero when no level is loaded.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.block.entity.AssemblyTableBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/// The assembly table as an item: the same build machine, centred and displaying no job.
public class AssemblyTableItemRenderer extends MeshItemRenderer {

    @Override public void renderByItem(ItemStack stack, ItemDisplayContext display, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Level level = Minecraft.getInstance().level;
        float time = level == null ? 0 : level.getGameTime();
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        float scale;
        // Each case sets a rotation, a scale and a downward shift that settle the model in view;
        // the default case covers every other context at 0.45.
        switch (display) {
            case GUI -> { pose.rotate(Axis.XP.rotationDegrees(25)); pose.rotate(Axis.YP.rotationDegrees(-145)); scale = 0.5F; pose.translate(0, -0.47, 0); }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> { pose.rotate(Axis.YP.rotationDegrees(-60)); scale = 0.4F; pose.translate(0, -0.38, 0); }
            case GROUND -> { scale = 0.35F; pose.translate(0, -0.33, 0); }
            default -> { scale = 0.45F; pose.translate(0, -0.42, 0); }
        }
        pose.scale(scale, scale, scale);
        // An IDLE frame with a null warhead makes draw fold both arms home and skip the warhead
        // entirely.
        AssemblyTableRenderer.draw(pose, buffers, light, overlay,
                new AssemblyTableRenderer.Frame(AssemblyTableBlockEntity.State.IDLE, 0, null, time));
        pose.popPose();
    }
}
