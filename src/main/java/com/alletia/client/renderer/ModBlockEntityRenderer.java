/*
 * Bridges renderers that draw immediately into a MultiBufferSource with the render-state and
 * submit pipeline. During extraction, the block entity and partial tick are stored in a State
 * alongside the fields the base interface fills, including lightCoords. At submit time, the
 * subclass's render draws into a new DeferredBuffers, which then passes the collected geometry to
 * the SubmitNodeCollector.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Adapts the project drawing routines to the submission-based block entity API. */
public abstract class ModBlockEntityRenderer<T extends BlockEntity>
        implements BlockEntityRenderer<T, ModBlockEntityRenderer.State<T>> {

    /**
     * Holds a reference to the live block entity, so render reads its state at submit time.
     */
    public static class State<T> extends BlockEntityRenderState {
        public T blockEntity;
        public float partialTick;
    }

    @Override
    public State<T> createRenderState() {
        return new State<>();
    }

    @Override
    public void extractRenderState(T blockEntity, State<T> state, float partialTicks, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // The base call fills shared fields such as lightCoords, which submit passes on as packed
        // light.
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPos, breakProgress);
        state.blockEntity = blockEntity;
        state.partialTick = partialTicks;
    }

    @Override
    public void submit(State<T> state, PoseStack poseStack,
                       SubmitNodeCollector submitNodeCollector, CameraRenderState cameraRenderState) {
        // A state that was never extracted has a null block entity and draws nothing.
        if (state.blockEntity != null) {
            DeferredBuffers buffers = new DeferredBuffers();
            render(state.blockEntity, state.partialTick, poseStack, buffers,
                state.lightCoords, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            // Hands over everything render drew, together with the same pose stack.
            buffers.submit(poseStack, submitNodeCollector);
        }
    }

    public abstract void render(T blockEntity, float partialTick, PoseStack poseStack,
                                MultiBufferSource buffers, int packedLight, int packedOverlay);
}
