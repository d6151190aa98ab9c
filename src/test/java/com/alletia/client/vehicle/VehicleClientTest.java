package com.alletia.client.vehicle;

import static com.alletia.TestClient.X;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestClient;
import com.alletia.TestGame;
import java.util.List;

import com.alletia.network.VehicleActionPayload;
import com.alletia.network.VehicleTargetPayload;
import com.alletia.vehicle.AbstractVehicle;
import com.alletia.vehicle.TankEntity;
import com.alletia.vehicle.TelTruckEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The vehicle client: HUD, the target screen from the panel key, driving keys, engine sounds. */
class VehicleClientTest {

    @AfterEach
    void tearDown() {
        TestClient.home();
    }

    private static <T extends AbstractVehicle> T ride(String type, Class<T> vehicleClass, int dx) {
        ServerPlayer player = TestClient.playerAt(X + dx + 0.5, 100.5);
        T vehicle = TestGame.placeVehicle(type, vehicleClass, X + dx, 64, 102);
        player.startRiding(vehicle, true, false);
        TestGame.game().tick(2);
        return vehicle;
    }

    private static List<CustomPacketPayload> actions(List<CustomPacketPayload> sent) {
        return sent.stream().filter(p -> p instanceof VehicleActionPayload).toList();
    }

    /** Driving a TEL: its HUD is drawn, its diesel plays, the panel key opens the target screen whose target the TEL takes. */
    @Test
    void telHudSoundAndTargetScreen() {
        Minecraft mc = TestClient.mc();
        int played = mc.getSoundManager().played().size();
        TelTruckEntity tel = ride("tel", TelTruckEntity.class, 400);
        TestGame.game().tick(10);
        List<String> hud = TestClient.frameTexts();
        assertTrue(hud.contains("TEL Truck") && hud.contains("No missile"), hud.toString());
        List<SoundInstance> sounds = mc.getSoundManager().played().subList(played, mc.getSoundManager().played().size());
        assertEquals(1, sounds.stream().filter(s -> s.getIdentifier().getPath().equals("diesel_engine")).count());

        TestClient.tapKey(com.alletia.platform.ClientPlatform.boundKey(VehicleKeys.PANEL).getValue());
        assertInstanceOf(VehicleTargetScreen.class, mc.gui.screen());
        List<EditBox> fields = TestClient.boxes();
        TestClient.type(fields.get(0), String.valueOf(X + 400));
        TestClient.type(fields.get(1), "64");
        TestClient.type(fields.get(2), "700");
        TestClient.press("Set target");
        assertNull(mc.gui.screen());
        TestGame.game().tick(1);
        assertEquals(new BlockPos(X + 400, 64, 700), tel.target());
    }

    /**
     * Rules: the fire key while driving a tank sends FIRE and the tank fires; on foot the same click sends nothing;
     * a target with an empty field is refused on the screen and it stays open; its handling screen cancels back to it.
     */
    @Test
    void fireKeyAndTargetRefusal() {
        Minecraft mc = TestClient.mc();
        TankEntity tank = ride("tank", TankEntity.class, 420);
        List<CustomPacketPayload> sent = TestClient.capture();
        int messages = TestGame.game().player().receivedMessages().size();
        mc.mouseHandler.onButton(0, true);
        TestGame.game().tick(1);
        mc.mouseHandler.onButton(0, false);
        TestGame.game().tick(1);
        assertEquals(List.of(new VehicleActionPayload(VehicleActionPayload.Action.FIRE)), actions(sent));
        // A tank fresh from the command has an empty rack: the server's answer to FIRE.
        assertEquals(0, tank.shells());
        List<net.minecraft.world.entity.player.Player.Message> got = TestGame.game().player().receivedMessages();
        assertEquals(messages + 1, got.size());
        assertEquals(net.minecraft.network.chat.Component.translatable("message.alletia.no_shells").getString(),
                got.get(got.size() - 1).text().getString());

        TestGame.game().player().stopRiding();
        TestGame.game().tick(2);
        sent.clear();
        mc.mouseHandler.onButton(0, true);
        TestGame.game().tick(1);
        mc.mouseHandler.onButton(0, false);
        TestGame.game().tick(1);
        assertTrue(actions(sent).isEmpty());

        TelTruckEntity tel = ride("tel", TelTruckEntity.class, 440);
        TestClient.tapKey(com.alletia.platform.ClientPlatform.boundKey(VehicleKeys.PANEL).getValue());
        List<EditBox> fields = TestClient.boxes();
        TestClient.type(fields.get(0), "100");
        TestClient.type(fields.get(1), "");
        TestClient.type(fields.get(2), "100");
        assertTrue(TestClient.frameTexts().contains("Type the target coordinates."));
        sent.clear();
        TestClient.press("Set target");
        assertTrue(sent.stream().noneMatch(p -> p instanceof VehicleTargetPayload));
        assertInstanceOf(VehicleTargetScreen.class, mc.gui.screen());
        assertNull(tel.target());
        // The handling screen opened from it goes back to it with Cancel (vanilla's gui.cancel).
        TestClient.press("Handling");
        assertInstanceOf(HandlingScreen.class, mc.gui.screen());
        TestClient.press("Cancel");
        assertInstanceOf(VehicleTargetScreen.class, mc.gui.screen());
    }
}
