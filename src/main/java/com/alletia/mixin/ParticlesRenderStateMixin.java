/*
 * Hooks the head of ParticlesRenderState.submit, before particles are submitted. It points the
 * shared FxBuffers.sink at this frame's collector, then calls the mod's after-translucent and
 * after-particles render hooks with the camera position and the current partial tick.
 */
package com.alletia.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alletia.client.ClientHooks;
import com.alletia.client.render.FxBuffers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Binds {@link FxBuffers#sink} to the collector's {@code submitCustomGeometry} before particles
 * are submitted, then runs the mod's translucent and particle-stage render hooks.
 */
@Mixin(ParticlesRenderState.class)
public abstract class ParticlesRenderStateMixin {
    @Inject(method = "submit", at = @At("HEAD"))
    private void alletia$beforeParticles(
            final SubmitNodeCollector storage,
            final CameraRenderState camera,
            final CallbackInfo ci) {
        // The shared frame delta.
        final float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Reassigned on every submit so the static sink targets the current frame's collector; it
        // is set before the hooks so anything they send through it reaches this frame.
        FxBuffers.sink = ((OrderedSubmitNodeCollector) storage)::submitCustomGeometry;
        // Each hook gets its own fresh PoseStack, so pose changes made in one cannot leak into the
        // other.
        ClientHooks.renderAfterTranslucent(new PoseStack(), camera.pos, partial);
        ClientHooks.renderAfterParticles(new PoseStack(), camera.pos, partial);
    }
}
