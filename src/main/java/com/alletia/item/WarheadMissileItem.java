/*
 * A missile item holding one fixed warhead that can be seated on a launcher rail or a launch pad.
 * useOn first tries loadOntoLauncher, which resolves the clicked block to a launcher. Only when no
 * launcher is found does it fall back to treating the clicked block entity as a pad. In both cases
 * the target's loadMissile decides whether there is room, and one item is used and a green message
 * sent only on success.
 */
package com.alletia.item;

import com.alletia.Compat;
import com.alletia.block.LauncherFrameBlock;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.block.entity.MissileLauncherBlockEntity;
import com.alletia.warhead.Warhead;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A missile carrying a warhead. Used on a launcher rail or a launch pad it is
 * seated there; its name takes the warhead's category colour.
 */
public class WarheadMissileItem extends Item {

    /**
     * Fixed at construction and shared by every stack.
     */
    private final Warhead warhead;

    public WarheadMissileItem(Warhead warhead, Item.Properties properties) {
        super(properties);
        this.warhead = warhead;
    }

    public Warhead warhead() {
        return warhead;
    }

    /** The warhead this stack carries: the item's own here, the stack's design for custom missiles. */
    public Warhead warhead(ItemStack stack) {
        return warhead;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clicked = context.getClickedPos();
        Player player = context.getPlayer();

        // The rail is tried first, so a launcher takes priority over a pad; any non-null result,
        // including SUCCESS on the client, is returned as is.
        InteractionResult rail = WarheadMissileItem.loadOntoLauncher(context, warhead(context.getItemInHand()));
        if (rail != null) return rail;

        // The need_pad message is sent only on the server, but both sides return FAIL here.
        if (!(level.getBlockEntity(clicked) instanceof LaunchPadBlockEntity pad)) {
            if (!level.isClientSide() && player != null) {
                Compat.message(player, Component.translatable("message.alletia.need_pad")
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        // The client stops once a pad is confirmed; loading and item use are server-only.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // A false result is reported as an occupied pad, and the item is kept.
        if (!pad.loadMissile(player, warhead(context.getItemInHand()))) {
            if (player != null) {
                Compat.message(player, Component.translatable("message.alletia.pad_occupied")
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        // Consumed only after the pad accepted the missile.
        Compat.consume(context.getItemInHand(), 1, player);
        if (player != null) {
            // The pad message names the missile by this item's own translated name.
            Compat.message(player, Component.translatable("message.alletia.missile_seated_named",
                    Component.translatable(getDescriptionId())).withStyle(ChatFormatting.GREEN), true);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Seat the missile on a complete launcher rail if the player clicked one. A null
     * result means there was no launcher there, so the caller should try the pad
     * next.
     */
    @Nullable
    static InteractionResult loadOntoLauncher(UseOnContext context, Warhead warhead) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos rail = LauncherFrameBlock.launcherAt(level, context.getClickedPos());
        // A null rail position, or a block entity there that is not a MissileLauncherBlockEntity,
        // both return null and send the caller on to the pad check.
        if (rail == null || !(level.getBlockEntity(rail) instanceof MissileLauncherBlockEntity launcher)) return null;

        // From here on a launcher exists, so the client returns SUCCESS and the server does the
        // loading.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!launcher.loadMissile(player, warhead)) {
            if (player != null) {
                Compat.message(player, Component.translatable("message.alletia.launcher_occupied")
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        Compat.consume(context.getItemInHand(), 1, player);
        if (player != null) {
            // Unlike the pad path, this message names the missile through the launcher's
            // missileName.
            Compat.message(player, Component.translatable("message.alletia.missile_on_rail",
                    launcher.missileName()).withStyle(ChatFormatting.GREEN), true);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, lines);
        lines.forEach(tooltip);
    }

    private void tooltipLines(ItemStack stack, List<Component> tooltip) {
        // Warhead lines come first, then the missile usage hint.
        WarheadTooltip.append(warhead(stack), tooltip);
        tooltip.add(Component.translatable("tooltip.alletia.missile").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public Component getName(ItemStack stack) {
        // The colour comes from the item's own warhead field, using WarheadBombItem's category
        // mapping.
        return Component.translatable(getDescriptionId()).withStyle(WarheadBombItem.style(warhead));
    }
}
