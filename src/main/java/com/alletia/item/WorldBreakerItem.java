/*
 * Handles use of the World Breaker missile item on a block, and gives it a one-line tooltip. A use
 * first offers the missile to a launcher through WarheadMissileItem. If the launcher does not take
 * it, the clicked block is checked for a Launch Pad, which is asked to seat the missile. Any other
 * block is refused with a message. Only the server changes state or sends messages.
 */
package com.alletia.item;

import com.alletia.Compat;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.warhead.Warheads;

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

/** The World Breaker missile: loaded onto a launcher or seated on a Launch Pad. */
public class WorldBreakerItem extends Item {
    public WorldBreakerItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        // A non-null result means the launcher logic handled the click, and that result is
        // returned unchanged. Null falls through to the pad check.
        InteractionResult rail = WarheadMissileItem.loadOntoLauncher(context, Warheads.WORLD_BREAKER);
        if (rail != null) return rail;
        if (level.getBlockEntity(pos) instanceof LaunchPadBlockEntity pad) {
            // The client reports success without touching the pad, so that the server's answer
            // decides the real outcome.
            if (level.isClientSide()) return InteractionResult.SUCCESS;
            // A false result from loadMissile is treated as an occupied pad. The item is kept, and
            // the player is told.
            if (!pad.loadMissile(player)) {
                if (player != null) Compat.message(player, Component.translatable("message.alletia.pad_occupied").withStyle(ChatFormatting.RED), true);
                return InteractionResult.FAIL;
            }
            // One item is consumed only after the pad has accepted the missile, so a refused load
            // costs nothing.
            Compat.consume(context.getItemInHand(), 1, player);
            if (player != null) Compat.message(player, Component.translatable("message.alletia.missile_seated").withStyle(ChatFormatting.GREEN), true);
            return InteractionResult.CONSUME;
        }
        // Any block that is neither a launcher nor a pad fails on both sides. The message is sent
        // only from the server, so it appears once.
        if (!level.isClientSide() && player != null) Compat.message(player, Component.translatable("message.alletia.need_pad").withStyle(ChatFormatting.RED), true);
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> output, TooltipFlag flag) {
        // Lines are gathered into a list first, so that tooltipLines can share the list-based form
        // used by WarheadTooltip, and then fed to the consumer in order.
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, lines);
        lines.forEach(output);
    }

    private void tooltipLines(ItemStack stack, List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.alletia.missile").withStyle(ChatFormatting.GRAY));
    }
}
