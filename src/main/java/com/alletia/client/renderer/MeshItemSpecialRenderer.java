/*
 * Connects the game's special item model system to per-item MeshItemRenderer instances. register
 * maps the mod's "mesh" id to Unbaked's codec. Item model data then decodes an Unbaked carrying a
 * display context, and bake turns it into a renderer bound to that context. On submit, the stack's
 * item picks a renderer supplier from a map fetched lazily from AlleTiaClient. The chosen renderer
 * draws into a DeferredBuffers, which is then handed to the collector with the same pose.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.alletia.AlleTiaMod;
import com.alletia.client.AlleTiaClient;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Shared special renderer for mesh items: the item's {@link MeshItemRenderer} draws into
 * deferred buffers, which are then submitted to the collector.
 */
public final class MeshItemSpecialRenderer implements SpecialModelRenderer<ItemStack> {

    /**
     * Static, so all instances share one map; it is filled on the first draw.
     */
    private static Map<Item, Supplier<MeshItemRenderer>> renderers;

    private static void draw(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (renderers == null) {
            // Looked up lazily on first use.
            renderers = AlleTiaClient.itemRenderers();
        }
        Supplier<MeshItemRenderer> renderer = renderers.get(stack.getItem());
        // Items with no registered supplier draw nothing, and no error is raised.
        if (renderer != null) {
            renderer.get().renderByItem(stack, context, pose, buffers, packedLight,
                packedOverlay);
        }
    }

    private final ItemDisplayContext context;

    /**
     * The context is fixed at bake time, because submit receives no display context of its own.
     */
    public MeshItemSpecialRenderer(ItemDisplayContext context) {
        this.context = context;
    }

    @Override
    public void submit(@Nullable ItemStack stack, PoseStack pose, SubmitNodeCollector collector,
                       int packedLight, int packedOverlay, boolean glint, int specialTint) {
        if (stack == null) {
            return;
        }
        // A new DeferredBuffers per call holds only this stack's geometry, which reaches the
        // collector once drawing has finished.
        DeferredBuffers buffers = new DeferredBuffers();
        draw(stack, context, pose, buffers, packedLight, packedOverlay);
        buffers.submit(pose, collector);
    }

    public void getExtents(Consumer<Vector3fc> extents) {
        // The corners of the unit cube.
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick x, y and z as 0 or 1, so i from 0 to 7 yields each corner
            // once; for example, i = 5 (binary 101) gives (1, 0, 1).
            extents.accept(new Vector3f((i & 1) == 0 ? 0.0F : 1.0F, (i & 2) == 0 ? 0.0F : 1.0F,
                (i & 4) == 0 ? 0.0F : 1.0F));
        }
    }

    @Override
    public ItemStack extractArgument(ItemStack stack) {
        // The whole stack is passed on, because draw needs its item to look up the renderer.
        return stack;
    }

    public record Unbaked(ItemDisplayContext context) implements SpecialModelRenderer.Unbaked<ItemStack> {
        /**
         * A missing "context" field decodes as ItemDisplayContext.NONE.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(ItemDisplayContext.CODEC.optionalFieldOf("context", ItemDisplayContext.NONE)
                .forGetter(Unbaked::context))
            .apply(i, Unbaked::new));

        public SpecialModelRenderer<ItemStack> bake(BakingContext context) {
            return new MeshItemSpecialRenderer(this.context);
        }

        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }
    }

    /** Registers the shared renderer type under the mod's "mesh" id. */
    public static void register() {
        // Item model data can name this renderer type by the "mesh" id only once this mapping is
        // in place.
        SpecialModelRenderers.ID_MAPPER.put(AlleTiaMod.id("mesh"), Unbaked.MAP_CODEC);
    }
}
