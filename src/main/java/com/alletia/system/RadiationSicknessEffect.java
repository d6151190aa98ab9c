/*
 * Acts as a harmful mob effect that deals radiation damage on an interval that shortens as the
 * amplifier rises. From amplifier 1 it adds a chance of nausea, and from amplifier 2 it adds
 * weakness and mining fatigue.
 */
package com.alletia.system;

import com.alletia.Compat;
import com.alletia.registry.ModDamageTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Radiation sickness: damages more often and adds worse side effects as the amplifier rises. */
public class RadiationSicknessEffect extends MobEffect {
    public RadiationSicknessEffect() {
        super(MobEffectCategory.HARMFUL, 0x74C365);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The interval halves with each amplifier level, up to three halvings: amplifier 0 gives
        // 40 ticks, 1 gives 20, 2 gives 10, and 3 or more gives 5.
        int interval = Math.max(5, 40 >> Math.min(amplifier, 3));
        return duration % interval == 0;
    }

    @Override
    public boolean applyEffectTick(ServerLevel server, LivingEntity entity,
            int amplifier) {
        // Damage rises by half a point per level, so amplifier 2 deals 2.0.
        Compat.hurt(entity, ModDamageTypes.radiation(entity.level()), 1.0F + amplifier * 0.5F);
        if (amplifier >= 1 && entity.getRandom().nextFloat() < 0.25F) {
            entity.addEffect(new MobEffectInstance(Compat.nausea(), 120, 0, true, false));
        }
        if (amplifier >= 2) {
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0, true, false));
            entity.addEffect(new MobEffectInstance(Compat.miningFatigue(), 120, 0, true, false));
        }
        return true;
    }
}
