/*
 * On the server, right-clicking ray-picks up to 256 blocks for a block; on a miss it tells the
 * player the range and fails. On a hit it summons a StrikeSatelliteEntity at that block with the
 * player's UUID and warns the caster and nearby players. It then plays sirens at both ends and
 * starts a one-minute cooldown. The client only reports SUCCESS.
 */
package com.alletia.item;

import com.alletia.Compat;
import com.alletia.entity.StrikeSatelliteEntity;
import com.alletia.registry.ModSounds;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Right-click aims an orbital strike at the block in the player's crosshair,
 * then goes on cooldown.
 */
public class OrbitalStrikeRemoteItem extends Item {

    /**
     * Pick distance in blocks, also shown as the whole number 256 in the no-target message.
     */
    public static final double RANGE = 256.0;
    /**
     * 20 ticks per second × 60 = 1200 ticks, one minute.
     */
    public static final int COOLDOWN_TICKS = 20 * 60;

    public OrbitalStrikeRemoteItem(Properties properties) {
        super(properties);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);

        if (level.isClientSide()) {
            // The client returns success without picking; only the server does the targeting.
            return InteractionResult.SUCCESS;
        }

        // Fluids are not hit, so the ray passes through water to the block beyond.
        HitResult hit = player.pick(RANGE, 1.0F, false);
        // A pick that reaches nothing returns a non-BLOCK result, and the pattern also binds
        // blockHit for use below.
        if (hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult blockHit)) {
            Compat.message(player, Component.translatable("message.alletia.orbital_no_target", String.valueOf((int) RANGE)).withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        // The client branch has already returned, so the level here is the server level.
        ServerLevel server = (ServerLevel) level;
        BlockPos target = blockHit.getBlockPos();

        server.addFreshEntity(StrikeSatelliteEntity.summon(server, target, player.getUUID()));

        // Warn the caster and everyone within 160 blocks of the target.
        Component inbound = Component.translatable("message.alletia.orbital_inbound").withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        for (ServerPlayer near : server.players()) {
            // Squared distances are compared: 160² = 25600, so a player 150 blocks away (22500) is
            // warned and one 170 away (28900) is not. The caster is warned at any distance.
            if (near == player || near.blockPosition().distSqr(target) < (double) (160 * 160)) {
                Compat.message(near, inbound, true);
            }
        }
        // Siren at the caster and, louder, at the target.
        server.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.COUNTDOWN_SIREN.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        // The target siren is centred on the block and one block up, at volume 8 against 2 at the
        // caster, so it carries much farther.
        server.playSound(null, target.getX() + 0.5, target.getY() + 1.0, target.getZ() + 0.5, ModSounds.COUNTDOWN_SIREN.get(), SoundSource.HOSTILE, 8.0F, 1.0F);

        // The cooldown is keyed by this item, so every remote is blocked for the minute.
        Compat.cooldown(player, this, COOLDOWN_TICKS);
        return InteractionResult.CONSUME;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        // The tooltip is a single grey translatable line.
        out.accept(Component.translatable("tooltip.alletia.orbital_remote").withStyle(ChatFormatting.GRAY));
    }
}
