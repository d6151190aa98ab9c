/*
 * Item that stores a fixed radiation rate in rads per second and shows that rate in its hover
 * tooltip.
 */
package com.alletia.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class RadioactiveItem extends Item {

    private final float radsPerSecond;

    public RadioactiveItem(float radsPerSecond, Properties properties) {
        super(properties);
        this.radsPerSecond = radsPerSecond;
    }

    public float radsPerSecond() { return radsPerSecond; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // Lines are collected into a list first and then passed to the consumer in order.
        List<Component> lines = new ArrayList<>(); tooltipLines(stack, lines); lines.forEach(tooltip);
    }

    private void tooltipLines(ItemStack stack, List<Component> tooltip) {
        // The rate is formatted with Locale.ROOT to one decimal place, so 3 shows as 3.0 and the
        // separator is a dot in every locale.
        tooltip.add(Component.translatable("tooltip.alletia.radioactive", String.format(Locale.ROOT, "%.1f", radsPerSecond)).withStyle(ChatFormatting.GREEN));
    }
}
