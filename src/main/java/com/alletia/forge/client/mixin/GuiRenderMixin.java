/*
 * Adds the mod's HUD to the vanilla HUD render by passing the graphics extractor and the frame's
 * partial tick to a shared client hook.
 */
package com.alletia.forge.client.mixin;

import com.alletia.client.ClientHooks;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class GuiRenderMixin {

    // Draws the mod's HUD once the vanilla HUD render state has been extracted.
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void alletia$drawHud(GuiGraphicsExtractor graphics, DeltaTracker timer, CallbackInfo ci) {
        // The partial tick is the fraction of a game tick elapsed this frame, used to interpolate
        // drawing between ticks.
        ClientHooks.drawHud(graphics, timer.getGameTimeDeltaPartialTick(false));
    }
}
