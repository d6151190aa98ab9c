/*
 * Checks that the mod's renderers actually emit geometry. It puts a tank and an assembly table in
 * front of the player, renders one frame and counts world vertices per render type by texture
 * name. It bakes the special model renderer registered under the mod's "mesh" id from its codec,
 * then submits a warhead stack and a codex stack into fresh SubmitNodeStorage. Finally it reads
 * the item model JSON of each item listed in AlleTiaClient.itemRenderers().
 */
package com.alletia.client.renderer;

import static com.alletia.TestClient.X;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestClient;
import com.alletia.TestGame;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Objects;

import com.alletia.AlleTiaMod;
import com.alletia.client.AlleTiaClient;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModItems;
import com.alletia.warhead.Warheads;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mod's entity, block-entity and item renderers draw their models in a frame. */
class RenderersTest {
    /**
     * A fixed spot 4 blocks east of the player, so the test can place the table there and tearDown
     * can clear it.
     */
    private static final BlockPos TABLE = new BlockPos(X + 804, 64, 100);

    @AfterEach
    void tearDown() {
        TestGame.game().level().setBlock(TABLE, Blocks.AIR.defaultBlockState(), 3);
        TestClient.home();
    }

    /**
     * Adds up vertex counts over every render type whose text form contains the texture name,
     * since one texture can be drawn through several render types.
     */
    private static int vertices(Map<RenderType, Integer> counts, String texture) {
        return counts.entrySet().stream().filter(e -> e.getKey().toString().contains(texture))
                .mapToInt(Map.Entry::getValue).sum();
    }

    /**
     * A tank and an assembly table in view are drawn by their renderers; a warhead item through the mesh item model, which
     * the item model definitions of the items with a mesh renderer name.
     */
    @Test
    void entityBlockEntityAndItemModels() throws Exception {
        Minecraft mc = TestClient.mc();
        TestClient.playerAt(X + 800.5, 100.5);
        TestGame.game().command("/alletia vehicle tank " + (X + 800) + " 64 110");
        TestGame.game().level().setBlock(TABLE, ModBlocks.ASSEMBLY_TABLE.get().defaultBlockState(), 3);
        TestGame.game().tick(2);
        mc.runFrame(0);
        Map<RenderType, Integer> world = mc.gameRenderer.worldSubmissions().vertexCounts();
        int vehicles = vertices(world, "vehicles.png");
        int launcherSheet = vertices(world, "missile_launcher.png");
        // Each count must be positive and a multiple of 4, because every quad adds four vertices.
        assertTrue(vehicles > 0 && vehicles % 4 == 0, world.toString());
        assertTrue(launcherSheet > 0 && launcherSheet % 4 == 0, world.toString());

        // The only field given is the context "gui". The mesh renderer's codec parses this tag,
        // and getOrThrow fails the test if the codec rejects it.
        CompoundTag model = new CompoundTag();
        model.putString("context", "gui");
        SpecialModelRenderer.Unbaked<?> unbaked = SpecialModelRenderers.ID_MAPPER.get(AlleTiaMod.id("mesh")).codec()
                .parse(NbtOps.INSTANCE, model).getOrThrow();
        @SuppressWarnings("unchecked")
        SpecialModelRenderer<ItemStack> item = (SpecialModelRenderer<ItemStack>) unbaked.bake(null);
        SubmitNodeStorage storage = new SubmitNodeStorage();
        ItemStack warhead = ModArsenal.stack(Warheads.byId("minuteman_iii"));
        item.submit(item.extractArgument(warhead), new PoseStack(), storage, 0xF000F0, 0, false, 0);
        // A warhead stack must leave at least one vertex in the storage.
        assertTrue(storage.vertexCount() > 0);
        // A stack with no mesh renderer draws nothing.
        SubmitNodeStorage none = new SubmitNodeStorage();
        item.submit(item.extractArgument(new ItemStack(ModItems.CORRUPT_CODEX.get())), new PoseStack(), none, 0xF000F0, 0, false, 0);
        assertEquals(0, none.vertexCount());

        // Every item of itemRenderers() has an item model definition: a special model of the mesh model.
        for (Item i : AlleTiaClient.itemRenderers().keySet()) {
            Identifier id = BuiltInRegistries.ITEM.getKey(i);
            // The definition is read from /assets/<namespace>/items/<path>.json on the classpath.
            // requireNonNull, given the item id as its message, makes a missing file fail with the
            // item named.
            try (InputStream in = RenderersTest.class.getResourceAsStream(
                    "/assets/" + id.getNamespace() + "/items/" + id.getPath() + ".json")) {
                JsonObject definition = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in, id.toString())))
                        .getAsJsonObject().getAsJsonObject("model");
                // Joins the outer model type and the nested model type into one string, so a
                // mismatch reports both at once with the item id as its message.
                assertEquals("minecraft:special alletia:mesh", definition.get("type").getAsString() + " "
                        + definition.getAsJsonObject("model").get("type").getAsString(), id.toString());
            }
        }
    }
}
