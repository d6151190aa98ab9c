package com.alletia.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.alletia.NuclearClientConfig;
import com.alletia.NuclearConfig;
import com.alletia.TestClient;
import com.alletia.TestGame;
import com.alletia.client.vehicle.HandlingScreen;
import com.alletia.client.vehicle.VehicleKeys;
import com.alletia.fabric.AlleTiaFabric;
import com.alletia.fabric.FabricConfigStore;
import com.alletia.platform.ClientPlatform;
import com.alletia.system.NuclearBlast;
import com.alletia.system.RadiationData;
import com.alletia.vehicle.Handling;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The common config file, the client config file and the Handling screen, and the config parser's rules. */
class ConfigTest {

    /** An edited alletia-common.toml is read at start, clamped, rewritten, and caps /alletia detonate. */
    @Test
    void theCommonConfigCapsDetonations() throws Exception {
        StandInGame game = TestGame.game();
        Path file = AlleTiaFabric.commonConfigFile();
        // As written at the start, every line of both files is a comment, a header or a key = value.
        for (Path toml : List.of(file, FabricLoader.getInstance().getConfigDir().resolve("alletia-client.toml")))
            for (String line : Files.readAllLines(toml))
                assertTrue(line.isBlank() || line.matches("\\s*(#.*|\\[[\\w.]+]|\\w+ = \\S.*)"), toml + ": " + line);
        try {
            Files.writeString(file, "[blast]\nmaxBlastRadius = 2 # a small server\n[radiation]\nradiation = false\n");
            FabricConfigStore.load(NuclearConfig.SPEC, file);

            int zones = RadiationData.get(game.level()).zones().size();
            List<String> out = game.command("/alletia detonate 1300 64 100 40");
            assertEquals(List.of("Detonated: radius 4 at 1300, 64, 100."), out);
            game.tick(60);
            assertTrue(NuclearBlast.active(game.level()).isEmpty());
            assertEquals(zones, RadiationData.get(game.level()).zones().size(), "radiation is off: no fallout zone");

            String text = Files.readString(file);
            assertTrue(text.contains("\tmaxBlastRadius = 4\n"), text);
            assertTrue(text.contains("\t#Range: 4 ~ 256\n"), text);
            assertTrue(text.contains("\tradiation = false\n"), text);
            assertTrue(text.contains("[corrupted]\n"), text);
            assertTrue(text.contains("\tcorruptionSpreadLimit = 20000\n"), text);
        } finally {
            Files.deleteIfExists(file);
            FabricConfigStore.load(NuclearConfig.SPEC, file);
        }
        assertEquals(160, NuclearConfig.number(NuclearConfig.MAX_BLAST_RADIUS));
    }

    /** The Handling key opens the Handling screen; picking Easy and saving writes alletia-client.toml. */
    @Test
    void theHandlingScreenSavesTheClientConfig() throws Exception {
        Minecraft mc = TestClient.mc();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("alletia-client.toml");
        assertTrue(Files.readString(file).contains("\thandlingMode = \"NORMAL\"\n"));
        try {
            TestClient.tapKey(ClientPlatform.boundKey(VehicleKeys.HANDLING).getValue());
            Screen screen = mc.gui.screen();
            assertInstanceOf(HandlingScreen.class, screen);

            int left = (screen.width - 320) / 2;
            int top = (screen.height - 216) / 2;
            screen.mouseClicked(new MouseButtonEvent(left + 20, top + 35, 0, 0), false); // the Easy tile
            screen.mouseClicked(new MouseButtonEvent(left + 200, top + 195, 0, 0), false); // Save
            assertNull(mc.gui.screen());
            assertTrue(Files.readString(file).contains("\thandlingMode = \"EASY\"\n"));
            assertEquals(Handling.Mode.EASY, Handling.localDriver().mode());

            // Read back at the next start.
            FabricConfigStore.load(NuclearClientConfig.SPEC, file);
            assertEquals(Handling.Mode.EASY, Handling.localDriver().mode());
        } finally {
            mc.gui.setScreen(null);
            NuclearClientConfig.HANDLING_MODE.set("NORMAL");
            NuclearClientConfig.SPEC.save();
        }
    }

