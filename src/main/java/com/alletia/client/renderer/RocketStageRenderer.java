package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.client.model.ProceduralRocketModel;
import com.alletia.entity.RocketStageEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Draws a {@link RocketStageEntity}: a detached piece of the procedurally-assembled rocket,
 * tumbling as it falls.
 */
public class RocketStageRenderer extends ModEntityRenderer<RocketStageEntity> {

	public RocketStageRenderer(final EntityRendererProvider.Context context) {
		super(context);
	}

	@Override
	protected void drawEntity(final RocketStageEntity entity, final float partialTick, final PoseStack poseStack,
								final MultiBufferSource buffers, final int packedLight) {
		final ProceduralRocketModel model = ProceduralRocketModel.of(entity.type());
		final int piece = model.pieceOf(entity.part());
		// Pivot about the piece's own middle so it spins in place; a negative part is the boosters.
		final float bottom = entity.part() < 0 ? 0F : entity.type().stageBottom(entity.part());
		final float middle = entity.part() < 0 ? entity.type().boosterHeight() / 2F
			: (entity.type().stageTop(entity.part()) - bottom) / 2F;
		poseStack.pushPose();
		// middle is half the piece's height, not a model coordinate. For a stage spanning 10 to
		// 18, bottom is 10 and middle is 4: model y 14 spins in place at entity height 4, and
		// model y 10 lands at the entity's feet when the tumble is 0.
		poseStack.translate(0, middle, 0);
		poseStack.rotate(Axis.ZP.rotationDegrees(entity.tumble(partialTick)));
		poseStack.translate(0, -middle - bottom, 0);
		// Only the one piece of the model is drawn.
		model.render(poseStack, buffers.getBuffer(model.renderType()), packedLight, OverlayTexture.NO_OVERLAY, piece);
		poseStack.popPose();
	}

	@Override
	protected double cullingMargin() {
		// The tumble sweeps the part's own extent in every direction.
		return 40.0D;
	}

	/**
	 * This replaces the base test entirely. Visibility rests only on the entity's range check and
	 * its own cullingBox.
	 */
	@Override
	public boolean shouldRender(final RocketStageEntity entity, final Frustum frustum, final double camX, final double camY,
								final double camZ, final float partialTicks) {
		// The entity's own range check, then the frustum test against its own culling box.
		return entity.shouldRender(camX, camY, camZ) && frustum.isVisible(entity.cullingBox());
	}

}
