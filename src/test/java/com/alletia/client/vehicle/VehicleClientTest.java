package com.alletia.client.vehicle;

import static com.alletia.client.ClientTests.X;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alletia.client.ClientTests;
import com.alletia.network.VehicleActionPayload;
import com.alletia.network.VehicleTargetPayload;
import com.alletia.vehicle.TankEntity;
import com.alletia.vehicle.TelTruckEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 55: the vehicle client: HUD, the target screen from the panel key, driving keys, engine sounds. */
class VehicleClientTest {

    @AfterEach
    void tearDown() {
        ClientTests.home();
    }

    private static <T extends net.minecraft.world.entity.Entity> T ride(String type, Class<T> cls, int dx) {
        ServerPlayer player = ClientTests.playerAt(X + dx + 0.5, 100.5);
        ClientTests.game().command("/alletia vehicle " + type + " " + (X + dx) + " 64 102");
        T vehicle = ClientTests.nearest(cls);
        player.startRiding(vehicle, true, false);
        ClientTests.game().tick(2);
        return vehicle;
    }

    private static List<CustomPacketPayload> actions(List<CustomPacketPayload> sent) {
        return sent.stream().filter(p -> p instanceof VehicleActionPayload).toList();
    }

    private static void tapKey(int code) {
        InputConstants.setKeyDown(code, true);
        ClientTests.game().tick(1);
        InputConstants.setKeyDown(code, false);
    }

    /** Driving a TEL: its HUD is drawn, its diesel plays, the panel key opens the target screen whose target the TEL takes. */
    @Test
    void telHudSoundAndTargetScreen() {
        Minecraft mc = ClientTests.mc();
        int played = mc.getSoundManager().played().size();
        TelTruckEntity tel = ride("tel", TelTruckEntity.class, 400);
        ClientTests.game().tick(10);
        List<String> hud = ClientTests.frameTexts();
        assertTrue(hud.contains("TEL Truck") && hud.contains("No missile"), hud.toString());
        List<SoundInstance> sounds = mc.getSoundManager().played().subList(played, mc.getSoundManager().played().size());
        assertEquals(1, sounds.stream().filter(s -> s.getIdentifier().getPath().equals("diesel_engine")).count());

        tapKey(com.alletia.platform.ClientPlatform.boundKey(VehicleKeys.PANEL).getValue());
        assertInstanceOf(VehicleTargetScreen.class, mc.gui.screen());
        List<EditBox> fields = ClientTests.boxes();
        ClientTests.type(fields.get(0), String.valueOf(X + 400));
        ClientTests.type(fields.get(1), "64");
        ClientTests.type(fields.get(2), "700");
        ClientTests.press("Set target");
        assertNull(mc.gui.screen());
        ClientTests.game().tick(1);
        assertEquals(new BlockPos(X + 400, 64, 700), tel.target());
    }

    /**
     * Rules: the fire key while driving a tank sends FIRE and the tank fires; on foot the same click sends nothing;
     * a target with an empty field is refused on the screen and it stays open; its handling screen cancels back to it.
     */
    @Test
    void fireKeyAndTargetRefusal() {
        Minecraft mc = ClientTests.mc();
        TankEntity tank = ride("tank", TankEntity.class, 420);
        List<CustomPacketPayload> sent = ClientTests.capture();
        int messages = ClientTests.game().player().receivedMessages().size();
        mc.mouseHandler.onButton(0, true);
        ClientTests.game().tick(1);
        mc.mouseHandler.onButton(0, false);
        ClientTests.game().tick(1);
        assertEquals(List.of(new VehicleActionPayload(VehicleActionPayload.Action.FIRE)), actions(sent));
        // A tank fresh from the command has an empty rack: the server's answer to FIRE.
        assertEquals(0, tank.shells());
        List<net.minecraft.world.entity.player.Player.Message> got = ClientTests.game().player().receivedMessages();
        assertEquals(messages + 1, got.size());
        assertEquals(net.minecraft.network.chat.Component.translatable("message.alletia.no_shells").getString(),
                got.get(got.size() - 1).text().getString());

        ClientTests.game().player().stopRiding();
        ClientTests.game().tick(2);
        sent.clear();
        mc.mouseHandler.onButton(0, true);
        ClientTests.game().tick(1);
        mc.mouseHandler.onButton(0, false);
        ClientTests.game().tick(1);
        assertTrue(actions(sent).isEmpty());

        TelTruckEntity tel = ride("tel", TelTruckEntity.class, 440);
        tapKey(com.alletia.platform.ClientPlatform.boundKey(VehicleKeys.PANEL).getValue());
        List<EditBox> fields = ClientTests.boxes();
        ClientTests.type(fields.get(0), "100");
        ClientTests.type(fields.get(1), "");
        ClientTests.type(fields.get(2), "100");
        assertTrue(ClientTests.frameTexts().contains("Type the target coordinates."));
        sent.clear();
        ClientTests.press("Set target");
        assertTrue(sent.stream().noneMatch(p -> p instanceof VehicleTargetPayload));
        assertInstanceOf(VehicleTargetScreen.class, mc.gui.screen());
        assertNull(tel.target());
        // The handling screen opened from it goes back to it with Cancel (vanilla's gui.cancel).
        ClientTests.press("Handling");
        assertInstanceOf(HandlingScreen.class, mc.gui.screen());
        ClientTests.press("Cancel");
        assertInstanceOf(VehicleTargetScreen.class, mc.gui.screen());
    }
}
