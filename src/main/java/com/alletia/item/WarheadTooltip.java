/*
 * Builds the hover-text lines for a warhead and appends them to a caller-supplied list. append
 * first tries to read a custom design out of the warhead id. If that succeeds, appendCustom writes
 * the design's own lines and nothing else. Otherwise append writes lines for the category, yield,
 * an area for cataclysmic warheads, heavy fallout and each trait, in that order.
 */
package com.alletia.item;

import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Shared tooltip wording for anything that carries a {@link Warhead}.
 */
public final class WarheadTooltip {
    private WarheadTooltip() {}

    public static void append(Warhead warhead, List<Component> tooltip) {
        // Custom designs are encoded in the warhead id and get their own tooltip lines.
        CustomDesign design = CustomDesign.parse(warhead.id());
        // The early return keeps custom designs from also getting the standard category, yield and
        // trait lines.
        if (design != null) { appendCustom(design, tooltip); return; }
        tooltip.add(Component.translatable("tooltip.alletia.category." + warhead.category().lower())
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tooltip.alletia.yield", warhead.radius()).withStyle(ChatFormatting.GRAY));
        if (warhead.isCataclysmic()) {
            // The area line gets the diameter twice as its width and depth, so a radius of 50
            // gives 100 and 100.
            int span = warhead.radius() * 2;
            tooltip.add(Component.translatable("tooltip.alletia.area", span, span)
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
        // The threshold is inclusive, so a fallout value of exactly 2.0 already gets the
        // heavy-fallout line.
        if (warhead.fallout() >= 2.0) tooltip.add(Component.translatable("tooltip.alletia.heavy_fallout")
                .withStyle(ChatFormatting.DARK_GREEN));
        // Trait lines follow the order that traits() returns, and each key uses the lower-cased
        // enum name.
        for (Warhead.Trait trait : warhead.traits()) {
            // Locale.ROOT makes the lower-casing independent of the JVM's default locale, so the
            // keys match the language files on every machine.
            tooltip.add(Component.translatable("trait.alletia." + trait.name().toLowerCase(Locale.ROOT))
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Writes a fixed sequence of lines for a design: casing, payload, radius, damage, radiation or
     * clean, fuse, and power. The nested translatable components are resolved on the client, so
     * the line keys and part keys are localised separately.
     */
    public static void appendCustom(CustomDesign d, List<Component> tooltip) {
        String k = "tooltip.alletia.custom.";
        tooltip.add(Component.translatable(k + "casing",
                        Component.translatable("designer.alletia.casing." + d.casing().lower()),
                        Component.translatable("designer.alletia.delivery." + d.casing().lower()))
                .withStyle(ChatFormatting.DARK_GRAY));
        net.minecraft.network.chat.MutableComponent payload = Component.translatable(
                "designer.alletia.payload." + d.primary().lower());
        // With a secondary payload, both names are wrapped in the pair key. Otherwise the primary
        // name alone is the argument of the payload line.
        if (d.secondary() != null) payload = Component.translatable(k + "pair", payload,
                Component.translatable("designer.alletia.payload." + d.secondary().lower()));
        tooltip.add(Component.translatable(k + "payload", payload).withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable(k + "radius", d.radius()).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(k + "damage", d.damage()).withStyle(ChatFormatting.RED));
        // A radiation value of zero or below shows the clean line in place of a number.
        tooltip.add(d.radiation() > 0 ? Component.translatable(k + "radiation", d.radiation())
                        .withStyle(ChatFormatting.GREEN)
                : Component.translatable(k + "clean").withStyle(ChatFormatting.DARK_GREEN));
        tooltip.add(Component.translatable(k + "fuse",
                Component.translatable("designer.alletia.fuse." + d.fuse().lower()))
                .withStyle(ChatFormatting.AQUA));
        // The power line receives the design's power and the constant 10 as its two format
        // arguments.
        tooltip.add(Component.translatable(k + "power", d.power(), 10)
                .withStyle(ChatFormatting.DARK_AQUA));
    }
}
