package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.block.BombBlock;
import com.alletia.block.entity.BombBlockEntity;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/// A placed bomb: the warhead mesh resting on its block, turned to the block's facing.
///
/// An armed corrupted warhead swells, wobbles and shakes more and more as its countdown
/// runs; every other warhead stays still.
public class BombBlockRenderer extends ModBlockEntityRenderer<BombBlockEntity> {

    public BombBlockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(BombBlockEntity entity, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = entity.getBlockState();
        // Nothing is drawn if the block is no longer a bomb.
        if (!(state.getBlock() instanceof BombBlock)) return;
        boolean armed = state.hasProperty(BombBlock.ARMED) && state.getValue(BombBlock.ARMED);
        Direction facing = state.hasProperty(BombBlock.FACING)
                ? state.getValue(BombBlock.FACING) : Direction.NORTH;
        float time = entity.getLevel() == null ? 0 : entity.getLevel().getGameTime() + partial;

        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        pose.rotate(Axis.YP.rotationDegrees(-facing.toYRot() + 90F));

        float scale = 1F;
        if (!armed) {
            // clientArmedAt lives on the entity; 0 means the swell has not started.
            entity.clientArmedAt = 0F;                    // disarmed: reset the swell
        } else if (entity.warhead().is(Warhead.Trait.CORRUPTED)) {
            // The first armed frame records the start time.
            if (entity.clientArmedAt <= 0F) entity.clientArmedAt = time;
            float age = time - entity.clientArmedAt;
            // Dividing by at least 1 guards a zero countdown; countdown 200 at age 100 gives frac
            // 0.5 and scale 1.55 ± 0.04.
            float frac = Math.min(1F, age / Math.max(1, entity.warhead().countdownTicks()));
            // a wobble that grows and speeds up as the countdown runs
            float pulse = (float) Math.sin(time * (0.6F + frac * 2.5F)) * 0.08F * frac;
            scale = 1F + frac * frac * 2.2F + pulse;
            // random shake, growing with the countdown
            pose.translate((Math.random() - 0.5) * 0.12 * frac * frac,
                    0, (Math.random() - 0.5) * 0.12 * frac * frac);
        }
        WarheadRenderer.renderResting(entity.warhead(), pose, buffers, light, overlay, armed, time, scale);
        pose.popPose();
    }

    public boolean shouldRenderOffScreen() {
        return true; // the casing can reach well outside its block
    }

    public net.minecraft.world.phys.AABB getRenderBoundingBox(BombBlockEntity entity) {
        // Covers half the display length plus half a block on each side, and 2 × reach + 1 upward.
        double reach = WarheadShape.displayLength(entity.warhead()) / 2.0 + 0.5;
        var pos = entity.getBlockPos();
        return new net.minecraft.world.phys.AABB(
                pos.getX() + 0.5 - reach, pos.getY(), pos.getZ() + 0.5 - reach,
                pos.getX() + 0.5 + reach, pos.getY() + reach * 2 + 1, pos.getZ() + 0.5 + reach);
    }

    public int getViewDistance() {
        return 128;
    }
}
