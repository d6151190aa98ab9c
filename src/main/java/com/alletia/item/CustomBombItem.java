/*
 * Custom bomb whose warhead and name come from the design stored on the stack, with a starter
 * design as the fallback. Using it on a block throws the bomb when the casing is thrown and the
 * player is not sneaking; otherwise WarheadBombItem places it. Using it in the air throws thrown
 * designs and passes for the rest. Throwing happens only on the server: it spawns a
 * FallingBombEntity, plays a sound, starts a cooldown and uses up one bomb outside creative.
 */
package com.alletia.item;

import com.alletia.Compat;
import com.alletia.entity.FallingBombEntity;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/**
 * A custom bomb whose warhead follows the stack's design. Designs with a thrown
 * casing are hurled as a {@link FallingBombEntity}; others are placed as usual.
 */
public class CustomBombItem extends WarheadBombItem {

    public CustomBombItem(Block landBlock, Item.Properties properties) {
        // The starter design's warhead becomes the base warhead, which warhead(ItemStack) returns
        // for stacks without a parseable design.
        super(CustomDesign.starter().toWarhead(), landBlock, properties);
    }

    @Override
    public Warhead warhead(ItemStack stack) {
        return CustomBombs.warhead(stack, warhead());
    }

    /** The design's name, if any. */
    @Override
    public Component getName(ItemStack stack) {
        CustomDesign design = CustomBombs.design(stack);
        return design == null ? super.getName(stack)
            : Component.literal(design.name()).withStyle(ChatFormatting.GOLD);
    }

    /** Thrown designs are hurled unless sneaking; otherwise the bomb is placed. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        CustomDesign design = CustomBombs.design(context.getItemInHand());
        Player player = context.getPlayer();
        // Without a player, or while sneaking, or with a non-thrown casing, control falls through
        // to normal placement.
        if (design != null && design.casing().thrown() && player != null && !player.isShiftKeyDown()) {
            throwBomb(context.getLevel(), player, context.getItemInHand(), design);
            return InteractionResult.SUCCESS;
        }
        return super.useOn(context);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        CustomDesign design = CustomBombs.design(stack);
        // Unlike useOn, sneaking does not stop a throw here; non-thrown designs return PASS
        // because there is no block to place against.
        if (design != null && design.casing().thrown()) {
            throwBomb(level, player, stack, design);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** Hurl it like a snowball: entity, snowball sound, cooldown. */
    private static void throwBomb(Level level, Player player, ItemStack stack, CustomDesign design) {
        // On the client nothing is spawned or consumed, yet both callers still return SUCCESS.
        if (level.isClientSide()) {
            return;
        }
        Vec3 look = player.getLookAngle();
        // The bomb starts 0.6 blocks ahead of the eyes. Its velocity is 1.15 times the look vector
        // plus 0.12 up plus the player's own motion, so a player at rest looking level gives 1.15
        // forward and 0.12 up.
        Vec3 start = player.getEyePosition().add(look.scale(0.6));
        // The thrown bomb carries the design's warhead, with the player as owner.
        FallingBombEntity bomb = FallingBombEntity.drop(level, start,
            CustomDesign.warhead(design.encode()), look.scale(1.15).add(0.0, 0.12, 0.0).add(player.getDeltaMovement()), player);
        level.addFreshEntity(bomb);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.SNOWBALL_THROW, SoundSource.PLAYERS, 0.8F, 0.6F);
        // 20 ticks is one second at the standard tick rate, and the cooldown is keyed by the
        // stack's item.
        Compat.cooldown(player, stack.getItem(), 20);
        // Players with instabuild (creative) keep the bomb.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
    }
}
