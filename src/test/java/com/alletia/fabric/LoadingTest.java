/*
 * Checks, in the running test game, that the mod's common and client setup registered the expected
 * content, payload types, config file, renderers, particle providers, keys and HUD element, and
 * that uranium ore generation and block loot match the shipped data. Each test first calls
 * TestGame.game() so that registries and the level are ready before anything is read. The ore test
 * follows the data from the placed feature file to its configured feature and the vanilla pickaxe
 * tag, using json to read classpath resources. Loot is checked by placing blocks at one spot and
 * comparing the string drops builds from what falls out.
 */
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
import java.util.Map;
import java.util.stream.Collectors;

import com.alletia.AlleTiaMod;
import com.alletia.TestGame;
import com.alletia.client.renderer.WarheadRenderer;
import com.alletia.client.vehicle.VehicleKeys;
import com.alletia.network.ModNetwork;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModItems;
import com.alletia.registry.RegEntry;
import com.alletia.warhead.Warheads;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Loading (the main and client entrypoints), and uranium ore in the overworld biomes and the blocks' loot. */
class LoadingTest {

    /**
     * Counts only ids in the mod's namespace, so vanilla entries and other mods' entries do not
     * change the totals; a registry holding minecraft:stone and alletia:uranium_ore counts 1.
     */
    private static long alletia(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(AlleTiaMod.MOD_ID)).count();
    }

    @Test
    void theMainEntrypointRegistersEverything() {
        // The game must be running before any registry is read, or the counts below would see
        // nothing of the mod.
        TestGame.game();
        // Content: 59 items + one per warhead (159) + custom bomb, custom missile, blueprint.
        assertEquals(159, Warheads.all().size());
        // 59 + 159 + 3 = 221 item ids: the plain items, one item per warhead and the three special
        // items.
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
        // The payload id string doubles as the failure message, so a missing type is named in the
        // report.
        for (ModNetwork.Clientbound<?> c : ModNetwork.CLIENTBOUND)
            assertTrue(PayloadTypeRegistry.clientboundPlay().contains(c.type().id().toString()), c.type().id().toString());
        // The common config was read and written.
        assertTrue(Files.isRegularFile(AlleTiaFabric.commonConfigFile()));
    }

    @Test
    void theClientEntrypointRegistersItsParts() {
        // The client entrypoint's registrations are only visible once the test game is up.
        TestGame.game();
        // Every entity type in the namespace must have a renderer; a new entity added without one
        // fails here with its id.
        for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet())
            if (id.getNamespace().equals(AlleTiaMod.MOD_ID))
                assertNotNull(EntityRendererRegistry.get(BuiltInRegistries.ENTITY_TYPE.getValue(id)), "no renderer for " + id);
        for (Identifier id : BuiltInRegistries.PARTICLE_TYPE.keySet())
            if (id.getNamespace().equals(AlleTiaMod.MOD_ID))
                assertNotNull(ParticleProviderRegistry.getInstance().get(BuiltInRegistries.PARTICLE_TYPE.getValue(id)),
                        "no particle provider for " + id);
        // A fresh map of block entity renderers is built from an empty context; only the four
        // listed types are required to have one.
        var blockEntityRenderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context());
        for (var type : List.of(ModBlockEntities.BOMB, ModBlockEntities.LAUNCH_PAD, ModBlockEntities.MISSILE_LAUNCHER,
                ModBlockEntities.ASSEMBLY_TABLE))
            assertNotNull(blockEntityRenderers.get(type.get()), "no renderer for " + type.id());
        // containsAll lets other key mappings exist alongside the vehicle keys.
        assertTrue(KeyMappingHelper.registered().containsAll(VehicleKeys.ALL));
        // The ids are collected into a list so a failure prints every HUD element that was
        // registered.
        List<Identifier> hud = HudElementRegistry.elements().stream().map(HudElementRegistry.Entry::id)
                .collect(Collectors.toList());
        assertTrue(hud.contains(AlleTiaMod.id("overlay")), hud.toString());

        // The reload listener alletia:meshes drops the cached warhead meshes on a resource reload.
        var mesh = WarheadRenderer.mesh(Warheads.byId("fat_man"));
        // Two lookups return the same object, showing the mesh is cached per warhead between
        // calls.
        assertSame(mesh, WarheadRenderer.mesh(Warheads.byId("fat_man")));
        // An empty anonymous ResourceManager is enough to fire the client reload listeners.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(new ResourceManager() {});
        // After the reload the lookup builds a new mesh, proving the listener cleared the cache
        // rather than leaving the old one in place.
        assertNotSame(mesh, WarheadRenderer.mesh(Warheads.byId("fat_man")));
    }

    /**
     * The ore's placed feature is added to every overworld biome, and the shipped data names it; the ores are
     * mined with a pickaxe and drop raw uranium, the other blocks what their loot tables name.
     */
    @Test
    void uraniumOreIsAddedToOverworldBiomes() throws Exception {
        TestGame.game(); // the server start has checked every added feature against the data
        // Only additions of the uranium_ore_placed feature are kept; exactly one must exist, so
        // registering it twice would also fail.
        var additions = BiomeModifications.featureAdditions().stream()
                .filter(f -> f.feature().identifier().equals(AlleTiaMod.id("uranium_ore_placed"))).toList();
        assertEquals(1, additions.size());
        assertEquals(GenerationStep.Decoration.UNDERGROUND_ORES, additions.get(0).step());
        // The selector is tested against an empty anonymous context and must accept it.
        assertTrue(additions.get(0).selector().test(new net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext() {}));

        // The placed feature's "feature" field names the configured feature; an id ns:path is
        // looked up at data/ns/worldgen/configured_feature/path.json.
        JsonObject placed = json(BiomeModifications.placedFeatureFile(additions.get(0).feature()));
        Identifier configured = Identifier.parse(placed.get("feature").getAsString());
        JsonObject ore = json("data/" + configured.getNamespace() + "/worldgen/configured_feature/"
                + configured.getPath() + ".json");
        assertEquals("minecraft:ore", ore.get("type").getAsString());
        // Target block names are gathered in file order, and the equality check below depends on
        // that order.
        List<String> blocks = new java.util.ArrayList<>();
        for (JsonElement t : ore.getAsJsonObject("config").getAsJsonArray("targets"))
            blocks.add(t.getAsJsonObject().getAsJsonObject("state").get("Name").getAsString());
        assertEquals(List.of("alletia:uranium_ore", "alletia:deepslate_uranium_ore"), blocks);
        // JsonArray.contains compares elements by value, so a JsonPrimitive of the block id
        // matches the tag's entry.
        var pickaxe = json("data/minecraft/tags/block/mineable/pickaxe.json").getAsJsonArray("values");
        for (String b : blocks)
            assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.parse(b)) && pickaxe.contains(new JsonPrimitive(b)), b);

        // Destroyed with drops, a block drops what its loot table names: a two-high door once, the frame nothing.
        BlockPos at = TestGame.groundAt(7400, 10).above();
        // Clicking the ground below with a blast door in hand places it at the spot, and the hand
        // is then emptied so later actions don't place more.
        TestGame.hold(new ItemStack(ModItems.BLAST_DOOR.get()));
        TestGame.click(at.below());
        TestGame.hold(ItemStack.EMPTY);
        assertEquals("[alletia:blast_door]", drops(at));
        // Map.of has no fixed iteration order, which is fine because each entry is placed and then
        // destroyed on the same spot before the next one.
        Map<RegEntry<? extends Block>, String> loot = Map.of(ModBlocks.URANIUM_ORE, "[alletia:raw_uranium]",
                ModBlocks.DEEPSLATE_URANIUM_ORE, "[alletia:raw_uranium]", ModBlocks.LAUNCH_CONSOLE, "[alletia:launch_console]",
                ModBlocks.AIR_RAID_SIREN, "[alletia:air_raid_siren]", ModBlocks.REINFORCED_CONCRETE,
                "[alletia:reinforced_concrete]", ModBlocks.LAUNCHER_FRAME, "[]");
        loot.forEach((block, items) -> {
            // The previous entry's destroyBlock left air here, so each block is set onto an empty
            // spot.
            TestGame.level().setBlockAndUpdate(at, block.get().defaultBlockState());
            assertEquals(items, drops(at), block.id().toString());
        });
    }

    /** Destroys the block at a position with drops and takes the items dropped: their ids. */
    private static String drops(BlockPos at) {
        // Passing true makes the block spawn its loot as item entities.
        TestGame.level().destroyBlock(at, true);
        // Items are searched for in the block's box grown by 2 on every side.
        List<ItemEntity> items = TestGame.level().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2));
        // The found items are discarded so the next call does not count them again.
        items.forEach(ItemEntity::discard);
        // Produces a bracketed id list in the order the entities were found, such as
        // "[alletia:raw_uranium]", or "[]" when nothing dropped.
        return items.stream().map(i -> BuiltInRegistries.ITEM.getKey(i.getItem().getItem()).toString()).toList().toString();
    }

    private static JsonObject json(String resource) throws Exception {
        // try-with-resources closes the stream once it has been parsed.
        try (InputStream in = LoadingTest.class.getClassLoader().getResourceAsStream(resource)) {
            // A null stream means the path is not on the test classpath; the failure names the
            // path.
            assertNotNull(in, "missing " + resource);
            // Read as UTF-8, and the top-level value must be a JSON object.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
