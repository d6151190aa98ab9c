/*
 * Draws a ShellEntity pointed along its interpolated yaw and pitch. A nuclear shell that carries a
 * warhead delegates to WarheadRenderer at reduced scale. Any other kind is built from a
 * VehicleMesh on the launcher texture, either as a finned rocket with a long exhaust tail, which
 * returns early, or as a shell body. All non-rocket paths finish with a short tracer in the GLOW
 * buffer, and each path pops the pose pushed at the start.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alletia.client.fx.FxRenderTypes;
import com.alletia.client.launcher.LauncherMesh;
import com.alletia.client.vehicle.VehicleMesh;
import com.alletia.entity.ShellEntity;
import com.alletia.warhead.Warhead;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws an artillery shell, a warhead-carrying shell or a small rocket, each with a glowing trail.
 */
public class ShellRenderer extends ModEntityRenderer<ShellEntity> {

	public ShellRenderer(final EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0.2F;
	}

	@Override
	protected void drawEntity(final ShellEntity shell, final float partialTick, final PoseStack poseStack,
								final MultiBufferSource buffers, final int light) {
		// rotLerp takes the short way across the wrap, so a yaw moving from 350 to 10 passes
		// through 0 rather than 180; pitch never wraps, so plain lerp suffices.
		final float yaw = Mth.rotLerp(partialTick, shell.yRotO, shell.getYRot());
		final float pitch = Mth.lerp(partialTick, shell.xRotO, shell.getXRot());
		poseStack.pushPose();
		poseStack.translate(0, 0.2, 0);
		// Yaw then pitch makes local +Z the flight direction: noses are built toward +Z and trails
		// toward -Z.
		poseStack.rotate(Axis.YP.rotationDegrees(-yaw));
		poseStack.rotate(Axis.XP.rotationDegrees(-pitch));

		// Kind 1 carries a warhead: draw the warhead itself, scaled down.
		final Warhead warhead = shell.warhead();
		// A nuclear shell with no warhead falls through to the ordinary shell body at full size.
		if (shell.kind() == ShellEntity.NUCLEAR && warhead != null) {
			// The scale stays inside its own push and pop, so the tracer below uses the unscaled
			// pose.
			poseStack.pushPose();
			poseStack.rotate(Axis.YP.rotationDegrees(-90F));
			poseStack.scale(0.55F, 0.55F, 0.55F);
			WarheadRenderer.renderCentred(warhead, poseStack, buffers, light, OverlayTexture.NO_OVERLAY);
			poseStack.popPose();
		} else {
			final VehicleMesh m = new VehicleMesh().begin(poseStack, buffers, RenderTypes.entityCutout(LauncherMesh.TEXTURE),
				light, OverlayTexture.NO_OVERLAY, true);
			if (shell.kind() == ShellEntity.ROCKET) {
				rocket(m);
				// The rocket's exhaust trail, in place of the shell's tracer.
				final VertexConsumer glow = buffers.getBuffer(FxRenderTypes.GLOW);
				final Matrix4f pose = poseStack.last().pose();
				tail(glow, pose, -0.9F, -3.4F, 0.3F);
				// This early return skips the final pop, so it must pop the pose pushed at the
				// start itself.
				poseStack.popPose();
				return;
			}
			// A bomblet scales the body by 0.7: it spans -0.245 to 0.105 with radius 0.07, but the
			// nose tip radius stays 0.01.
			final float size = shell.kind() == ShellEntity.BOMBLET ? 0.7F : 1F;
			// The shell body, its nose cone and a band around the body.
			m.tube(new Vec3(0, 0, -0.35 * size), new Vec3(0, 0, 0.15 * size), 0.10 * size, 0.10 * size, 12, 0, 1);
			m.tube(new Vec3(0, 0, 0.15 * size), new Vec3(0, 0, 0.5 * size), 0.10 * size, 0.01, 12, 1, -1);
			m.tube(new Vec3(0, 0, -0.1 * size), new Vec3(0, 0, -0.04 * size), 0.107 * size, 0.107 * size, 12, 5, -1);
		}

		// The tracer: two crossed quads, bright at the body, fading out aft.
		final VertexConsumer glow = buffers.getBuffer(FxRenderTypes.GLOW);
		// Each quad's last two vertices coincide at z = -2.2, so each plane is effectively a
		// triangle fading from alpha 0.9 to 0.
		final Matrix4f pose = poseStack.last().pose();
		final float r = 0.35F;
		// Plane y=0.
		glow.addVertex(pose, -r, 0, -0.4F).setColor(1F, 0.6F, 0.2F, 0.9F);
		glow.addVertex(pose, r, 0, -0.4F).setColor(1F, 0.6F, 0.2F, 0.9F);
		glow.addVertex(pose, 0, 0, -2.2F).setColor(1F, 0.3F, 0.05F, 0F);
		glow.addVertex(pose, 0, 0, -2.2F).setColor(1F, 0.3F, 0.05F, 0F);
		// Plane x=0.
		glow.addVertex(pose, 0, -r, -0.4F).setColor(1F, 0.6F, 0.2F, 0.9F);
		glow.addVertex(pose, 0, r, -0.4F).setColor(1F, 0.6F, 0.2F, 0.9F);
		glow.addVertex(pose, 0, 0, -2.2F).setColor(1F, 0.3F, 0.05F, 0F);
		glow.addVertex(pose, 0, 0, -2.2F).setColor(1F, 0.3F, 0.05F, 0F);
		poseStack.popPose();
	}

