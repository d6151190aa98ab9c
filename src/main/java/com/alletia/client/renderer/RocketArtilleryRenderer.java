package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.client.launcher.LauncherMesh;
import com.alletia.client.vehicle.VehicleMesh;
import com.alletia.vehicle.RocketArtilleryEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The tracked rocket launcher; the hull, running gear, spade and mount are {@link ArtilleryRenderer}'s.
 */
public class RocketArtilleryRenderer extends ModEntityRenderer<RocketArtilleryEntity> {

	public RocketArtilleryRenderer(final EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 2.2F;
	}

	@Override
	protected void drawEntity(final RocketArtilleryEntity mlrs, final float partialTick, final PoseStack poseStack,
								final MultiBufferSource buffers, final int light) {
		final float yaw = Mth.rotLerp(partialTick, mlrs.yRotO, mlrs.getYRot());
		poseStack.pushPose();
		// Yaw, then the hull's tilt to the ground.
		poseStack.rotate(Axis.YP.rotationDegrees(-yaw));
		poseStack.rotate(Axis.XP.rotationDegrees(-Mth.lerp(partialTick, mlrs.tiltPitchO, mlrs.tiltPitch)));
		poseStack.rotate(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, mlrs.tiltRollO, mlrs.tiltRoll)));
		// Interpolates the short way across ±180°. For example, traverseO 170 and traverseDraw
		// -170 give a wrapped difference of 20, so partialTick 0.5 yields 180.
		final float traverse = mlrs.traverseO + Mth.wrapDegrees(mlrs.traverseDraw - mlrs.traverseO) * partialTick;
		// Uses the same overlay rows as the vanilla hurt tint: 3 is tinted red and 10 is untinted.
		final int overlay = OverlayTexture.pack(0, mlrs.hurtFlash() ? 3 : 10);
		// Deploy is divided by 40, so a deploy value of 40 reaches 1.
		draw(poseStack, buffers, light, overlay, new ArtilleryRenderer.Pose(traverse, Mth.lerp(partialTick, mlrs.elevationO, mlrs.elevationDraw),
			Mth.lerp(partialTick, mlrs.recoilO, mlrs.recoil), Mth.lerp(partialTick, mlrs.trackLeftO, mlrs.trackLeft),
			Mth.lerp(partialTick, mlrs.trackRightO, mlrs.trackRight), Mth.lerp(partialTick, mlrs.deployO, mlrs.deployDraw) / 40F, mlrs.nuclearMode()));
		poseStack.popPose();
	}

	/** Draws the vehicle in two passes, one per texture sheet. */
	public static void draw(final PoseStack poseStack, final MultiBufferSource buffers,
							final int light, final int overlay, final ArtilleryRenderer.Pose pose) {
		// Both passes replay every transform, so any pose change in drawPass applies to both
		// texture sheets alike.
		drawPass(poseStack, buffers, light, overlay, pose, 0);
		drawPass(poseStack, buffers, light, overlay, pose, 1);
	}

	// Pass 0 emits the vehicle sheet's parts, pass 1 the launcher sheet's; the geometry is identical.
	private static void drawPass(final PoseStack poseStack, final MultiBufferSource buffers, final int light, final int overlay,
								final ArtilleryRenderer.Pose pose, final int pass) {
		final VehicleMesh m = new VehicleMesh().begin(poseStack, buffers, RenderTypes.entityCutout(VehicleMesh.TEXTURE), light, overlay, pass == 0);
		final VehicleMesh l = new VehicleMesh().begin(poseStack, buffers, RenderTypes.entityCutout(LauncherMesh.TEXTURE), light, overlay, pass == 1);
		ArtilleryRenderer.hull(m, l, pose);
		ArtilleryRenderer.running(m, l, pose);
		ArtilleryRenderer.spade(m, l, pose);

		// Traverse mount and its side clamps.
		poseStack.pushPose();
		poseStack.translate(0, 1.55, -1.7);
		poseStack.rotate(Axis.YP.rotationDegrees(-pose.traverse()));
		// Each mesh must be given the pose again after every change to the stack, or it keeps
		// drawing with the earlier one.
		m.at(poseStack);
		l.at(poseStack);
		ArtilleryRenderer.mount(m, l);
		// side is -1 and then 1, mirroring the clamp across x.
		for (int side = -1; side <= 1; side += 2) {
			l.box(side * 0.95, 0.1, -0.20, side * 1.10, 0.9, 0.6, 0);
		}

		// The elevating rocket pod, pushed back by recoil.
		poseStack.pushPose();
		poseStack.translate(0, 0.75, 0.35);
		poseStack.rotate(Axis.XP.rotationDegrees(-pose.elevation()));
		// Applied after the elevation rotation, so recoil slides along the pod's own axis. Full
		// recoil of 1 moves it back by 0.25.
		poseStack.translate(0, 0, -0.25 * pose.recoil());
		m.at(poseStack);
		l.at(poseStack);
		pod(m, l);
		poseStack.popPose();
		m.at(poseStack);
		l.at(poseStack);

		// The elevation ram, from the mount to the underside of the pod.
		final double e = Math.toRadians(pose.elevation());
		// This is the pod's local point (0, -0.4, 1.8) rotated by the elevation and moved to the
		// pivot; recoil is not applied. At 0° it gives (0, 0.35, 2.15), and at 90° it gives (0,
		// 2.55, 0.75).
		final Vec3 under = new Vec3(0, 0.75 - 0.4 * Math.cos(e) + 1.8 * Math.sin(e), 0.35 + 1.8 * Math.cos(e) + 0.4 * Math.sin(e));
		l.tube(new Vec3(0, 0.1, 0.9), under, 0.09, 0.07, 8, 5, 1);

		poseStack.popPose();
	}

	// The two-bank tube pod.
	private static void pod(final VehicleMesh m, final VehicleMesh l) {
		final double front = 4.4;
		final double back = -0.6;

		// The pod body and its bands.
		m.box(-0.95, -0.4, back, 0.95, 0.75, front, 0);
		// Bands sit at z 0.4, 1.7 and 3.0. Each is 0.02 proud of the body on every side.
		for (double z = 0.4; z < front - 0.4; z += 1.3) {
			l.box(-0.97, -0.42, z, 0.97, 0.77, z + 0.12, 1);
		}

		// The rear cover plate.
		l.box(-0.90, -0.35, back - 0.04, 0.9, 0.7, back, 3);

		// The tube grid: two banks of three columns, two rows each.
		for (int bank = -1; bank <= 1; bank += 2) {
			for (int col = 0; col < 3; col++) {
				for (int row = 0; row < 2; row++) {
					// Columns sit at x ±0.18, ±0.43 and ±0.68, and rows at y -0.15 and 0.35,
					// giving 12 tubes that stand 0.02 past the front face.
					final double x = bank * (0.18 + col * 0.25);
					final double y = -0.15 + row * 0.5;
					l.tube(new Vec3(x, y, front - 0.05), new Vec3(x, y, front + 0.02), 0.10, 0.10, 10, 1, 4);
				}
			}
		}
		l.box(-0.96, 0.55, front - 0.30, 0.96, 0.62, front - 0.10, 2);
		m.box(0.95, 0.0, 1.4, 0.97, 0.4, 2.2, 12);
	}

}
