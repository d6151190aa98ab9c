package com.alletia.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alletia.TestGame;
import com.alletia.platform.Platform;

import net.fabricmc.loader.impl.game.StandInGame;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.CameraType;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.GameType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** Shared set-up of helper T7's client tests: the player in region x 7000..7999, payloads the client sends. */
public final class ClientTests {
    /** Region origin (x 7000..7999, z 0..999). */
    public static final int X = 7000;

    private ClientTests() {
    }

    public static StandInGame game() {
        return TestGame.game();
    }

    public static Minecraft mc() {
        game();
        return Minecraft.getInstance();
    }

    private static GameType foundMode;
    private static Boolean foundGrab;

    /** Moves the player to (x, 64, z) in the region and lets the client follow. */
    public static ServerPlayer playerAt(double x, double z) {
        ServerPlayer player = game().player();
        if (foundMode == null) foundMode = player.gameMode();
        if (foundGrab == null) foundGrab = mc().mouseHandler.isMouseGrabbed();
        player.stopRiding();
        player.teleportTo(x, 64, z);
        player.setYRot(0);
        player.setXRot(0);
        game().tick(3);
        return player;
    }

    /** The server entity of this class nearest the player, placed by a command. */
    public static <T extends Entity> T nearest(Class<T> type) {
        ServerPlayer player = game().player();
        return game().level().getEntitiesOfClass(type, player.getBoundingBox().inflate(64), e -> true).stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player))).orElseThrow();
    }

    /** The client's copy of a server entity. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T client(T server) {
        return (T) mc().level.getEntity(server.getId());
    }

    /** A bare-hand right click on the top of the block at pos, on the server (as the game's use packet runs). */
    public static InteractionResult use(BlockPos pos) {
        ServerPlayer p = game().player();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        return p.gameMode.useItemOn(p, game().level(), p.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    /** Puts the stack in the player's main hand (server side). */
    public static void hold(ItemStack stack) {
        game().player().setItemSlot(EquipmentSlot.MAINHAND, stack);
    }

    /** A left click (press and release) at GUI coordinates on the open screen. */
    public static void clickAt(double x, double y) {
        Screen screen = mc().gui.screen();
        screen.mouseClicked(new MouseButtonEvent(x, y, 0, 0), false);
        if (mc().gui.screen() == screen) screen.mouseReleased(new MouseButtonEvent(x, y, 0, 0));
    }

    /** The open screen's widget whose label reads this text. */
    public static AbstractWidget widget(String label) {
        for (GuiEventListener child : mc().gui.screen().children()) {
            if (child instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(label)) return w;
        }
        throw new AssertionError("no widget \"" + label + "\" on " + mc().gui.screen());
    }

    /** Clicks the widget with this label. */
    public static void press(String label) {
        AbstractWidget w = widget(label);
        clickAt(w.getX() + 1, w.getY() + 1);
    }

    /** The open screen's edit boxes, in the order they were added. */
    public static List<EditBox> boxes() {
        List<EditBox> out = new ArrayList<>();
        for (GuiEventListener child : mc().gui.screen().children()) if (child instanceof EditBox box) out.add(box);
        return out;
    }

    /** Clicks into the box, erases its text with backspace and types the text. */
    public static void type(EditBox box, String text) {
        Screen screen = mc().gui.screen();
        clickAt(box.getX() + 1, box.getY() + 1);
        screen.keyPressed(new KeyEvent(InputConstants.KEY_END, 0, 0));
        for (int i = box.getValue().length(); i > 0; i--) screen.keyPressed(new KeyEvent(InputConstants.KEY_BACKSPACE, 0, 0));
        text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
    }

    /** Draws one frame and returns the texts the GUI drew. */
    public static List<String> frameTexts() {
        mc().runFrame(0.0F);
        return mc().gameRenderer.guiGraphics().texts();
    }

    /** Records every payload the client sends from now on (they still go to the server). */
    public static List<CustomPacketPayload> capture() {
        List<CustomPacketPayload> sent = new ArrayList<>();
        Consumer<CustomPacketPayload> original = Platform.clientSender;
        Platform.clientSender = p -> {
            sent.add(p);
            original.accept(p);
        };
        restore = original;
        return sent;
    }

    private static Consumer<CustomPacketPayload> restore;

    /** Puts things back: no screen, first person, on foot, entities of the region gone, player home, sender restored. */
    public static void home() {
        Minecraft mc = mc();
        if (restore != null) Platform.clientSender = restore;
        restore = null;
        if (mc.gui.screen() != null) mc.gui.setScreen(null);
        if (foundGrab != null) {
            if (foundGrab) mc.mouseHandler.grabMouse();
            else mc.mouseHandler.releaseMouse();
        }
        foundGrab = null;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        ServerPlayer player = game().player();
        player.stopRiding();
        for (Entity e : game().level().getEntities(player, new AABB(X - 100, -64, -100, X + 1100, 400, 1100), e -> !(e instanceof ServerPlayer))) {
            e.discard();
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, ItemStack.EMPTY);
        if (foundMode != null) player.setGameMode(foundMode);
        foundMode = null;
        player.setYRot(0);
        player.setXRot(0);
        player.teleportTo(0.5, 64, 48.5);
        game().tick(3);
    }
}
