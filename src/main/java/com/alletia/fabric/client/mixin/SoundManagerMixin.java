package com.alletia.fabric.client.mixin;

import com.alletia.client.ClientHooks;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Sounds: whatever the hook returns is what gets played. */
@Mixin(SoundManager.class)
public abstract class SoundManagerMixin {

    /** Null sounds are left alone, so the hook never receives one. */
    @ModifyVariable(method = "play", at = @At("HEAD"), argsOnly = true)
    private SoundInstance alletia$replace(SoundInstance sound) {
        return sound == null ? null : ClientHooks.playSound(sound);
    }
}
