/*
 * Builds damage sources of a custom radiation damage type, using a registry key that names that
 * type. A source must be created per level, because the key is resolved through Compat against the
 * level passed in.
 */
package com.alletia.registry;

import com.alletia.Compat;
import com.alletia.AlleTiaMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

/**
 * Damage types.
 */
public final class ModDamageTypes {

    public static final ResourceKey<DamageType> RADIATION =
            ResourceKey.create(Registries.DAMAGE_TYPE, AlleTiaMod.id("radiation"));

    /** Radiation damage. */
    public static DamageSource radiation(Level level) {
        // A new source is built on every call.
        return new DamageSource(Compat.damageType(level, RADIATION));
    }

    private ModDamageTypes() {}
}
