/*
 * Protective armor of the MOPP material, built by passing fixed values to ProtectiveArmorItem. Its
 * tooltip shows a dark-green line on every piece and a mask line on the helmet.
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
 * MOPP gear: protective armor made of the MOPP material.
 */
public class MoppArmorItem extends ProtectiveArmorItem {

    public MoppArmorItem(ArmorPiece piece, Item.Properties properties) {
        // Same constructor shape as the juggernaut armor, with 0.22 and 0.05 in place of 0.25 and
        // 0.2375; how they apply is defined in ProtectiveArmorItem.
        super(ModArmorMaterials.MOPP, piece, 0.22F, 0.05F, true, properties);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, lines);
        lines.forEach(out);
    }

    private void tooltipLines(ItemStack stack, List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.alletia.mopp").withStyle(ChatFormatting.DARK_GREEN));
        // Only the helmet gets the mask line.
        if (piece() == ArmorPiece.HELMET) {
            tooltip.add(Component.translatable("tooltip.alletia.mopp_mask").withStyle(ChatFormatting.AQUA));
        }
    }
}
