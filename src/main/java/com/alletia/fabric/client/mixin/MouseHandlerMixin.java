/*
 * Gives ClientHooks the first look at each mouse-look turn: the movement gathered since the last
 * turn goes to the hook before turnPlayer does anything, and if the hook claims it, the whole
 * vanilla turn is skipped.
 */
package com.alletia.fabric.client.mixin;

import com.alletia.client.ClientHooks;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mouse look: movement the hook captures does not turn the player. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    /**
     * The shadowed deltas are only read here, never changed.
     */
    @Shadow private double accumulatedDX;
    @Shadow private double accumulatedDY;

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void alletia$capture(double movementTime, CallbackInfo ci) {
        if (ClientHooks.captureMouse(accumulatedDX, accumulatedDY)) ci.cancel();
    }
}
