/*
 * Drives the launcher operator terminal the way a player would. openTerminal places a launcher by
 * clicking the ground, loads a Minuteman III by clicking a block diagonal to the body, and opens
 * the screen with an empty-handed click on the same block. It returns the server's block entity.
 * The tests type into fields, press buttons by label, click, scroll and tap keys. They check the
 * server launcher's target and phase, LauncherCamera's zoom, the world FOV and the payloads the
 * client sends. openTerminal stores the launcher body so tearDown can clear a block next to it.
 */
package com.alletia.client.launcher;

import static com.alletia.TestClient.X;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestClient;
import com.alletia.TestGame;
import java.util.List;

import com.alletia.block.entity.MissileLauncherBlockEntity;
import com.alletia.block.entity.MissileLauncherBlockEntity.Phase;
import com.alletia.network.LauncherCommandPayload;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModItems;
import com.alletia.warhead.Warheads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The launcher operator terminal, opened from the launcher frame. */
class LauncherTerminalTest {
    /**
     * Set by openTerminal and left null if no terminal was opened. In that case tearDown skips its
     * block removal.
     */
    private BlockPos body;

    @AfterEach
    void tearDown() {
        // Clears only the block at body + (1, 0, 1), using flag 3, which updates neighbours and
        // sends the change to clients.
        if (body != null) TestGame.game().level().setBlock(body.offset(1, 0, 1), Blocks.AIR.defaultBlockState(), 3);
        TestClient.home();
    }

    /** A launcher at (X+dx, 64, 100), facing south, with a Minuteman III on its rail, and its terminal open. */
    private MissileLauncherBlockEntity openTerminal(int dx) {
        // The player stands 8 blocks east of the launcher column and in the same z row, near
        // enough to click it.
        TestClient.playerAt(X + dx + 8.5, 100.5);
        BlockPos ground = new BlockPos(X + dx, 63, 100);
        TestGame.hold(new ItemStack(ModItems.MISSILE_LAUNCHER.get()));
        TestGame.click(ground);
        body = ground.above();
        TestGame.hold(ModArsenal.stack(Warheads.byId("minuteman_iii")));
        // Clicking the block diagonal to the body while holding the missile loads it. The
        // empty-handed click on the same block then opens the terminal, and one tick lets the
        // screen appear.
        TestGame.click(body.offset(-1, 0, 1));
        TestGame.hold(ItemStack.EMPTY);
        TestGame.click(body.offset(-1, 0, 1));
        TestGame.game().tick(1);
        assertInstanceOf(LauncherTerminalScreen.class, TestClient.mc().gui.screen());
        // Returns the server's block entity, so later checks see the state the server accepted
        // rather than the client's copy.
        return (MissileLauncherBlockEntity) TestGame.game().level().getBlockEntity(body);
    }

    /** Typed target, auto aim, the two-press launch (then abort), wheel zoom narrowing the world's FOV, exit. */
    @Test
    void targetAimLaunchAndZoom() {
        Minecraft mc = TestClient.mc();
        MissileLauncherBlockEntity launcher = openTerminal(200);
        List<EditBox> fields = TestClient.boxes();
        // The three fields take x, y and z in that order, as the target asserted after SET shows.
        TestClient.type(fields.get(0), String.valueOf(X + 200));
        TestClient.type(fields.get(1), "64");
        TestClient.type(fields.get(2), "450");
        TestClient.press("SET");
        TestGame.game().tick(1);
        assertEquals(new BlockPos(X + 200, 64, 450), launcher.target());

        TestClient.press("AUTO AIM");
        TestGame.game().tick(2);
        // Waits up to 400 ticks for slewing to finish, so the LAUNCH clicks below are made on a
        // launcher that has settled.
        TestGame.tickUntil(() -> !launcher.slewing(), 400);
        TestGame.game().tick(2);
        AbstractWidget launch = TestClient.widget("LAUNCH");
        // Clicks one pixel inside the button's corner instead of calling press. This goes through
        // the screen's real mouse handling, which is where the two-press arming rule lives.
        TestClient.clickAt(launch.getX() + 1, launch.getY() + 1);
        TestGame.game().tick(1);
        assertEquals(Phase.IDLE, launcher.phase(), "the first press only arms");
        TestClient.clickAt(launch.getX() + 1, launch.getY() + 1);
        TestGame.game().tick(2);
        assertEquals(Phase.ALARM, launcher.phase());
        TestClient.press("ABORT");
        TestGame.game().tick(1);
        assertEquals(Phase.IDLE, launcher.phase());

        mc.gui.screen().mouseScrolled(500, 200, 0, 1);
        // One notch up from the start doubles the zoom to 2. After 12 ticks of easing, the
        // 70-degree FOV seen after EXIT is halved to about 35.
        assertEquals(2.0F, LauncherCamera.zoom());
        TestGame.game().tick(12);
        assertEquals(35.0F, mc.gameRenderer.fov(), 0.5F);

        // EXIT hands the camera back to the player at once. The FOV returns to 70 only after the
        // next tick renders.
        TestClient.press("EXIT");
        assertNull(mc.gui.screen());
        assertSame(mc.player, mc.getCameraEntity());
        TestGame.game().tick(1);
        assertEquals(70.0F, mc.gameRenderer.fov(), 1e-4F);
    }

