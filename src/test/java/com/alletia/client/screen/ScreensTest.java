package com.alletia.client.screen;

import static com.alletia.TestClient.X;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestClient;
import com.alletia.TestGame;
import java.util.ArrayList;
import java.util.List;

import com.alletia.block.entity.AssemblyTableBlockEntity;
import com.alletia.block.entity.LaunchConsoleBlockEntity;
import com.alletia.crafting.AssemblyCost;
import com.alletia.item.BombBlueprintItem;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModItems;
import com.alletia.item.CustomBombs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The launch console, assembly table and corrupt codex screens, opened and used as in play. */
class ScreensTest {
    private final List<BlockPos> placed = new ArrayList<>();

    @AfterEach
    void tearDown() {
        for (BlockPos pos : placed) TestGame.game().level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        TestClient.home();
    }

    private BlockPos place(net.minecraft.world.level.block.Block block, int dx, int dz) {
        BlockPos pos = new BlockPos(X + dx, 64, dz);
        TestGame.game().level().setBlock(pos, block.defaultBlockState(), 3);
        placed.add(pos);
        TestGame.game().tick(2);
        return pos;
    }

    /** A creative player at (X + dx, 100) clicks an assembly table placed two blocks east: its bench opens. */
    private BlockPos openAssemblyTable(int dx) {
        TestClient.playerAt(X + dx + 0.5, 100.5);
        TestGame.switchGameMode(GameType.CREATIVE);
        BlockPos pos = place(ModBlocks.ASSEMBLY_TABLE.get(), dx + 2, 100);
        TestGame.click(pos);
        TestGame.game().tick(1);
        assertInstanceOf(AssemblyTableScreen.class, TestClient.mc().gui.screen());
        return pos;
    }

    /** Using the console opens its screen; typed coordinates saved there become the console's target. */
    @Test
    void launchConsoleSavesTheTypedTarget() {
        Minecraft mc = TestClient.mc();
        TestClient.playerAt(X + 100.5, 100.5);
        BlockPos pos = place(ModBlocks.LAUNCH_CONSOLE.get(), 102, 100);
        TestGame.click(pos);
        TestGame.game().tick(1);
        assertInstanceOf(LaunchConsoleScreen.class, mc.gui.screen());

        List<EditBox> fields = TestClient.boxes();
        TestClient.type(fields.get(0), "7200");
        TestClient.type(fields.get(1), "7a0");   // the letter is refused
        TestClient.type(fields.get(2), "-30");
        assertEquals("70", fields.get(1).getValue());
        // No pad: launch is greyed and the warning is shown.
        assertFalse(TestClient.widget("LAUNCH").active);
        assertTrue(TestClient.frameTexts().contains("Load a missile on the pad first."));

        TestClient.press("Save target");
        assertNull(mc.gui.screen());
        TestGame.game().tick(1);
        LaunchConsoleBlockEntity console = (LaunchConsoleBlockEntity) TestGame.game().level().getBlockEntity(pos);
        assertEquals(new BlockPos(7200, 70, -30), console.target());
    }

    /** Using the table opens the bench; picking the first recipe and Build starts it on the server. */
    @Test
    void assemblyTableBuildsTheChosenRecipe() {
        Minecraft mc = TestClient.mc();
        BlockPos pos = openAssemblyTable(110);
        AbstractWidget tab = TestClient.widget("Recipes");
        int left = tab.getX() - 8, top = tab.getY() - 6;
        TestClient.clickAt(left + 10, top + 50);
        TestClient.press("Build");
        TestGame.game().tick(1);
        AssemblyTableBlockEntity table = (AssemblyTableBlockEntity) TestGame.game().level().getBlockEntity(pos);
        assertEquals(AssemblyTableBlockEntity.State.WORKING, table.state());
        assertEquals("davy_crockett", table.job().id());
        // The client copy follows, and its own ticker moves the progress on between updates.
        AssemblyTableBlockEntity copy = (AssemblyTableBlockEntity) mc.level.getBlockEntity(pos);
        assertEquals(AssemblyTableBlockEntity.State.WORKING, copy.state());
        float before = copy.progress(0);
        mc.tick();
        assertTrue(copy.progress(0) > before);
    }

    /** The designer: a composed design saved as a blueprint reaches the player's inventory with its code. */
    @Test
    void designerSavesABlueprint() {
        Minecraft mc = TestClient.mc();
        ServerPlayer player = TestGame.player();
        openAssemblyTable(120);
        TestClient.press("Designer");
        AbstractWidget tab = TestClient.widget("Recipes");
        int left = tab.getX() - 8, top = tab.getY() - 6;
        // Primary payload row: nuclear is the second option at y top+66.
        TestClient.clickAt(left + 64 + 29 + 1, top + 67);
        // Two wheel notches up over the panel: power 4 -> 6.
        mc.gui.screen().mouseScrolled(left + 100, top + 112, 0, 1);
        mc.gui.screen().mouseScrolled(left + 100, top + 112, 0, 1);
        EditBox name = TestClient.boxes().get(0);
        TestClient.type(name, "Test_1");     // '_' is refused
        assertEquals("Test1", name.getValue());
        TestClient.type(name, "Test 1");
        TestClient.press("Save blueprint");
        TestGame.game().tick(1);
        ItemStack found = ItemStack.EMPTY;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() instanceof BombBlueprintItem) found = player.getInventory().getItem(i);
        }
        assertEquals("custom~11_60014~Test_1", CustomBombs.design(found).encode());

        // Opened again, the bench lists the carried blueprint first and counts the materials carried.
        AssemblyCost.Line line = AssemblyCost.of(CustomBombs.design(found)).get(0);
        player.getInventory().add(new ItemStack(line.item(), line.count()));
        TestGame.switchGameMode(GameType.SURVIVAL);
        mc.gui.setScreen(null);
        TestGame.click(new BlockPos(X + 122, 64, 100));
        TestGame.game().tick(1);
        TestClient.clickAt(left + 10, top + 50);
        List<String> texts = TestClient.frameTexts();
        assertTrue(texts.contains("Test 1"), texts.toString());
        assertTrue(texts.contains(line.count() + "/" + line.count()), texts.toString());
    }

    /** Using the codex item opens the codex; the arrow turns the page (wrapping at 25). */
    @Test
    void codexOpensFromTheItemAndTurnsPages() {
        Minecraft mc = TestClient.mc();
        TestClient.playerAt(X + 130.5, 100.5);
        TestGame.hold(new ItemStack(ModItems.CORRUPT_CODEX.get()));
        TestGame.game().tick(1);
        mc.player.getMainHandItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        assertInstanceOf(CorruptCodexScreen.class, mc.gui.screen());
        int page = page();
        TestClient.press(">");
        assertEquals(page % 25 + 1, page());
        mc.gui.screen().mouseScrolled(0, 0, 0, 1);
        mc.gui.screen().mouseScrolled(0, 0, 0, 1);
        assertEquals((page + 23) % 25 + 1, page());
    }

    private static int page() {
        for (String text : TestClient.frameTexts()) {
            if (text.endsWith(" / 25")) return Integer.parseInt(text.substring(0, text.indexOf(' ')));
        }
        throw new AssertionError("no page counter drawn");
    }
}
