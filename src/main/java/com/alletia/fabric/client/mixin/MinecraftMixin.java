/*
 * Lets ClientHooks veto the attack key: the hook is asked before any of startAttack runs, and a
 * veto returns false from it at once.
 */
package com.alletia.fabric.client.mixin;

import com.alletia.client.ClientHooks;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Attack key: a cancelled attack does nothing, not even the swing. */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void alletia$cancelAttack(CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value on a cancellable injection also cancels the method, so its caller
        // sees no attack started.
        if (ClientHooks.cancelAttack()) cir.setReturnValue(false);
    }
}
