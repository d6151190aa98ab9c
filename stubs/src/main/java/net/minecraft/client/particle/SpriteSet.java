// Stand-in of Minecraft's client: the animation frames of a particle type.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    /** The frame for a particle of this age out of this lifetime. */
    TextureAtlasSprite get(int age, int lifetime);

    /** A random frame. */
    TextureAtlasSprite get(RandomSource random);
}
