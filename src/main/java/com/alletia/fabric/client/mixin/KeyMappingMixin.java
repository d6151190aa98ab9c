package com.alletia.fabric.client.mixin;

import com.mojang.blaze3d.platform.InputConstants;
import com.alletia.platform.ClientPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps driving keys apart from vanilla ones:
 *
 * <ul>
 * <li>After {@code resetMapping}, the key map is rebuilt from all mappings
 * except the driving keys.</li>
 *
 * <li>{@link #same} never reports a driving key and a non-driving key as
 * conflicting.</li>
 * </ul>
 */
@Mixin(KeyMapping.class)
public abstract class KeyMappingMixin {

    @Shadow @Final private static Map<String, KeyMapping> ALL;
    @Shadow @Final private static Map<InputConstants.Key, List<KeyMapping>> MAP;

    /**
     * Runs at TAIL, after vanilla has rebuilt MAP, and replaces that result. Driving keys end up
     * with no MAP entry, so lookups by bound key never return them.
     */
    @Inject(method = "resetMapping", at = @At("TAIL"))
    private static void alletia$keepVanillaKeys(CallbackInfo ci) {
        // Clearing first drops any entries vanilla just made for driving keys.
        MAP.clear();
        for (KeyMapping km : ALL.values()) {
            if (!ClientPlatform.DRIVING_KEYS.contains(km)) {
                // Mappings bound to the same key share one list, in ALL's iteration order.
                MAP.computeIfAbsent(ClientPlatform.boundKey(km), k -> new ArrayList<>()).add(km);
            }
        }
    }

    /** A driving key and a non-driving key are never "the same". */
    @Inject(method = "same", at = @At("HEAD"), cancellable = true)
    private void alletia$noCrossConflict(KeyMapping other, CallbackInfoReturnable<Boolean> cir) {
        // Answers false only when exactly one side is a driving key. Otherwise vanilla's
        // comparison runs. The cast through Object is needed because the mixin class is not a
        // KeyMapping at compile time.
        if (ClientPlatform.DRIVING_KEYS.contains((KeyMapping) (Object) this) != ClientPlatform.DRIVING_KEYS.contains(other)) {
            cir.setReturnValue(false);
        }
    }
}
