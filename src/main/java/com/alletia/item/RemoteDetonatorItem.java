/*
 * Turns a held item into the controller for a launch pad. Shift-clicking stores either a pad
 * position or a target position in the stack's data components, and a plain click fires. Both
 * useOn (clicking a pad) and use (clicking the air) act on the server only and funnel into fire.
 * fire checks that the pad is loaded and that a target exists and is in range, then latches the
 * target onto the pad and asks it to launch. use first lets custom remote fuses claim the click,
 * and drops a stale pad link when the linked block no longer holds a pad.
 */
package com.alletia.item;

import com.alletia.Compat;
import com.alletia.NuclearConfig;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.registry.ModDataComponents;
import com.alletia.system.CustomFuses;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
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
 * The detonator. In the hand it sets off custom bombs waiting on a remote fuse, or else fires the
 * linked pad, subject to its range limit.
 * Shift-used on a launch pad it links that pad; shift-used on any other block it
 * marks that block as the strike target. Used on a pad without shift it fires that pad.
 */
public class RemoteDetonatorItem extends Item {

    public RemoteDetonatorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();
        ItemStack stack = context.getItemInHand();
        // The client only reports success; all component writes, messages and firing happen on the
        // server side below.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // A pad is recognised by its block entity, not its block; the result decides between
        // linking and targeting when shift is held.
        boolean isPad = level.getBlockEntity(clicked) instanceof LaunchPadBlockEntity;

        // A null player never counts as sneaking, so without one the click skips this branch and
        // can only fire a clicked pad.
        if (player != null && player.isShiftKeyDown()) {
            if (isPad) {
                // Linking overwrites any earlier link but leaves the stored target alone, so a pad
                // can be relinked without picking the target again.
                ModDataComponents.LINKED_PAD.set(stack, clicked);
                say(player, "message.alletia.pad_linked", ChatFormatting.AQUA, coords(clicked));
            } else {
                // Any non-pad block becomes the target, even one far from the pad; range is
                // checked only when firing.
                ModDataComponents.STRIKE_TARGET.set(stack, clicked);
                say(player, "message.alletia.target_set", ChatFormatting.GOLD, coords(clicked));
            }
            return InteractionResult.CONSUME;
        }

        // isPad is already true on this path, so the second lookup only binds the typed pad
        // variable.
        if (isPad && level.getBlockEntity(clicked) instanceof LaunchPadBlockEntity pad) {
            // Firing by clicking uses the clicked pad, not the linked one, and does not consult
            // the REMOTE_STRIKES flag that use checks.
            fire(level, player, stack, pad, clicked);
            return InteractionResult.CONSUME;
        }

        if (player != null) {
            say(player, "message.alletia.detonator_hint", ChatFormatting.GRAY, null);
        }
        // Every server-side path in useOn ends in CONSUME, including this hint, so useOn never
        // reports FAIL.
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Custom bombs with a remote fuse waiting in range answer the detonator first.
        if (level instanceof ServerLevel server && CustomFuses.triggerRemote(server, player) > 0) return InteractionResult.CONSUME;

