/*
 * Sets up a hazmat armor piece on the shared protective armor base, using the hazmat material, and
 * shows one green translated tooltip line. Tooltip lines are collected into a list first, then
 * passed to the game's consumer in order.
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
 * HAZMAT SUIT — protective armor made of the hazmat material, with a green
 * hazmat tooltip.
 */
public class HazmatArmorItem extends ProtectiveArmorItem {

    public HazmatArmorItem(ArmorPiece piece, Properties properties) {
        // The hazmat material and the given piece go to the base class; the remaining arguments
        // are the same for every hazmat piece.
        super(ModArmorMaterials.HAZMAT, piece, 0.23f, 0.0f, false, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        // Anything added to this list in tooltipLines is forwarded to out in insertion order.
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, lines);
        lines.forEach(out);
    }

    private void tooltipLines(ItemStack stack, List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.alletia.hazmat")
                .withStyle(ChatFormatting.GREEN));
    }
}
