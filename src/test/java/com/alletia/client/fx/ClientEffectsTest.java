/*
 * Checks that payloads and entities from the server start the matching client effects. Each case
 * puts the player at its own spot east of the shared origin X, sends a payload or spawns an
 * entity, and ticks so the client can react. It then reads the sound manager's played list, the
 * camera yaw, the fog colour, world vertex counts, drawn texts, GUI fill operations and particles.
 * The played list keeps growing across cases, so a case records its size first and reads only the
 * sounds added after that.
 */
package com.alletia.client.fx;

import static com.alletia.TestClient.X;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestClient;
import com.alletia.TestGame;
import java.util.List;

import com.alletia.client.particle.RocketFlameParticle;
import com.alletia.client.vehicle.VehicleKeys;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.network.BlastFxPayload;
import com.alletia.network.CorruptFxPayload;
import com.alletia.network.CraterProgressPayload;
import com.alletia.network.TsunamiPayload;
import com.alletia.platform.ClientPlatform;
import com.alletia.registry.ModSounds;
import com.alletia.system.NuclearBlast;
import com.alletia.warhead.CorruptArsenal;
import com.alletia.warhead.Warheads;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.joml.Vector4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Client effects started by the server's payloads, with the deafening and the fog tint. */
class ClientEffectsTest {

    /**
     * Stops each effect class through its logout hook before sending the client home, so shake,
     * deafening, waves or captions started in one case are not still running when the next one
     * begins.
     */
    @AfterEach
    void tearDown() {
        BlastEffects.onLogout();
        TsunamiEffects.onLogout();
        CorruptEffects.onLogout();
        CorruptMissileFx.onLogout();
        TestClient.home();
    }

    /**
     * Sends from the server side to the game's player, then ticks once so the client can handle
     * the payload. Callers that need the effect to develop further tick again.
     */
    private static void send(CustomPacketPayload payload) {
        ServerPlayNetworking.send(TestGame.game().player(), payload);
        TestGame.game().tick(1);
    }

    /**
     * Returns only the path part of each sound played from index from onward, for example
     * "nuke_impact", so the checks can look for plain names.
     */
    private static List<String> playedSince(int from) {
        List<SoundInstance> all = TestClient.mc().getSoundManager().played();
        return all.subList(from, all.size()).stream().map(s -> s.getIdentifier().getPath()).toList();
    }

    /** A blast 60 blocks away: it is heard on arrival, shakes the camera, deafens later sounds and tints the fog. */
    @Test
    void blastIsHeardShakesDeafensAndTints() {
        Minecraft mc = TestClient.mc();
        TestClient.playerAt(X + 500.5, 100.5);
        // One frame before the blast fixes the untinted fog colour. Copying it into a new vector
        // keeps this baseline fixed even if the renderer reuses its own vector.
        mc.runFrame(0);
        Vector4f fog = new Vector4f(mc.gameRenderer.fogColor());
        int from = mc.getSoundManager().played().size();
        // The blast is 60 blocks east on the same z. Its 20 is the same value that the expected
        // volume below passes to NuclearBlast.shockReach.
        send(new BlastFxPayload(X + 560.5, 64, 100.5, 20, 0, 0));
        TestGame.game().tick(5);
        List<String> heard = playedSince(from);
        assertTrue(heard.contains("nuke_impact") && heard.contains("tinnitus"), heard.toString());
        // A shaken camera shows up as a view yaw that no longer matches the player's own yaw.
        assertNotEquals(mc.player.getYRot(), mc.gameRenderer.mainCamera().getYRot(), "shaken");
        assertNotEquals(fog, mc.gameRenderer.fogColor(), "tinted");

        // A UI beep played after the blast must come back wrapped as a MuffledSound, which shows
        // that deafening applies to later sounds too.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.TERMINAL_BEEP.get(), 1.0F, 1.0F));
        SoundInstance last = mc.getSoundManager().played().get(mc.getSoundManager().played().size() - 1);
        assertInstanceOf(MuffledSound.class, last);
        // Deafened to 0.1 + 0.45 (1 - closeness) of the volume, at 0.86 of the pitch, barely recovered yet.
        double close = 1.0 - 60.0 / (NuclearBlast.shockReach(20) * 2.5);
        // Worked example: if shockReach(20) * 2.5 were 120, close would be 1 - 60 / 120 = 0.5 and
        // the expected volume 0.1 + 0.45 * 0.5 = 0.325. The 0.01 tolerance allows for the little
        // recovery made so far.
        assertEquals(0.1 + 0.45 * (1.0 - close), last.getVolume(), 0.01);
        assertEquals(0.86F, last.getPitch(), 0.01F);
    }

