// Stand-in of Minecraft: the vanilla status effects the mod names (poison and wither hurt over time).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class MobEffects {
    public static final Holder<MobEffect> SLOWNESS = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0));
    public static final Holder<MobEffect> MINING_FATIGUE =
        register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217));
    public static final Holder<MobEffect> NAUSEA = register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23));
    /**
     * This is a plain effect with no tick work here, while vanilla hunger adds food exhaustion to
     * players each tick.
     */
    public static final Holder<MobEffect> HUNGER = register("hunger", new MobEffect(MobEffectCategory.HARMFUL, 0x587653));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48));
    public static final Holder<MobEffect> NIGHT_VISION =
        register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66));
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));
    public static final Holder<MobEffect> LEVITATION = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF));
    public static final Holder<MobEffect> POISON = register("poison", new Harm(0x87A363, 25, false));
    public static final Holder<MobEffect> WITHER = register("wither", new Harm(0x736156, 40, true));

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name), effect);
    }

    /** Poison and wither: one point of damage every {@code interval >> amplifier} ticks (poison never kills). */
    private static final class Harm extends MobEffect {
        private final int interval;
        private final boolean canKill;

        Harm(int color, int interval, boolean canKill) {
            super(MobEffectCategory.HARMFUL, color);
            this.interval = interval;
            this.canKill = canKill;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = interval >> amplifier;
            return every <= 0 || duration % every == 0;
        }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            if (canKill || entity.getHealth() > 1.0F) {
                // Wither hurts with magic damage here too, while vanilla's wither effect uses the
                // wither damage type.
                entity.hurtServer(level, entity.damageSources().magic(), 1.0F);
            }
            return true;
        }
    }
}
