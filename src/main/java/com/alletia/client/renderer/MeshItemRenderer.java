package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a mesh item for a given display context; called through
 * {@link MeshItemSpecialRenderer}.
 */
public abstract class MeshItemRenderer {
    protected MeshItemRenderer() {}

    /**
     * The caller submits the buffers with this same pose afterwards, so an implementation must
     * leave the stack as it found it.
     */
    public abstract void renderByItem(ItemStack stack, ItemDisplayContext context,
        PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay);
}
