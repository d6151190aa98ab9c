package com.alletia.client;

import static com.alletia.TestClient.X;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestClient;
import com.alletia.TestGame;
import com.alletia.client.vehicle.VehicleInput;
import com.alletia.client.screen.CorruptCodexScreen;
import com.alletia.vehicle.BomberEntity;
import com.alletia.vehicle.TankEntity;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The camera and input hooks the Fabric client mixins hand the game's values to, and the dev driver. */
class ClientHooksTest {

    @AfterEach
    void tearDown() {
        TestClient.home();
    }

    /** Riding a bomber: the mouse moves the stick, the attack key does nothing, the detached camera backs off 24. */
    @Test
    void ridingHooks() {
        Minecraft mc = TestClient.mc();
        ServerPlayer player = TestClient.playerAt(X + 10.5, 10.5);
        BomberEntity bomber = TestGame.placeVehicle("bomber", BomberEntity.class, X + 10, 64, 10);
        player.startRiding(bomber, true, false);
        TestGame.game().tick(2);
        assertEquals(TestClient.client(bomber), VehicleInput.driven());

        float yaw = mc.player.getYRot();
        mc.mouseHandler.onMove(100, 0);
        TestGame.game().tick(2);
        assertEquals(0.32F, VehicleInput.stickRoll(), 1e-4F);
        assertEquals(yaw, mc.player.getYRot(), 1e-3F);

        int attacks = mc.attacksStarted();
        mc.mouseHandler.onButton(0, true);
        mc.mouseHandler.onButton(0, false);
        TestGame.game().tick(1);
        assertEquals(attacks, mc.attacksStarted());

        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        TestGame.game().tick(1);
        double distance = mc.gameRenderer.mainCamera().position().distanceTo(mc.player.getEyePosition(1.0F));
        assertEquals(24.0, distance, 1e-3);

        // On foot the same inputs turn the player, attack, and the camera backs off the vanilla 4.
        player.stopRiding();
        TestGame.game().tick(2);
        yaw = mc.player.getYRot();
        mc.mouseHandler.onMove(100, 0);
        mc.mouseHandler.onButton(0, true);
        mc.mouseHandler.onButton(0, false);
        TestGame.game().tick(2);
        assertEquals(yaw + 15.0F, mc.player.getYRot(), 1e-3F);
        assertEquals(attacks + 1, mc.attacksStarted());
        assertEquals(4.0, mc.gameRenderer.mainCamera().position().distanceTo(mc.player.getEyePosition(1.0F)), 1e-3);
    }

    /** The dev driver runs the steps of nctest.txt in the game folder, then deletes it. */
    @Test
    void devDriverRunsTheScript() throws Exception {
        Minecraft mc = TestClient.mc();
        TestClient.playerAt(X + 900.5, 100.5);
        Path file = mc.gameDirectory.toPath().resolve("nctest.txt");
        Files.writeString(file, "cmd /alletia vehicle tank " + (X + 905) + " 64 100\n\nbogus step\nwait 3\nlook 90 30\ncodex\n"
                + "shot\nquit\n");
        int printed = TestGame.game().log().size();
        TestGame.game().tick(1);
        assertFalse(Files.exists(file));
        TestGame.game().tick(1);
        assertEquals(1, TestGame.game().level().getEntitiesOfClass(TankEntity.class,
                new AABB(X + 900, 60, 95, X + 910, 70, 105), e -> true).size());
        assertNull(mc.gui.screen());
        TestGame.game().tick(3);
        assertEquals(90.0F, mc.player.getYRot(), 1e-4F);
        assertEquals(30.0F, mc.player.getXRot(), 1e-4F);
        assertInstanceOf(CorruptCodexScreen.class, mc.gui.screen());
        // "shot" saves a picture under screenshots/ and says so; "quit" asks the game to end.
        String saved = TestGame.printedSince(printed).stream().filter(l -> l.startsWith("Saved screenshot as "))
                .findFirst().orElseThrow().substring("Saved screenshot as ".length());
        assertTrue(Files.size(mc.gameDirectory.toPath().resolve("screenshots").resolve(saved)) > 0);
        assertFalse(mc.isRunning());
    }
}
