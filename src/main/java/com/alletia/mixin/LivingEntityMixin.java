/*
 * Gives every living entity a stored radiation level and lets suit logic change its fall and
 * damage handling. The rads float is read and written through the RadsHolder accessors. It is
 * handed to RadiationEvents and SuitEvents at the end of each entity tick, zeroed when the entity
 * dies, and round-tripped through the entity's save data. Both fall hooks run at the head of
 * causeFallDamage and each calls SuitEvents.fallMultiplier. One can cancel the fall outright, and
 * the other rewrites the multiplier vanilla goes on to use.
 */
package com.alletia.mixin;

import com.alletia.system.RadiationEvents;
import com.alletia.system.RadsHolder;
import com.alletia.system.SuitEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Radiation storage, the rad tick hook, and suit protection against falls and blasts. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin implements RadsHolder {

    /**
     * Key under which rads are stored in the entity's save data; the save and load hooks must use
     * the same key or saved values are lost.
     */
    @Unique
    private static final String alletia$KEY = "alletia:rads";

    /**
     * Starts at 0.0 for a new entity and holds whatever the setter, death or load last wrote.
     */
    @Unique
    private float alletia$rads;

    @Override
    public float alletia$rads() {
        return alletia$rads;
    }

    @Override
    public void alletia$setRads(float rads) {
        alletia$rads = rads;
    }

    /**
     * Runs at TAIL, so both handlers see the entity after vanilla has finished its own tick work
     * for that tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void alletia$tick(final CallbackInfo ci) {
        RadiationEvents.onLivingTick((LivingEntity) (Object) this);
        SuitEvents.onLivingTick((LivingEntity) (Object) this);
    }

    /** Cancels fall damage entirely when the suit reports a negative multiplier. */
    @Inject(method = "causeFallDamage", at = @At("HEAD"), cancellable = true)
    private void alletia$cancelFall(final double distance, final float multiplier, final DamageSource source,
            final CallbackInfoReturnable<Boolean> cir) {
        // Returning false ends causeFallDamage before vanilla applies any fall damage.
        if (SuitEvents.fallMultiplier((LivingEntity) (Object) this, multiplier) < 0.0f) {
            cir.setReturnValue(false);
        }
    }

    /** Scales fall damage by the suit's multiplier, never below zero. */
    @ModifyVariable(method = "causeFallDamage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float alletia$fallMultiplier(final float multiplier) {
        // The clamp keeps a negative multiplier from reaching vanilla; a suit value of -1.0
        // becomes 0.0, and 0.5 halves the damage.
        return Math.max(0.0f, SuitEvents.fallMultiplier((LivingEntity) (Object) this, multiplier));
    }

    /** Lets the suit adjust the final explosion damage. */
    @Inject(method = "getDamageAfterMagicAbsorb", at = @At("RETURN"), cancellable = true)
    private void alletia$plates(final DamageSource source, final float damage,
            final CallbackInfoReturnable<Float> cir) {
        // Every damage source passes through here with vanilla's final amount, and SuitEvents'
        // result fully replaces that return value.
        cir.setReturnValue(SuitEvents.explosionDamage((LivingEntity) (Object) this, source, cir.getReturnValueF()));
    }

    /** Death clears the accumulated radiation. */
    @Inject(method = "die", at = @At("HEAD"))
    private void alletia$die(final DamageSource source, final CallbackInfo ci) {
        alletia$rads = 0.0f;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void alletia$save(final ValueOutput output, final CallbackInfo ci) {
        // Zero is not written; this still round-trips because the load hook defaults a missing key
        // to 0.0.
        if (alletia$rads > 0.0f) {
            output.putFloat(alletia$KEY, alletia$rads);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void alletia$load(final ValueInput input, final CallbackInfo ci) {
        // Always overwrites the field, so a save with no key resets rads to 0.0 instead of keeping
        // a stale value.
        alletia$rads = input.getFloatOr(alletia$KEY, 0.0f);
    }
}
