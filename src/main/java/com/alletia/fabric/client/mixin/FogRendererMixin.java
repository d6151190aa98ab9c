/*
 * Recolours and stretches the game's fog with two injections into FogRenderer that share no state.
 * After the fog colour is computed, its RGB is passed to ClientHooks.fogColor and written back.
 * After fog setup returns, ClientHooks.terrainFogEnd may push the terrain fog farther out.
 */
package com.alletia.fabric.client.mixin;

import com.alletia.client.ClientHooks;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fog: tints the fog colour and pushes the terrain fog outward, both through
 * {@link ClientHooks}.
 */
@Mixin(FogRenderer.class)
public abstract class FogRendererMixin {

    @Inject(method = "computeFogColor", at = @At("TAIL"))
    private void alletia$tint(Camera camera, float partialTicks, ClientLevel level, int renderDistanceChunks,
                                   float darkenWorldAmount, Vector4f fogColor, CallbackInfo ci) {
        // The hook takes a mutable float array, so RGB is copied out here and the original alpha
        // is kept when the vector is written back.
        float[] rgb = { fogColor.x(), fogColor.y(), fogColor.z() };
        ClientHooks.fogColor(camera.position(), partialTicks, rgb);
        fogColor.set(rgb[0], rgb[1], rgb[2], fogColor.w());
    }

    @Inject(method = "setupFog", at = @At("RETURN"))
    private void alletia$farFog(Camera camera, int renderDistanceChunks, DeltaTracker deltaTracker,
                                     float darkenWorldAmount, ClientLevel level, CallbackInfoReturnable<FogData> cir) {
        FogData data = cir.getReturnValue();
        // Fog inside water, lava or another medium is left alone, so only open-air terrain fog is
        // stretched; a null FogData is also left as is.
        if (data == null || camera.getFluidInCamera() != FogType.NONE) return;

        float terrainEnd = data.renderDistanceEnd;
        float end = ClientHooks.terrainFogEnd(camera.position(), terrainEnd);
        // Only pull the fog OUTWARD. Extend the start by the same delta so the
        // haze does not swallow the foreground.
        if (end > terrainEnd) {
            // With terrain fog from 160 to 192 and a hook result of 256, the band becomes 224 to
            // 256, keeping its 32-block fade width.
            data.renderDistanceStart += end - terrainEnd;
            data.renderDistanceEnd = end;
        }
    }
}