    /** Client values the readers map back: an unknown quality or handling mode falls back. */
    @Test
    void unknownClientValuesFallBack() throws Exception {
        TestGame.game();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("alletia-client.toml");
        String saved = Files.readString(file);
        try {
            Files.writeString(file, "[effects]\nfxQuality = \"loud\"\n[vehicles]\nhandlingMode = \"x\"\n");
            FabricConfigStore.load(NuclearClientConfig.SPEC, file);
            assertEquals(NuclearClientConfig.Quality.HIGH, NuclearClientConfig.quality());
            assertEquals(Handling.Mode.NORMAL, Handling.localDriver().mode());

            Files.writeString(file, "[effects]\nfxQuality = \" epic \"\n[vehicles]\nhandlingMode = \"Realistic\"\n");
            FabricConfigStore.load(NuclearClientConfig.SPEC, file);
            assertEquals(NuclearClientConfig.Quality.EPIC, NuclearClientConfig.quality());
            assertEquals(Handling.Mode.REALISTIC, Handling.localDriver().mode());
        } finally {
            Files.writeString(file, saved);
            FabricConfigStore.load(NuclearClientConfig.SPEC, file);
        }
    }

    /**
     * The parser's rules: a value out of range is clamped, a missing key and a malformed value take
     * the default, an inline comment is dropped, a quoted string keeps its '#'; the rewritten file
     * reads back the same, and an unreadable file gives the defaults.
     */
    @Test
    void theParserClampsAndFallsBackToDefaults(@TempDir Path dir) throws Exception {
        ConfigSpec.Builder b = new ConfigSpec.Builder();
        b.push("s");
        ConfigSpec.IntValue big = b.comment("Big.").defineInRange("big", 5, 0, 10);
        ConfigSpec.DoubleValue low = b.defineInRange("low", 0.5, 0.0, 1.0);
        ConfigSpec.IntValue bad = b.defineInRange("bad", 3, 0, 10);
        ConfigSpec.BooleanValue flag = b.define("flag", true);
        ConfigSpec.BooleanValue off = b.define("off", true);
        ConfigSpec.StringValue name = b.define("name", "none");
        ConfigSpec.IntValue missing = b.defineInRange("missing", 7, 0, 10);
        b.pop();
        ConfigSpec spec = b.build();
        assertFalse(spec.isLoaded());

        Path file = dir.resolve("x.toml");
        Files.writeString(file, String.join("\n",
                "# a comment line",
                "[s]",
                "big = 15 # too big",
                "low = -3",
                "bad = twelve",
                "flag = maybe",
                "off = FALSE",
                "name = \"a # b\"",
                "unknown = 1",
                ""));
        FabricConfigStore.load(spec, file);
        assertTrue(spec.isLoaded());
        assertEquals(10, big.get());
        assertEquals(0.0, low.get());
        assertEquals(3, bad.get());
        assertEquals(true, flag.get());
        assertEquals(false, off.get());
        assertEquals("a # b", name.get());
        assertEquals(7, missing.get());

        String text = Files.readString(file);
        assertTrue(text.startsWith("[s]\n\t#Big.\n\t#Range: 0 ~ 10\n\tbig = 10\n"), text);
        assertTrue(text.contains("\tname = \"a # b\"\n"), text);
        assertTrue(text.contains("\tmissing = 7\n"), text);
        assertFalse(text.contains("unknown"), text);

        // A value set later is saved; the rewritten file reads back the same.
        big.set(8);
        spec.save();
        FabricConfigStore.load(spec, file);
        assertEquals(8, big.get());
        assertEquals("a # b", name.get());
        assertEquals(false, off.get());

        // A file that cannot be read (a folder): every entry takes its default.
        Path folder = Files.createDirectory(dir.resolve("folder.toml"));
        FabricConfigStore.load(spec, folder);
        assertEquals(5, big.get());
        assertEquals("none", name.get());

        // A hand edit that is not UTF-8 cannot be read either: the defaults hold, and the file is
        // kept as the user left it.
        byte[] edited = "[s]\nbig = 9\nname = \"caf\u00e9\"\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(file, edited);
        FabricConfigStore.load(spec, file);
        assertEquals(5, big.get());
        assertArrayEquals(edited, Files.readAllBytes(file));
    }
}
