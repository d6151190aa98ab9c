// Stand-in of Minecraft's client: one image on a texture atlas (headless: only its name).
package net.minecraft.client.renderer.texture;

public final class TextureAtlasSprite {
    private final String name;

    public TextureAtlasSprite(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite[" + name + "]";
    }
}
