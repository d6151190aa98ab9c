/*
 * On the server, each inventory tick reads the holder's dose rate and total rads from
 * RadiationEvents and plays clicks whose spacing and pitch follow the rate. Held in the main hand
 * by a player, it also shows a meter line every 10 ticks. While the rate is above one, it loses
 * one durability every 200 ticks. The tooltip is one grey line.
 */
package com.alletia.item;

import com.alletia.Compat;
import com.alletia.registry.ModSounds;
import com.alletia.system.RadiationEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jetbrains.annotations.Nullable;

/** Clicks with the holder's dose rate and shows the dose meter when held. */
public class GeigerCounterItem extends Item {

    public GeigerCounterItem(Properties properties) {
        super(properties);
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // Only the main-hand slot counts as held; in any other slot the counter still clicks but
        // shows no meter.
        boolean held = slot == EquipmentSlot.MAINHAND;

        // Entities that are not living are ignored, and nothing below runs on the client.
        if (level.isClientSide() || !(entity instanceof LivingEntity living)) return;

        float rate = RadiationEvents.doseRate(living); // rad/sec
        float total = RadiationEvents.rads(living);

        // Clicks: hot => fast, with occasional background clicks.
        int interval = rate <= 0.05F ? 35 : (int) Math.max(2F, 22F - rate * 5F);
        // For example, rate 2 gives an interval of 22 − 10 = 12 ticks, and rates of 4 or more hit
        // the 2-tick floor. At or below 0.05 the interval is 35 ticks, and each due click plays
        // with a 35% chance.
        if (living.tickCount % interval == 0 && (rate > 0.05F || level.getRandom().nextFloat() < 0.35F)) {
            // Pitch rises 0.06 per rad/s, with the rate capped at 8, giving 1.0 to 1.48 plus up to
            // 0.1 of random spread.
            float pitch = 1.0F + Math.min(rate, 8.0F) * 0.06F + level.getRandom().nextFloat() * 0.1F;
            level.playSound(null, living.getX(), living.getY(), living.getZ(), ModSounds.GEIGER_CLICK.get(),
                SoundSource.PLAYERS, 0.45F, pitch);
        }

        // The meter: only in hand, updated every half second.
        if (held && entity instanceof Player player && living.tickCount % 10 == 0) {
            String colour = RadiationEvents.colour(total);
            // The message holds the colour code, the symbol, the meter and the rounded total. The
            // rate appears with one decimal only above 0.05, and Locale.ROOT keeps the decimal
            // point regardless of system locale.
            Compat.message(player, Component.literal(
                colour + "\u2622 " + RadiationEvents.meter(total) + " \u00a7f" + String.format(Locale.ROOT, "%.0f", total) + " rad"
                    + (rate > 0.05F ? colour + "  (+" + String.format(Locale.ROOT, "%.1f", rate) + "/s)" : "")),
                true);
        }

        // Strong fields wear the counter down.
        if (rate > 1.0F && living.tickCount % 200 == 0 && living instanceof Player) {
            // The damage is charged against the main-hand slot even when the counter sits
            // elsewhere in the inventory.
            Compat.damageTool(stack, 1, (Player) living, EquipmentSlot.MAINHAND);
        }
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, lines);
        lines.forEach(out);
    }

    private void tooltipLines(ItemStack stack, List<Component> tooltip) {

        tooltip.add(Component.translatable("tooltip.alletia.geiger").withStyle(ChatFormatting.GRAY));
    }
}
