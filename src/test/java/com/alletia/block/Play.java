package com.alletia.block;

import java.util.List;

import com.alletia.TestGame;
import com.alletia.system.NuclearBlast;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** T5's way of playing the game in its region (x 5000..5999, z 0..999): clicks, ticks, clean-up. */
public final class Play {

    private Play() {
    }

    public static StandInGame game() {
        return TestGame.game();
    }

    public static ServerLevel level() {
        return game().level();
    }

    public static ServerPlayer player() {
        return game().player();
    }

    /** Puts the stack in the player's main hand. */
    public static ItemStack hold(ItemStack stack) {
        player().setItemSlot(EquipmentSlot.MAINHAND, stack);
        return player().getMainHandItem();
    }

    /** A right click on a face of the block at {@code pos}, with whatever is in the main hand. */
    public static InteractionResult click(BlockPos pos, Direction face) {
        ServerPlayer p = player();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5,
                face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
        return p.gameMode.useItemOn(p, level(), p.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    /** A right click on the top of the block at {@code pos}. */
    public static InteractionResult click(BlockPos pos) {
        return click(pos, Direction.UP);
    }

    /** A right click in the air with whatever is in the main hand. */
    public static InteractionResult clickAir() {
        ServerPlayer p = player();
        return p.gameMode.useItem(p, level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** The text of the last message the player got (chat or action bar), or "". */
    public static String lastMessage() {
        List<Player.Message> all = player().receivedMessages();
        return all.isEmpty() ? "" : all.get(all.size() - 1).text().getString();
    }

    /** Ticks until no blast is running (at most {@code max} ticks); true when they ended. */
    public static boolean tickUntilBlastsEnd(int max) {
        for (int i = 0; i < max; i++) {
            if (!NuclearBlast.isActive(level())) return true;
            game().tick(1);
        }
        return !NuclearBlast.isActive(level());
    }

    /** Moves the player (kept still), e.g. into the region. */
    public static void standAt(double x, double y, double z) {
        player().teleportTo(x, y, z);
        player().setDeltaMovement(Vec3.ZERO);
    }

    private static GameType foundMode;

    /** Starts a test as a survival player, remembering the game mode found. */
    public static void begin() {
        foundMode = player().gameMode();
        player().setGameMode(GameType.SURVIVAL);
    }

    /** Puts the player back as the conventions say: at spawn, empty inventory, no screen, not sneaking, mode as found. */
    public static void reset() {
        ServerPlayer p = player();
        if (foundMode != null) p.setGameMode(foundMode);
        p.setYRot(0);
        p.setShiftKeyDown(false);
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.getInventory().setItem(i, ItemStack.EMPTY);
        standAt(0.5, 64, 48.5);
        if (Minecraft.getInstance().gui.screen() != null) Minecraft.getInstance().gui.setScreen(null);
    }

    /** The top of the flat ground (grass, y 63) at a column of the region. */
    public static BlockPos site(int x, int z) {
        return new BlockPos(x, 63, z);
    }
}
