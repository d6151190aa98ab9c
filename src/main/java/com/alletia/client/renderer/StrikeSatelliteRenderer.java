package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.client.launcher.LauncherMesh;
import com.alletia.client.vehicle.VehicleMesh;
import com.alletia.entity.StrikeSatelliteEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the strike satellite: the body with its antenna and dish, the belly emitter that lights
 * while firing, and the two solar wings unfolding as they open.
 */
public class StrikeSatelliteRenderer extends ModEntityRenderer<StrikeSatelliteEntity> {

	private static final int FOIL = -2579140;
	private static final int CELLS = -13874018;

	public StrikeSatelliteRenderer(final EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0.0F;
	}

	@Override
	protected void drawEntity(final StrikeSatelliteEntity satellite, final float partialTick, final PoseStack poseStack,
								final MultiBufferSource buffers, final int light) {
		final float open = satellite.wingsOpen(partialTick);
		// The emitter lamp is lit in phases 2 and 3.
		final boolean firing = satellite.phase() == StrikeSatelliteEntity.LASER
			|| satellite.phase() == StrikeSatelliteEntity.FIRE;
		final VehicleMesh m = new VehicleMesh().begin(poseStack, buffers, RenderTypes.entityCutout(LauncherMesh.TEXTURE),
			light, OverlayTexture.NO_OVERLAY, true);

		// The foil-covered body, its bottom and top rims, and the antenna mast.
		m.colour(FOIL).box(-0.6, 0.3, -0.6, 0.6, 1.4, 0.6, 8);
		m.plain().box(-0.65, 0.25, -0.65, 0.65, 0.35, 0.65, 5);
		m.box(-0.65, 1.35, -0.65, 0.65, 1.45, 0.65, 5);
		m.tube(new Vec3(0, 1.45, 0), new Vec3(0, 2.2, 0), 0.04, 0.03, 6, 5, 5);
		// The dish on its boom, facing +Z.
		m.tube(new Vec3(0, 0.9, 0.6), new Vec3(0, 0.9, 0.95), 0.05, 0.05, 6, 1, 1);
		m.disc(new Vec3(0, 0.9, 0.96), new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 0.45, 16, 8);

		// The belly and its emitter lamp.
		m.tube(new Vec3(0, 0.25, 0), new Vec3(0, -0.35, 0), 0.28, 0.22, 12, 1, 1);
		m.lamp(firing).disc(new Vec3(0, -0.36, 0), new Vec3(0, -1, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), 0.2, 12, 7);
		// Clears the lamp state, so the wings are not lit along with the emitter.
		m.plain();

		// The two solar wings, folded down until fully open.
		for (int side = -1; side <= 1; side += 2) {
			poseStack.pushPose();
			poseStack.translate(side * 0.6, 0.85, 0);
			// open 0 turns each wing ±90°, folding it down; open 1 leaves it flat; open 0.5 gives
			// 45°.
			poseStack.rotate(Axis.ZP.rotationDegrees(side * 90F * (1F - open)));
			m.at(poseStack);
			final double s = side;
			m.box(0, -0.04, -0.06, s * 0.35, 0.04, 0.06, 5);
			for (int panel = 0; panel < 3; panel++) {
				// Panels span 0.35–1.13, 1.17–1.95 and 1.99–2.77 from the hinge, leaving 0.04
				// gaps. The sign of s mirrors them per side.
				final double x0 = s * (0.35 + panel * 0.82);
				final double x1 = s * (0.35 + panel * 0.82 + 0.78);
				m.colour(CELLS).box(x0, -0.025, -0.55, x1, 0.025, 0.55, 6);
				// The frame strips run along both z edges and are 0.01 thicker than the cells.
				m.plain().box(x0, -0.035, -0.58, x1, 0.035, -0.53, 5);
				m.box(x0, -0.035, 0.53, x1, 0.035, 0.58, 5);
			}
			poseStack.popPose();
			// This returns the mesh to the body pose, so nothing drawn after the loop keeps a
			// wing's rotation.
			m.at(poseStack);
		}
	}

}
