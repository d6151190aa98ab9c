/*
 * Blueprint item that reads its design back from the stack through CustomBombs.design on every
 * call. With a design, the name becomes a translatable entry carrying the design's name in aqua.
 * Its tooltip lists the design through WarheadTooltip and ends with a hint line. Without one, the
 * default name and a single dark-grey blank line are shown.
 */
package com.alletia.item;

import com.alletia.warhead.CustomDesign;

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
 * A blueprint carrying a custom bomb design in its {@code DESIGN} data component.
 */
public class BombBlueprintItem extends Item {

    public BombBlueprintItem(Properties properties) {
        super(properties);
    }

    /** Named after the stored design, if any. */
    @Override
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        CustomDesign design = CustomBombs.design(stack);
        // A stack whose design id is missing or does not parse counts as blank and keeps the
        // default item name.
        return design == null ? super.getName(stack)
            : net.minecraft.network.chat.Component.translatable("item.alletia.bomb_blueprint.named", design.name())
            .withStyle(ChatFormatting.AQUA);
    }

    /**
     * Lines are gathered into a list first and then passed to the consumer in the order they were
     * added.
     */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, lines);
        lines.forEach(out);
    }

    private void tooltipLines(ItemStack stack, List<Component> tooltip) {
        CustomDesign design = CustomBombs.design(stack);
        if (design == null) {
            tooltip.add(Component.translatable("tooltip.alletia.blueprint_blank").withStyle(ChatFormatting.DARK_GRAY));
            // Returning here means a blank blueprint shows only the blank line and never the hint.
            return;
        }
        WarheadTooltip.appendCustom(design, tooltip);
        tooltip.add(Component.translatable("tooltip.alletia.blueprint_hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
