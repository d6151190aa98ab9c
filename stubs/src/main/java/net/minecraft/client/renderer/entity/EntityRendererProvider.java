// Stand-in of Minecraft's client: a factory building an entity renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers get when built (headless: nothing they use). */
    class Context {
    }
}
