/*
 * Custom missile whose warhead and name follow the stack's design, with light-purple design names.
 * Stacks without a parseable design fall back to the starter design recast with the missile
 * casing.
 */
package com.alletia.item;

import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A custom missile: WarheadMissileItem base, but the payload follows the
 * stack's DESIGN component.
 */
public class CustomMissileItem extends WarheadMissileItem {

    public CustomMissileItem(Properties properties) {
        // The starter design gets the MISSILE casing so the fallback payload matches a missile,
        // just as CustomBombs.create makes missiles only for missile casings.
        super(CustomDesign.starter().withCasing(CustomDesign.Casing.MISSILE).toWarhead(), properties);
    }

    @Override
    public Warhead warhead(ItemStack stack) {
        // Uses the same lookup as CustomBombItem, so bombs and missiles decode designs the same
        // way.
        return CustomBombs.warhead(stack, warhead());
    }

    /** The design's name, if any. */
    @Override
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        CustomDesign design = CustomBombs.design(stack);
        return design == null ? super.getName(stack)
            : net.minecraft.network.chat.Component.literal(design.name()).withStyle(ChatFormatting.LIGHT_PURPLE);
    }
}
