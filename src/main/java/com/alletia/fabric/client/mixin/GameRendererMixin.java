package com.alletia.fabric.client.mixin;

import com.alletia.client.ClientHooks;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Field of view: the world's FOV goes through {@link ClientHooks#fov}. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /** Only the FOV taken from the player's setting is changed; the hook's value is used as is. */
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void alletia$fov(Camera camera, float partialTick, boolean useFovSetting, CallbackInfoReturnable<Float> cir) {
        if (useFovSetting) cir.setReturnValue((float) ClientHooks.fov(cir.getReturnValue()));
    }
}
