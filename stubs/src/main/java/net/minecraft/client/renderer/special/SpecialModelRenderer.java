// Stand-in of Minecraft's client: a code-drawn item model.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface SpecialModelRenderer<T> {
    void submit(@Nullable T argument, PoseStack pose, SubmitNodeCollector collector, int packedLight,
                int packedOverlay, boolean glint, int tint);

    @Nullable
    T extractArgument(ItemStack stack);

    /** What baking hands a renderer (headless: nothing it uses). */
    interface BakingContext {
    }

    /** The decoded, not yet baked form of a special model (as read from an item model's JSON). */
    interface Unbaked<T> {
        SpecialModelRenderer<T> bake(BakingContext context);

        MapCodec<? extends Unbaked<T>> type();
    }
}