    /** A tsunami keyframe gives a wave mesh in the world pass. */
    @Test
    void tsunamiDrawsItsWave() {
        Minecraft mc = TestClient.mc();
        TestClient.playerAt(X + 600.5, 100.5);
        send(new TsunamiPayload(1, X + 600.5, 100.5, 62, new short[] {400, 400, 400, 400}, new byte[] {40, 40, 40, 40}));
        mc.runFrame(0);
        // Adds up the vertices of every world render type whose name contains "tsunami". The wave
        // drawn from this four-sample keyframe must come to exactly 160.
        int vertices = mc.gameRenderer.worldSubmissions().vertexCounts().entrySet().stream()
                .filter(e -> e.getKey().toString().contains("tsunami")).mapToInt(e -> e.getValue()).sum();
        assertEquals(160, vertices);
    }

    /** The doom announcement plays its voice and draws its caption; crater progress draws a bar and its label. */
    @Test
    void corruptedAnnouncementAndCraterBar() {
        Minecraft mc = TestClient.mc();
        TestClient.playerAt(X + 650.5, 100.5);
        int from = mc.getSoundManager().played().size();
        send(new CorruptFxPayload(X + 650.5, 64, 100.5, 0, 0, 0, 20));
        // The voice and the caption are both checked one tick after the payload is sent, so they
        // must start as soon as it is handled.
        assertTrue(playedSince(from).contains("corrupt_voice"), playedSince(from).toString());
        assertTrue(TestClient.frameTexts().contains("A R E   Y O U   R E A D Y ?"));

        send(new CraterProgressPayload(5, 0, 500, 1200, 2000));
        List<String> texts = TestClient.frameTexts();
        // The label must read arsenal entry 0's English name, then 50%, then 1200/2000 m, with two
        // spaces between the parts.
        assertTrue(texts.contains(CorruptArsenal.byIndex(0).en() + "  50%  1200/2000 m"), texts.toString());
        // Looks for any FILL operation 91 pixels wide among the recorded GUI draw calls, which
        // stands for the progress bar.
        assertTrue(mc.gameRenderer.guiGraphics().ops().stream()
                .anyMatch(op -> op.kind() == GuiGraphicsExtractor.Kind.FILL && op.x1() - op.x0() == 91));
    }

    /** The cinematic key follows a corrupted missile; one gone too soon for a replay hands the view back. */
    @Test
    void cinematicCameraReturnsToThePlayer() {
        Minecraft mc = TestClient.mc();
        TestClient.playerAt(X + 750.5, 100.5);
        // The missile starts on the ground 10 blocks east and is aimed far away. It carries the
        // warhead whose id is corrupt arsenal entry 0, so it counts as a corrupted missile.
        MissileEntity missile = MissileEntity.create(TestGame.level(), TestGame.groundAt(X + 760, 100).above(),
                new BlockPos(X + 900, 64, 900), null, Warheads.byId(CorruptArsenal.byIndex(0).id()));
        TestGame.level().addFreshEntity(missile);
        TestGame.game().tick(2);
        // Presses whichever key code is currently bound to the cinematic action, so the test still
        // works if the binding changes.
        TestClient.tapKey(ClientPlatform.boundKey(VehicleKeys.CINEMATIC).getValue());
        TestGame.game().tick(2);
        assertNotEquals(mc.player, mc.getCameraEntity(), "following");
        // Discarding the missile straight after the view starts following it leaves it too
        // short-lived for a replay. Three ticks later the camera must be back on the player.
        missile.discard();
        TestGame.game().tick(3);
        assertEquals(mc.player, mc.getCameraEntity());
    }

    /** A heavy rocket at ignition: the client draws nozzle flames and shakes the nearby camera. */
    @Test
    void rocketBurnsAtIgnition() {
        Minecraft mc = TestClient.mc();
        TestClient.playerAt(X + 700.5, 100.5);
        TestGame.game().command("/alletia rocket titan " + (X + 720) + " 64 100 " + (X + 900) + " 64 900");
        HeavyRocketEntity rocket = TestClient.nearest(HeavyRocketEntity.class);
        // Waits at most 260 ticks for the server rocket to reach phase 2, then ticks 3 more so the
        // client copy can catch up before its phase, flames and shake are checked.
        TestGame.tickUntil(() -> rocket.phase() >= 2, 260);
        TestGame.game().tick(3);
        HeavyRocketEntity copy = TestClient.client(rocket);
        assertEquals(2, copy.phase());
        assertTrue(mc.particleEngine.particles().stream().anyMatch(p -> p instanceof RocketFlameParticle));
        assertNotEquals(mc.player.getYRot(), mc.gameRenderer.mainCamera().getYRot(), "shaken");
    }
}
