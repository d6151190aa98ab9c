package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alletia.vehicle.AbstractVehicle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * The common base for the entity renderers here: the entity is captured into the render state
 * and drawn through {@link #drawEntity} into deferred buffers, which are then submitted.
 */
public abstract class ModEntityRenderer<E extends Entity> extends EntityRenderer<E, ModEntityRenderer.State<E>> {

	protected ModEntityRenderer(final EntityRendererProvider.Context context) {
		super(context);
	}

	/** Draw the entity; the pose is at the entity's position. */
	protected abstract void drawEntity(E entity, float partialTick, PoseStack poseStack,
		MultiBufferSource buffers, int light);

	/** Hides a vehicle from its own rider while the camera is in first person. */
	private static boolean hiddenFromRider(final Entity entity) {
		// Only vehicles are ever hidden; every other entity type is always drawn.
		if (!(entity instanceof AbstractVehicle)) return false;
		final Minecraft minecraft = Minecraft.getInstance();
		// With no local player nothing is hidden. Third-person views still show the vehicle to its
		// rider.
		return minecraft.player != null && minecraft.player.getVehicle() == entity && minecraft.options.getCameraType().isFirstPerson();
	}

	/** Padding added to the entity's own box for frustum culling. */
	protected double cullingMargin() {
		return 0.0D;
	}

	/** Per-entity capture: everything {@link #drawEntity} reads. */
	public static class State<E> extends EntityRenderState {

		public E entity;
		public float partialTick;

	}

	@Override
	public State<E> createRenderState() {
		return new State<>();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void extractRenderState(final E entity, final State<E> state, final float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		// The state holds the live entity, not a copy, so drawEntity reads the entity's fields as
		// they are at submit time.
		state.entity = entity;
		state.partialTick = partialTick;
	}

	@Override
	protected AABB getBoundingBoxForCulling(final E entity, final float partialTick) {
		// The default margin of 0 leaves the vanilla box unchanged. Subclasses widen it for parts
		// that reach past the hitbox.
		return super.getBoundingBoxForCulling(entity, partialTick).inflate(cullingMargin());
	}

	@Override
	public void submit(final State<E> state, final PoseStack poseStack, final SubmitNodeCollector collector, final CameraRenderState camera) {
		// With no captured entity the draw is skipped, but the base submit below still runs in
		// both cases.
		if (state.entity != null && !hiddenFromRider(state.entity)) {
			// Fresh buffers per submit(): drawn into first, then replayed into the collector.
			final DeferredBuffers buffers = new DeferredBuffers();
			drawEntity(state.entity, state.partialTick, poseStack, buffers, state.lightCoords);
			// Replayed after drawEntity has popped back to the pose it was given.
			buffers.submit(poseStack, collector);
		}
		super.submit(state, poseStack, collector, camera);
	}

}
