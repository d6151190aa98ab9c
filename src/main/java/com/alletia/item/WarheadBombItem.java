/*
 * A placeable bomb block tied to one fixed Warhead. After the block is placed, the item copies its
 * warhead into the BombBlockEntity. Its tooltip lists the warhead through WarheadTooltip, and its
 * name is tinted by warhead category. Placement and tooltip both read through warhead(ItemStack),
 * so overriding that method changes both together.
 */
package com.alletia.item;

import com.alletia.block.entity.BombBlockEntity;
import com.alletia.warhead.Warhead;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A bomb block item. When placed, it hands its warhead to the bomb block entity,
 * and its name takes the warhead's category colour.
 */
public class WarheadBombItem extends BlockItem {

    /**
     * Fixed at construction and shared by every stack of this item.
     */
    private final Warhead warhead;

    public WarheadBombItem(Warhead warhead, Block block, Properties properties) {
        super(block, properties);
        this.warhead = warhead;
    }

    public Warhead warhead() {
        return warhead;
    }

    /** The warhead this stack carries: the item's own here, the stack's design for custom bombs. */
    public Warhead warhead(ItemStack stack) {
        return warhead;
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        boolean placed = super.placeBlock(context, state);
        // The warhead is set only when placement succeeded and a BombBlockEntity sits at the
        // context's clicked position; otherwise the block keeps whatever default it has.
        if (placed && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof BombBlockEntity bomb) {
            bomb.setWarhead(warhead(context.getItemInHand()));
        }
        return placed;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, lines);
        lines.forEach(tooltip);
    }

    private void tooltipLines(ItemStack stack, List<Component> tooltip) {
        WarheadTooltip.append(warhead(stack), tooltip);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The colour comes from the item's own warhead field.
        return Component.translatable(getDescriptionId()).withStyle(style(warhead));
    }

    /**
     * Maps each of the six warhead categories to a name colour, for example STRATEGIC to yellow;
     * WarheadMissileItem uses it too.
     */
    static ChatFormatting style(Warhead warhead) {
        return switch (warhead.category()) {
            case TACTICAL -> ChatFormatting.WHITE;
            case STRATEGIC -> ChatFormatting.YELLOW;
            case MASSIVE -> ChatFormatting.RED;
            case ICBM -> ChatFormatting.LIGHT_PURPLE;
            case CATACLYSM -> ChatFormatting.DARK_RED;
            case CORRUPTED -> ChatFormatting.DARK_PURPLE;
        };
    }
}