    /**
     * Rules: launching with no target is refused on the client; a held slew key sends one AIM at +1.5 degrees, then
     * waits a tick; Enter in a field commits the typed target; the zoom stays within 1..16; a feed click into the sky
     * finds no return, one into
     * the ground ahead picks that block.
     */
    @Test
    void refusalSlewEnterAndFeedPicks() {
        Minecraft mc = TestClient.mc();
        MissileLauncherBlockEntity launcher = openTerminal(300);
        // A live list of the payloads the client sends from now on. It is cleared between steps so
        // each check counts only its own sends.
        List<CustomPacketPayload> sent = TestClient.capture();
        TestClient.press("LAUNCH");
        TestClient.press("LAUNCH");
        assertTrue(sent.isEmpty());
        assertTrue(TestClient.frameTexts().contains("NO TARGET"));

        float elevation = launcher.commandElevation();
        // A single tap of key code 26 must send exactly one AIM, 1.5 degrees above the elevation
        // read just before.
        TestClient.tapKey(26);
        TestGame.game().tick(1);
        assertEquals(1, sent.size());
        LauncherCommandPayload aim = (LauncherCommandPayload) sent.get(0);
        assertEquals(LauncherCommandPayload.Action.AIM, aim.action());
        assertEquals(elevation + 1.5F, aim.elevation(), 1e-4F);
        sent.clear();

        List<EditBox> fields = TestClient.boxes();
        TestClient.type(fields.get(2), "500");
        // This key event, sent while the z field holds 500, commits the typed target without a
        // button press.
        mc.gui.screen().keyPressed(new KeyEvent(40, 0, 0));
        TestGame.game().tick(1);
        assertEquals(500, launcher.target().getZ());
        sent.clear();

        // The wheel zoom doubles per notch between 1 and 16.
        for (int i = 0; i < 5; i++) mc.gui.screen().mouseScrolled(500, 200, 0, 1);
        // Doubling per notch reaches 16 from any start of at least 1 (1 → 2 → 4 → 8 → 16) and
        // stays there. Five notches down then end at the lower bound of 1.
        assertEquals(16.0F, LauncherCamera.zoom());
        for (int i = 0; i < 5; i++) mc.gui.screen().mouseScrolled(500, 200, 0, -1);
        assertEquals(1.0F, LauncherCamera.zoom());

        // midX lies halfway between x 186 and the screen's right edge. A click near the top at y
        // 22 looks into the sky, so nothing is sent and "No return" is drawn.
        int midX = (186 + mc.gui.screen().width) / 2;
        TestClient.clickAt(midX, 22);
        assertTrue(sent.isEmpty());
        assertTrue(TestClient.frameTexts().contains("No return"));
        // A click 52 pixels above the bottom hits the ground in front of the launcher. It picks a
        // block at y 63, the height openTerminal clicked, with a larger z than the body because
        // the launcher faces south.
        TestClient.clickAt(midX, mc.gui.screen().height - 52);
        assertEquals(1, sent.size());
        BlockPos picked = ((LauncherCommandPayload) sent.get(0)).target();
        assertEquals(63, picked.getY());
        assertTrue(picked.getZ() > body.getZ(), "ahead of the launcher: " + picked);
    }
}
