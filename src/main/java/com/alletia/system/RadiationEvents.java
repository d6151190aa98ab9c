package com.alletia.system;

import com.alletia.Compat;
import com.alletia.NuclearConfig;
import com.alletia.item.ProtectiveArmorItem;
import com.alletia.item.RadioactiveItem;
import com.alletia.registry.ModEffects;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Applies radiation to living entities: dose accumulation and recovery, the radiation-sickness
 *  effect and the dose meter, plus per-level ticking of active strikes. */
public final class RadiationEvents {
    private RadiationEvents() {}

    /** Dose is updated every N ticks -- radiation changes slowly relative to a tick. */
    private static final int INTERVAL = 20;
    /** Rads shaved per update while outside an active field, scaled by decontamination. */
    private static final float RECOVERY = 0.05f;
    /** Dose (rads) at which the sickness effect begins; below this you are plain safe. */
    public static final float SAFE = 12.0f;
    /** Maximum accumulated dose; also the full scale of the meter. */
    public static final float CEILING = 400.0f;

    /** Unshielded dose rate at the entity's position, plus carried dose for players.
     *  Zero when radiation is disabled or on the client. */
    public static float doseRate(LivingEntity entity) {
        // With radiation switched off, every dose rate is zero, so entities only recover.
        if (!NuclearConfig.flag(NuclearConfig.RADIATION)) return 0.0f;
        // Radiation data lives only on the server. On the client the rate is always zero.
        if (!(entity.level() instanceof ServerLevel level)) return 0.0f;
        float rate = RadiationData.get(level).doseAt(entity.position(), level.getGameTime());
        // Carried radioactive items add directly to a player's dose.
        if (entity instanceof Player player) rate += carriedDose(player);
        return rate;
    }

    /** Gamma dose (in the same units as field-dose) from radioactive items in a player's
     *  main inventory and offhand. */
    public static float carriedDose(Player player) {
        float rate = 0.0f;
        // Each radioactive stack adds radsPerSecond × min(count, 64) × 0.25. For example, 32 items
        // at 2 rads/s add 16.
        for (ItemStack stack : Compat.mainItems(player.getInventory()))
            if (stack.getItem() instanceof RadioactiveItem r)
                rate += r.radsPerSecond() * Math.min(stack.getCount(), 64) * 0.25f;
        // The offhand counts as a single item regardless of stack size.
        for (ItemStack stack : List.of(player.getOffhandItem()))
            if (stack.getItem() instanceof RadioactiveItem r) rate += r.radsPerSecond() * 0.25f;
        return rate;
    }