	// The small rocket: body, nose cone and four tail fins.
	private static void rocket(final VehicleMesh m) {
		// The body spans z = -0.9 to 0.55, and the nose cone runs on to 0.85.
		m.tube(new Vec3(0, 0, -0.9), new Vec3(0, 0, 0.55), 0.07, 0.07, 10, 0, 1);
		m.tube(new Vec3(0, 0, 0.55), new Vec3(0, 0, 0.85), 0.07, 0.01, 10, 1, -1);
		for (int i = 0; i < 4; i++) {
			final double a = i * Math.PI / 2;
			// Four fins at 90-degree steps; crossing the outward direction with +Z gives a
			// direction tangent to the body.
			final Vec3 out = new Vec3(Math.cos(a), Math.sin(a), 0);
			m.obox(out.scale(0.11).add(0, 0, -0.75), out.scale(0.05), out.cross(new Vec3(0, 0, 1)).scale(0.008), new Vec3(0, 0, 0.13), 1);
		}
	}

	/**
	 * The same crossed-plane shape as the tracer, with a given start, end and half-width; the
	 * rocket starts it at its tail end, z = -0.9.
	 */
	private static void tail(final VertexConsumer glow, final org.joml.Matrix4f pose, final float from, final float to, final float r) {
		// Plane y=0.
		glow.addVertex(pose, -r, 0, from).setColor(1F, 0.75F, 0.3F, 0.95F);
		glow.addVertex(pose, r, 0, from).setColor(1F, 0.75F, 0.3F, 0.95F);
		glow.addVertex(pose, 0, 0, to).setColor(1F, 0.35F, 0.05F, 0F);
		glow.addVertex(pose, 0, 0, to).setColor(1F, 0.35F, 0.05F, 0F);
		// Plane x=0.
		glow.addVertex(pose, 0, -r, from).setColor(1F, 0.75F, 0.3F, 0.95F);
		glow.addVertex(pose, 0, r, from).setColor(1F, 0.75F, 0.3F, 0.95F);
		glow.addVertex(pose, 0, 0, to).setColor(1F, 0.35F, 0.05F, 0F);
		glow.addVertex(pose, 0, 0, to).setColor(1F, 0.35F, 0.05F, 0F);
	}

}
