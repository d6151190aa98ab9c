package com.alletia.fabric.client.mixin;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Declares no shadows or injections, so applying it leaves GameRenderer unchanged.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
}
