package com.alletia;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alletia.platform.Platform;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** The client side of the shared game for the client tests (region x 7000..7999): screens, frames, sent payloads. */
public final class TestClient {
    /** Region origin (x 7000..7999, z 0..999). */
    public static final int X = 7000;

    private TestClient() {
    }

    public static Minecraft mc() {
        TestGame.game();
        return Minecraft.getInstance();
    }

    private static Boolean mouseGrabFound;

    /** Moves the player to (x, 64, z) in the region, on foot and looking ahead, and lets the client follow. */
    public static ServerPlayer playerAt(double x, double z) {
        ServerPlayer player = TestGame.player();
        if (mouseGrabFound == null) mouseGrabFound = mc().mouseHandler.isMouseGrabbed();
        player.stopRiding();
        TestGame.standAt(x, 64, z);
        player.setYRot(0);
        player.setXRot(0);
        TestGame.game().tick(3);
        return player;
    }

    /** The server entity of this class nearest the player, placed by a command. */
    public static <T extends Entity> T nearest(Class<T> type) {
        ServerPlayer player = TestGame.player();
        return TestGame.level().getEntitiesOfClass(type, player.getBoundingBox().inflate(64), e -> true).stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(player), b.distanceToSqr(player))).orElseThrow();
    }

    /** The client's copy of a server entity. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T client(T server) {
        return (T) mc().level.getEntity(server.getId());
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

    /** A key pressed for one tick, then released. */
    public static void tapKey(int code) {
        InputConstants.setKeyDown(code, true);
        TestGame.game().tick(1);
        InputConstants.setKeyDown(code, false);
    }

    /** Draws one frame and returns the texts the GUI drew. */
    public static List<String> frameTexts() {
        mc().runFrame(0.0F);
        return mc().gameRenderer.guiGraphics().texts();
    }

    private static Consumer<CustomPacketPayload> senderFound;

    /** Records every payload the client sends from now on (they still go to the server). */
    public static List<CustomPacketPayload> capture() {
        List<CustomPacketPayload> sent = new ArrayList<>();
        Consumer<CustomPacketPayload> original = Platform.clientSender;
        Platform.clientSender = p -> {
            sent.add(p);
            original.accept(p);
        };
        senderFound = original;
        return sent;
    }

    /** Puts things back: sender restored, mouse grab as found, first person, the region's entities gone, the player back. */
    public static void home() {
        Minecraft mc = mc();
        if (senderFound != null) Platform.clientSender = senderFound;
        senderFound = null;
        if (mouseGrabFound != null) {
            if (mouseGrabFound) mc.mouseHandler.grabMouse();
            else mc.mouseHandler.releaseMouse();
        }
        mouseGrabFound = null;
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        ServerPlayer player = TestGame.player();
        player.stopRiding();
        for (Entity e : TestGame.level().getEntities(player, new AABB(X - 100, -64, -100, X + 1100, 400, 1100),
                e -> !(e instanceof ServerPlayer))) {
            e.discard();
        }
        TestGame.putThePlayerBack();
        TestGame.game().tick(2);
    }
}
