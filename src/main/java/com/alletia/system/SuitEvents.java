/*
 * Applies protective suit behaviour. fallMultiplier and explosionDamage scale incoming damage by
 * the wearer's blast reduction. Once a second on the server, onLivingTick refills air under a
 * Juggernaut or MOPP helmet, gives Juggernaut wearers night vision and thermal glow, and shows
 * MOPP players a rads readout. Glowing monster ids are kept per wearer UUID in the shared PAINTED
 * map. thermal adds and prunes these ids, and clearThermal drops a wearer's entry. Both call
 * watchedElsewhere before turning glow off, so a monster another wearer still tracks keeps
 * glowing.
 */
package com.alletia.system;

import com.alletia.Compat;
import com.alletia.item.JuggernautArmorItem;
import com.alletia.item.MoppArmorItem;
import com.alletia.item.ProtectiveArmorItem;
import com.alletia.registry.ModSounds;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

/**
 * What the protective suits do for their wearer: blast and fall protection, air supply, night
 * vision with thermal sight for the Juggernaut helmet, and a radiation readout for the MOPP helmet.
 */
public final class SuitEvents {
    private SuitEvents() {
    }

    /**
     * Scales fall damage by blast protection; a fully sealed Juggernaut set returns -1.
     */
    public static float fallMultiplier(LivingEntity entity, float multiplier) {
        // With no shielding the incoming multiplier is returned unchanged; with 0.4 shielding, a
        // multiplier of 1.0 becomes 0.6.
        float shielding = ProtectiveArmorItem.blastReduction(entity);
        if (shielding <= 0.0F) {
            return multiplier;
        }
        // The sealed check runs only after some shielding is found, so a sealed set with zero
        // blast reduction still returns the plain multiplier.
        if (ProtectiveArmorItem.fullySealed(entity, JuggernautArmorItem.class)) {
            return -1.0F;
        }
        return multiplier * (1.0F - shielding);
    }

    /**
     * Reduces explosion damage by the wearer's blast protection.
     */
    public static float explosionDamage(LivingEntity entity, DamageSource source, float damage) {
        // Damage that is not an explosion passes through unchanged; for example, 20 explosion
        // damage with 0.25 shielding becomes 15.
        if (!source.is(DamageTypeTags.IS_EXPLOSION)) {
            return damage;
        }
        float shielding = ProtectiveArmorItem.blastReduction(entity);
        return shielding > 0.0F ? damage * (1.0F - shielding) : damage;
    }

    /**
     * Ids of the monsters each wearer's thermal sight has made glow.
     */
    private static final Map<UUID, IntOpenHashSet> PAINTED = new HashMap<>();


    public static void onLivingTick(LivingEntity entity) {
        // Skips client copies and every tick that is not a multiple of 20, so the work below runs
        // once a second on the server.
        if (entity.level().isClientSide() || entity.tickCount % 20 != 0) {
            return;
        }
        boolean juggernaut = entity.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof JuggernautArmorItem;
        boolean mopp = entity.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof MoppArmorItem;
        // The clearing runs before the helmet-type early return, so switching from a Juggernaut
        // helmet to a MOPP helmet or to none drops the wearer's glow tracking.
        if (!juggernaut) {
            clearThermal(entity);
        }
        if (!juggernaut && !mopp) {
            return;
        }
        // Sealed helmets supply their own air
        entity.setAirSupply(entity.getMaxAirSupply());
        if (juggernaut) {
            // The 260-tick night vision is renewed every 20 ticks, so it stays active while the
            // helmet is worn.
            entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, false));
            thermal(entity);
        }
        if (mopp && entity instanceof ServerPlayer player) {
            // Breathing sound every four seconds
            if (entity.tickCount % 80 == 0) {
                player.level().playSound(null, player.getX(), player.getY(),
                        player.getZ(), ModSounds.SUIT_BREATH.get(), SoundSource.PLAYERS, 0.35F, 1.0F);
            }
            // The text colour follows the banked dose, and the rate suffix appears only above 0.05
            // per second; for example, a bank of 123.4 and a rate of 0.26 show 123 rad and
            // (+0.3/s).
            float banked = RadiationEvents.rads(player);
            float rate = RadiationEvents.doseRate(player);
            String hue = RadiationEvents.colour(banked);
            Compat.message(player, Component.literal(hue + "\u2622 " + RadiationEvents.meter(banked)
                    + " \u00a7f" + String.format(Locale.ROOT, "%.0f", banked) + " rad"
                    + (rate > 0.05F ? hue + "  (+" + String.format(Locale.ROOT, "%.1f", rate) + "/s)" : "")), true);
        }
    }

    /**
     * Makes every monster within 28 blocks of the wearer glow, and stops the glow on monsters
     * that left range unless another wearer still sees them.
     */
    private static void thermal(LivingEntity wearer) {
        AABB nearby = wearer.getBoundingBox().inflate(28.0);
        List<Monster> hostiles = wearer.level().getEntitiesOfClass(Monster.class, nearby);
        IntOpenHashSet seen = new IntOpenHashSet();
        for (Monster hostile : hostiles) {
            hostile.setGlowingTag(true);
            seen.add(hostile.getId());
        }
        // Ids tracked earlier but missing from seen lose their glow unless another wearer tracks
        // them, and are dropped either way; after the merge, painted equals seen.
        IntOpenHashSet painted = PAINTED.computeIfAbsent(wearer.getUUID(), key -> new IntOpenHashSet());
        for (var it = painted.iterator(); it.hasNext(); ) {
            int id = it.nextInt();
            if (!seen.contains(id)) {
                if (wearer.level().getEntity(id) instanceof Monster monster && !watchedElsewhere(wearer, id)) {
                    monster.setGlowingTag(false);
                }
                it.remove();
            }
        }
        painted.addAll(seen);
    }

    private static void clearThermal(LivingEntity wearer) {
        // The entry is removed first, so watchedElsewhere checks only the other wearers' sets.
        IntOpenHashSet painted = PAINTED.remove(wearer.getUUID());
        if (painted == null) {
            return;
        }
        for (var it = painted.iterator(); it.hasNext(); ) {
            int id = it.nextInt();
            if (wearer.level().getEntity(id) instanceof Monster monster && !watchedElsewhere(wearer, id)) {
                monster.setGlowingTag(false);
            }
        }
    }

    private static boolean watchedElsewhere(LivingEntity wearer, int id) {
        for (var wearers = PAINTED.entrySet().iterator(); wearers.hasNext(); ) {
            var entry = wearers.next();
            if (entry.getKey().equals(wearer.getUUID())) {
                continue;
            }
            // Entries whose wearer is absent from this level or dead are pruned during the scan;
            // each of their ids that no remaining set holds has its glow cleared in every level.
            if (wearer.level() instanceof ServerLevel server && (server.getEntity(entry.getKey()) == null || !server.getEntity(entry.getKey()).isAlive())) {
                wearers.remove();
                for (int stale : entry.getValue()) {
                    if (PAINTED.values().stream().noneMatch(ids -> ids.contains(stale))) {
                        for (ServerLevel level : server.getServer().getAllLevels()) {
                            if (level.getEntity(stale) instanceof Monster monster) {
                                monster.setGlowingTag(false);
                            }
                        }
                    }
                }
                continue;
            }
            if (entry.getValue().contains(id)) {
                return true;
            }
        }
        return false;
    }
}
