/*
 * Draws the warhead standing on a loaded launch pad, centred in the block at CLAMP_TOP height,
 * with a small time-driven shake while the pad is launching. render returns early unless the pad
 * reads as loaded. The widened bounding box, the off-screen flag and the 160-block view distance
 * keep a warhead that stands taller than the block from being culled too soon.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alletia.block.LaunchPadBlock;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.warhead.WarheadShape;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

public class LaunchPadRenderer extends ModBlockEntityRenderer<LaunchPadBlockEntity> {

    /** Height within the block at which the warhead stands. */
    public static final double CLAMP_TOP = 0.5;

    public LaunchPadRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(LaunchPadBlockEntity blockEntity, float partialTicks, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // The block entity's own flag or the block state's LOADED property counts as loaded; since
        // && binds tighter than ||, the hasProperty guard means a state without LOADED reads as
        // not loaded.
        boolean visibly = blockEntity.loaded() || blockEntity.getBlockState().hasProperty(LaunchPadBlock.LOADED) && blockEntity.getBlockState().getValue(LaunchPadBlock.LOADED);
        if (!visibly) {
            return; // Nothing to draw on an empty pad.
        }
        // Game time plus partialTicks gives a smooth clock; with no level it stays 0, which
        // freezes both the shake and any time-driven warhead animation.
        final float time = blockEntity.getLevel() == null ? 0.0F
            : blockEntity.getLevel().getGameTime() + partialTicks;

        pose.pushPose();
        pose.translate(0.5, CLAMP_TOP, 0.5);
        // A faint shake while launching.
        if (blockEntity.launching()) {
            final float amount = 0.03F;
            // Three waves at unequal rates keep the jitter from looking periodic; y takes the
            // absolute value, so the warhead only lifts, by at most 0.03 blocks, and never sinks
            // into the pad.
            pose.translate(Mth.sin(time * 3.1F) * amount, Math.abs(Mth.sin(time * 4.7F)) * amount,
                Mth.cos(time * 2.9F) * amount);
        }
        WarheadRenderer.renderStanding(blockEntity.warhead(), pose, buffers, packedLight,
            packedOverlay, blockEntity.launching(), time);
        pose.popPose();
    }

    public boolean shouldRenderOffScreen() {
        return true; // The warhead can rise above the block.
    }

    public AABB getRenderBoundingBox(LaunchPadBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // The box reaches the warhead's display length plus one block above the pad's base; for
        // example, a length of 4 gives a box 5 blocks tall.
        double height = WarheadShape.displayLength(blockEntity.warhead()) + 1.0;
        // Footprint widened by a block on each side.
        return new AABB(pos.getX() - 1.0, pos.getY(), pos.getZ() - 1.0,
            pos.getX() + 2.0, pos.getY() + height, pos.getZ() + 2.0);
    }

    public int getViewDistance() {
        return 160;
    }
}
