/*
 * Protective armor of the JUGGERNAUT material, built by passing fixed values to
 * ProtectiveArmorItem. Its tooltip adds a gold title and a grey blast line to every piece, plus a
 * visor line on the helmet.
 */
package com.alletia.item;

import com.alletia.registry.ModArmorMaterials;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Juggernaut armor: protective armor made of the JUGGERNAUT material.
 */
public class JuggernautArmorItem extends ProtectiveArmorItem {

    public JuggernautArmorItem(ArmorPiece piece, Item.Properties properties) {
        // The two floats and the flag go to ProtectiveArmorItem unchanged; their effect is defined
        // there.
        super(ModArmorMaterials.JUGGERNAUT, piece, 0.25F, 0.2375F, true, properties);
    }

    /**
     * Lines are collected in a list and then passed to the consumer in order.
     */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, lines);
        lines.forEach(out);
    }

    private void tooltipLines(ItemStack stack, List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.alletia.juggernaut").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.alletia.juggernaut_blast").withStyle(ChatFormatting.GRAY));
        // Only the helmet gets the visor line.
        if (piece() == ArmorPiece.HELMET) {
            tooltip.add(Component.translatable("tooltip.alletia.juggernaut_visor").withStyle(ChatFormatting.AQUA));
        }
    }
}
