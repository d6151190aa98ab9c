/*
 * Registers the radiation sickness mob effect through Platform when the class loads, and hands it
 * out as a holder.
 */
package com.alletia.registry;

import com.alletia.platform.Platform;
import com.alletia.system.RadiationSicknessEffect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;

/**
 * Mob effects (status effects), registered through
 * {@link com.alletia.platform.Platform}.
 */
public final class ModEffects {

    /**
     * The effect is passed as a constructor reference rather than a ready instance.
     */
    public static final RegEntry<MobEffect> RADIATION_SICKNESS = Platform.register(Registries.MOB_EFFECT,
            "radiation_sickness", RadiationSicknessEffect::new);

    /**
     * Callers get a Holder<MobEffect> for APIs that take holders instead of the effect itself.
     */
    public static Holder<MobEffect> sickness() {
        return RADIATION_SICKNESS.holder();
    }

    private ModEffects() {}
}