        // Checked after the fuse trigger, so with remote strikes disabled, remote-fused custom
        // bombs in range still go off.
        if (!NuclearConfig.flag(NuclearConfig.REMOTE_STRIKES)) {
            say(player, "message.alletia.remote_disabled", ChatFormatting.RED, null);
            return InteractionResult.FAIL;
        }
        BlockPos padPos = ModDataComponents.LINKED_PAD.get(stack);
        // No link exists when the stack has never been shift-used on a pad, or when the link was
        // cleared by the pad_gone case below.
        if (padPos == null) {
            say(player, "message.alletia.no_pad_linked", ChatFormatting.RED, null);
            return InteractionResult.FAIL;
        }
        // Never touch an unloaded chunk to find out what is in it.
        if (!level.isLoaded(padPos)) {
            say(player, "message.alletia.pad_unloaded", ChatFormatting.RED, null);
            return InteractionResult.FAIL;
        }
        // The chunk is loaded but the pad is gone, so the link is removed; the next use then
        // reports no_pad_linked instead of pad_gone.
        if (!(level.getBlockEntity(padPos) instanceof LaunchPadBlockEntity pad)) {
            ModDataComponents.LINKED_PAD.remove(stack);
            say(player, "message.alletia.pad_gone", ChatFormatting.RED, null);
            return InteractionResult.FAIL;
        }
        fire(level, player, stack, pad, padPos);
        return InteractionResult.CONSUME;
    }

    /**
     * Shared by both firing paths; player may be null when reached from useOn, and say and the
     * cooldown both skip it then. Checks run in order (pad loaded, target set, in range), so the
     * player sees only the first problem.
     */
    private void fire(Level level, @Nullable Player player, ItemStack stack, LaunchPadBlockEntity pad, BlockPos padPos) {
        BlockPos target = ModDataComponents.STRIKE_TARGET.get(stack);
        if (!pad.loaded()) {
            say(player, "message.alletia.pad_empty", ChatFormatting.RED, null);
            return;
        }
        if (target == null) {
            say(player, "message.alletia.no_target_set", ChatFormatting.RED, null);
            return;
        }
        // The out-of-range message quotes the configured MAX_STRIKE_RANGE number, not the actual
        // distance.
        if (!LaunchPadBlockEntity.inRange(padPos, target)) {
            say(player, "message.alletia.out_of_range", ChatFormatting.RED,
                    String.valueOf(NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE)));
            return;
        }
        // Latch the target onto the pad itself, then start its launch sequence.
        pad.setTarget(target);
        // Only SEQUENCE_STARTED counts as a launch; every other Result supplies its own message
        // key.
        LaunchPadBlockEntity.Result result = pad.launchNow();
        if (result == LaunchPadBlockEntity.Result.SEQUENCE_STARTED) {
            say(player, "message.alletia.launched", ChatFormatting.RED, coords(target));
            // The cooldown of 60 is set only after a started sequence, so failed attempts can be
            // retried at once.
            if (player != null) Compat.cooldown(player, this, 60);
        } else {
            // The range value is passed as the argument whatever the result, for keys whose text
            // uses it.
            say(player, result.messageKey(), ChatFormatting.RED,
                    String.valueOf(NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE)));
        }
    }

    /**
     * Builds a translatable line with at most one argument, styles a copy and sends it through
     * Compat.message with the flag true; a null player means nothing is shown.
     */
    private static void say(@Nullable Player player, String key, ChatFormatting style, @Nullable String arg) {
        if (player == null) return;
        Component line = arg == null
                ? Component.translatable(key)
                : Component.translatable(key, arg);
        Compat.message(player, line.copy().withStyle(style), true);
    }

    /**
     * Formats a position for messages and tooltips; for example (12, 64, -3) gives "12, 64, -3".
     */
    private static String coords(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // Lines are collected into a list first, then fed to the consumer in order.
        List<Component> lines = new ArrayList<>();
        tooltipLines(stack, lines);
        lines.forEach(tooltip);
    }

    /**
     * Always three lines: the description, then the linked pad and the target, each shown as "-"
     * when unset.
     */
    private void tooltipLines(ItemStack stack, List<Component> tooltip) {
        tooltip.add(Component.translatable("tooltip.alletia.detonator").withStyle(ChatFormatting.GRAY));
        BlockPos pad = ModDataComponents.LINKED_PAD.get(stack);
        BlockPos target = ModDataComponents.STRIKE_TARGET.get(stack);
        tooltip.add(Component.translatable("tooltip.alletia.detonator_pad", pad == null ? "-" : coords(pad))
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.alletia.detonator_target", target == null ? "-" : coords(target))
                .withStyle(ChatFormatting.GOLD));
    }
}
