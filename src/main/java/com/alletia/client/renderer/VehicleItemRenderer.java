/*
 * Draws each vehicle item by reusing that vehicle's static draw method. It reads the level's game
 * time, which is 0 when no level is loaded. It then picks a rough model span for the item and
 * centres the slot. Each display context gets its own rotation, scale and drop. The matching
 * renderer then draws the vehicle from a fixed pose, with the time fed in where the pose takes it.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.registry.ModItems;
import com.alletia.warhead.Warheads;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The mesh vehicles as items: the same renderers the entities use, posed from fixed values
 * and animated by the level's game time instead of an entity's state.
 */
public class VehicleItemRenderer extends MeshItemRenderer {

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        Level level = Minecraft.getInstance().level;
        float time = level == null ? 0.0F : level.getGameTime();
        boolean bomber = stack.is(ModItems.BOMBER.get());
        // rough model size of each vehicle, used to fit it into the slot
        float span = bomber ? 26.0F
                : stack.is(ModItems.TEL_TRUCK.get()) ? 12.0F
                : stack.is(ModItems.ARTILLERY.get()) ? 13.0F
                : stack.is(ModItems.ROCKET_ARTILLERY.get()) ? 11.0F : 10.0F;

        pose.pushPose();
        // Moves to the centre of the unit item cube, so the rotations and scale below pivot about
        // the middle of the slot.
        pose.translate(0.5, 0.5, 0.5);
        float scale;
        switch (context) {
            // a three-quarter view from above
            case GUI -> {
                pose.rotate(Axis.XP.rotationDegrees(bomber ? 35.0F : 25.0F));
                pose.rotate(Axis.YP.rotationDegrees(-135.0F));
                // The scale divides a fixed slot size by the span: for the TEL truck, 1.25 / 12 ≈
                // 0.104, so about 12 model units fill 1.25 slot units.
                scale = 1.25F / span;
                pose.translate(0, bomber ? -0.1 : -0.25, 0);
            }
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> {
                pose.rotate(Axis.YP.rotationDegrees(-60.0F));
                scale = 1.0F / span;
                pose.translate(0, -0.2, 0);
            }
            case GROUND -> {
                scale = 0.8F / span;
                pose.translate(0, -0.3, 0);
            }
            default -> {
                scale = 1.0F / span;
                pose.translate(0, -0.3, 0);
            }
        }
        // The translations above come before this scale, so their offsets are in slot units, not
        // model units.
        pose.scale(scale, scale, scale);

        if (bomber) {
            BomberRenderer.draw(pose, buffers, light, overlay, new BomberRenderer.Pose(
                    1.0F, 1.0F, time * 0.3F, 0.0F, 0.0F, 0.0F, 0.4F, 4, time));
        } else if (stack.is(ModItems.TEL_TRUCK.get())) {
            // Erect 0 keeps the truck stowed with jacks up and covers shut. Ready lights its
            // status lamp, and alert off leaves the beacon dark.
            TelTruckRenderer.draw(pose, buffers, light, overlay, new TelTruckRenderer.Pose(
                    0.0F, 0.0F, 0.0F, Warheads.byIdOrDefault("topol_m", Warheads.WORLD_BREAKER),
                    false, true, time));
        } else if (stack.is(ModItems.ROCKET_ARTILLERY.get())) {
            RocketArtilleryRenderer.draw(pose, buffers, light, overlay,
                    new ArtilleryRenderer.Pose(-20.0F, 25.0F, 0.0F, 0.0F, 0.0F, 1.0F, false));
        } else if (stack.is(ModItems.ARTILLERY.get())) {
            ArtilleryRenderer.draw(pose, buffers, light, overlay,
                    new ArtilleryRenderer.Pose(-20.0F, 35.0F, 0.0F, 0.0F, 0.0F, 1.0F, false));
        } else {
            // Any stack that matches none of the four named items falls through to the tank.
            TankRenderer.draw(pose, buffers, light, overlay, new TankRenderer.Pose(
                    -25.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F, true, false));
        }
        pose.popPose();
    }
}
