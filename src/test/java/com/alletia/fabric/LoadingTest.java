package com.alletia.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import com.alletia.AlleTiaMod;
import com.alletia.TestGame;
import com.alletia.client.renderer.WarheadRenderer;
import com.alletia.client.vehicle.VehicleKeys;
import com.alletia.network.ModNetwork;
import com.alletia.registry.ModBlockEntities;
import com.alletia.warhead.Warheads;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.levelgen.GenerationStep;

import org.junit.jupiter.api.Test;

/** Jobs 1 (loading: main and client entrypoints) and 3 (uranium ore in the overworld biomes). */
class LoadingTest {

    private static long alletia(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(AlleTiaMod.MOD_ID)).count();
    }

    @Test
    void theMainEntrypointRegistersEverything() {
        TestGame.game();
        // Content: 59 items + one per warhead (159) + custom bomb, custom missile, blueprint.
        assertEquals(159, Warheads.all().size());
        assertEquals(59 + 159 + 3, alletia(BuiltInRegistries.ITEM));
        assertEquals(33, alletia(BuiltInRegistries.BLOCK));
        assertEquals(15, alletia(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(9, alletia(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(6, alletia(BuiltInRegistries.PARTICLE_TYPE));
        assertEquals(43, alletia(BuiltInRegistries.SOUND_EVENT));
        assertEquals(1, alletia(BuiltInRegistries.MOB_EFFECT));
        assertEquals(4, alletia(BuiltInRegistries.DATA_COMPONENT_TYPE));
        assertEquals(8, alletia(BuiltInRegistries.CREATIVE_MODE_TAB));
        // A second init registers nothing (no duplicate-id error).
        AlleTiaMod.init();

        // Payload types, each way.
        for (ModNetwork.Serverbound<?> s : ModNetwork.SERVERBOUND)
            assertTrue(PayloadTypeRegistry.serverboundPlay().contains(s.type().id().toString()), s.type().id().toString());
        for (ModNetwork.Clientbound<?> c : ModNetwork.CLIENTBOUND)
            assertTrue(PayloadTypeRegistry.clientboundPlay().contains(c.type().id().toString()), c.type().id().toString());
        // The common config was read and written.
        assertTrue(Files.isRegularFile(AlleTiaFabric.commonConfigFile()));
    }

    @Test
    void theClientEntrypointRegistersItsParts() {
        TestGame.game();
        for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet())
            if (id.getNamespace().equals(AlleTiaMod.MOD_ID))
                assertNotNull(EntityRendererRegistry.get(BuiltInRegistries.ENTITY_TYPE.getValue(id)), "no renderer for " + id);
        for (Identifier id : BuiltInRegistries.PARTICLE_TYPE.keySet())
            if (id.getNamespace().equals(AlleTiaMod.MOD_ID))
                assertNotNull(ParticleProviderRegistry.getInstance().get(BuiltInRegistries.PARTICLE_TYPE.getValue(id)),
                        "no particle provider for " + id);
        var blockEntityRenderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
        for (var type : List.of(ModBlockEntities.BOMB, ModBlockEntities.LAUNCH_PAD, ModBlockEntities.MISSILE_LAUNCHER,
                ModBlockEntities.ASSEMBLY_TABLE))
            assertNotNull(blockEntityRenderers.get(type.get()), "no renderer for " + type.id());
        assertTrue(KeyMappingHelper.registered().containsAll(VehicleKeys.ALL));
        List<Identifier> hud = HudElementRegistry.elements().stream().map(HudElementRegistry.Entry::id)
                .collect(Collectors.toList());
        assertTrue(hud.contains(AlleTiaMod.id("overlay")), hud.toString());

        // The reload listener alletia:meshes drops the cached warhead meshes on a resource reload.
        var mesh = WarheadRenderer.mesh(Warheads.byId("fat_man"));
        assertSame(mesh, WarheadRenderer.mesh(Warheads.byId("fat_man")));
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(new ResourceManager() {});
        assertNotSame(mesh, WarheadRenderer.mesh(Warheads.byId("fat_man")));
    }

    /** Job 3: the ore's placed feature is added to every overworld biome, and the shipped data names it. */
    @Test
    void uraniumOreIsAddedToOverworldBiomes() throws Exception {
        TestGame.game(); // the server start has checked every added feature against the data
        var additions = BiomeModifications.featureAdditions().stream()
                .filter(f -> f.feature().identifier().equals(AlleTiaMod.id("uranium_ore_placed"))).toList();
        assertEquals(1, additions.size());
        assertEquals(GenerationStep.Decoration.UNDERGROUND_ORES, additions.get(0).step());
        assertTrue(additions.get(0).selector().test(new net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext() {}));

        JsonObject placed = json(BiomeModifications.placedFeatureFile(additions.get(0).feature()));
        Identifier configured = Identifier.parse(placed.get("feature").getAsString());
        JsonObject ore = json("data/" + configured.getNamespace() + "/worldgen/configured_feature/"
                + configured.getPath() + ".json");
        assertEquals("minecraft:ore", ore.get("type").getAsString());
        List<String> blocks = new java.util.ArrayList<>();
        for (JsonElement t : ore.getAsJsonObject("config").getAsJsonArray("targets"))
            blocks.add(t.getAsJsonObject().getAsJsonObject("state").get("Name").getAsString());
        assertEquals(List.of("alletia:uranium_ore", "alletia:deepslate_uranium_ore"), blocks);
        for (String b : blocks)
            assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.parse(b)), b);
    }

    private static JsonObject json(String resource) throws Exception {
        try (InputStream in = LoadingTest.class.getClassLoader().getResourceAsStream(resource)) {
            assertNotNull(in, "missing " + resource);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