    /** Fraction (0..1) of incoming radiation blocked by worn armour and overhead cover. */
    public static float shielding(LivingEntity entity) {
        // Armour fractions are summed and capped at 1, then combined with cover. Armour at 0.6
        // with cover 0.5 gives 1 − 0.4 × 0.5 = 0.8 blocked.
        float blocked = 0.0f;
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.getItem() instanceof ProtectiveArmorItem armor) blocked += armor.radsBlocked();
        }
        // Opaque cover (ceiling, walls, bunker) also stops gamma -- the whole point of a
        // shelter. Combine multiplicatively with armour.
        return 1f - (1f - Math.min(blocked, 1f)) * (1f - cover(entity));
    }

    /** Fraction of gamma attenuation from overhead cover: 0.5 when at least three solid blocks
     *  sit within eight blocks above the entity's head, otherwise 0. Open sky -> 0. */
    public static float cover(LivingEntity entity) {
        // The head block is the feet block raised by the floored eye height. An eye height of 1.62
        // raises it one block.
        net.minecraft.core.BlockPos head = entity.blockPosition()
                .above((int) Math.floor(entity.getEyeHeight()));
        if (entity.level().canSeeSky(head)) return 0f;
        int solid = 0;
        // The scan stops as soon as three full-collision blocks are found. Anything fewer gives no
        // cover at all.
        for (int dy = 1; dy <= 8 && solid < 3; dy++) {
            net.minecraft.core.BlockPos p = head.above(dy);
            if (entity.level().getBlockState(p).isCollisionShapeFullBlock(entity.level(), p))
                solid++;
        }
        return solid >= 3 ? 0.5f : 0f;
    }

    /**
     * The entity must implement RadsHolder, or this cast throws.
     */
    public static float rads(LivingEntity entity) {
        return ((RadsHolder) entity).alletia$rads();
    }

    /** Directly adds accumulated dose to a living entity, reduced by shielding and capped
     *  at {@link #CEILING}. */
    public static void dose(LivingEntity entity, float amount) {
        // Zero and negative amounts are ignored, so this can only raise the dose.
        if (amount <= 0) return;
        float shielded = amount * (1f - Math.min(shielding(entity), 1f));
        ((RadsHolder) entity).alletia$setRads(Math.min(rads(entity) + shielded, CEILING));
    }

    /** Recovery multiplier: 1 normally, 4 in water or rain, 6 near a water cauldron. */
    public static float decontamination(LivingEntity entity) {
        // This checks a 5×4×5 box from one block below the feet to two above. Any water cauldron
        // in it beats water or rain.
        net.minecraft.core.BlockPos c = entity.blockPosition();
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(
                c.offset(-2, -1, -2), c.offset(2, 2, 2)))
            if (entity.level().getBlockState(p).is(net.minecraft.world.level.block.Blocks.WATER_CAULDRON))
                return 6.0f;
        return entity.isInWaterOrRain() ? 4.0f : 1.0f;
    }

    public static void onLivingTick(LivingEntity entity) {
        // Dose only changes on the server, once per INTERVAL of the entity's own tick count. The
        // whole field rate is added once per update.
        if (entity.level().isClientSide()) return;
        if (entity.tickCount % INTERVAL != 0) return;
        // Creative and spectator players neither gain nor lose dose, so their value stays frozen.
        if (entity instanceof Player player
                && (player.isCreative() || player.isSpectator())) return;

        float rate = doseRate(entity);
        float rads = rads(entity);

        // Recovery never runs while any field rate is positive, even if shielding blocks all of
        // it.
        if (rate > 0) {
            // Absorbed dose integrates over the interval at the (shielded) field rate.
            rads += rate * (1f - Math.min(shielding(entity), 1f));
        } else if (rads > 0) {
            // Outside a field you bleed dose off; decontamination speeds it (water cauldron best).
            rads -= RECOVERY * decontamination(entity);
        }
        // Recovery can step below zero and exposure can pass the ceiling, so the dose is clamped
        // into [0, CEILING].
        rads = Math.max(0f, Math.min(rads, CEILING));
        ((RadsHolder) entity).alletia$setRads(rads);

        if (rads > SAFE) {
            // Severity climbs with dose (one level per 45 rads above the safe limit, up to 3);
            // the effect is refreshed while it is weaker than the dose warrants or about to expire.
            int amplifier = Math.min(3, (int) ((rads - SAFE) / 45f));
            MobEffectInstance existing = entity.getEffect(ModEffects.sickness());
            // A stronger existing effect is never downgraded. It is only replaced once under 60
            // ticks remain.
            boolean need = existing == null
                    || existing.getAmplifier() < amplifier
                    || existing.getDuration() < 60;
            if (need) {
                int duration = Math.max(120, 120); // ~6s, refreshed above so it holds while you stay exposed
                entity.addEffect(new MobEffectInstance(
                        ModEffects.sickness(), duration, amplifier, true, true, true));
            }
        }
        // Below SAFE we leave any existing timed effect to run out on its own rather
        // than stripping it the instant the dose dips -- so recovery is gradual and visible.
    }

    /** Advance and reap active strikes in this level, then fade old sources. Called once/tick. */
    public static void onLevelTick(ServerLevel level) {
        // Strikes advance before pruning, every tick. Pruning runs only on game times divisible by
        // 100.
        NuclearBlast.tick(level);
        CorruptBlast.tick(level);
        Shockwave.tick(level);
        Tsunami.tick(level);
        VacuumCollapse.tick(level);
        IonStorm.tick(level);
        GravityWell.tick(level);
        Volcano.tick(level);
        AcidRain.tick(level);
        Tornado.tick(level);
        Hailstorm.tick(level);
        Sandstorm.tick(level);
        Genesis.tick(level);
        Aurora.tick(level);
        Midas.tick(level);
        Shrapnel.tick(level);
        FlashLights.tick(level);
        if (level.getGameTime() % 100L != 0L) return;
        RadiationData.get(level).prune(level.getGameTime());
    }

    /** Drop in-flight per-world strike state so a reloaded world never inherits stale entities. */
    public static void onLevelUnload(ServerLevel level) {
        NuclearBlast.forget(level);
        Shockwave.forget(level);
        Tsunami.forget(level);
        VacuumCollapse.forget(level);
        Shrapnel.forget(level);
        FlashLights.forget(level);
    }

    /** Twenty-character text bar filled in proportion to the dose over {@link #CEILING}. */
    public static String meter(float rads) {
        // 100 rads gives 0.25 × 20 = 5 filled cells. Doses at or above CEILING show a full bar.
        int filled = Math.round(Math.min(rads / CEILING, 1f) * 20f);
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < 20; i++) bar.append(i < filled ? "|" : ".");
        return bar.toString();
    }

    /** Coloured dose label, green at zero to dark-red at high doses. */
    public static String colour(float rads) {
        // These are section-sign colour codes. Thresholds are checked in ascending order, so the
        // first match wins.
        if (rads < SAFE)    return "\u00A7a";
        if (rads < 60f)     return "\u00A7e";
        if (rads < 150f)    return "\u00A76";
        if (rads < 260f)    return "\u00A7c";
        return "\u00A74";
    }

    /**
     * This is field dose only, with no carried items or shielding. It is zero off the server.
     */
    public static float rateAt(Level level, Vec3 pos) {
        if (level instanceof ServerLevel server)
            return RadiationData.get(server).doseAt(pos, server.getGameTime());
        return 0;
    }
}
