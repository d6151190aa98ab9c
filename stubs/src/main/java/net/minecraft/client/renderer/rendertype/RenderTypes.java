// Stand-in of Minecraft's client: the built-in render types; one instance per type and texture.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Caches one setup-less render type per kind and texture; Minecraft's carry drawing state.
 */
public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    private static RenderType textured(String kind, Identifier texture) {
        String name = kind + "[" + texture + "]";
        return CACHE.computeIfAbsent(name, n -> RenderType.create(n, null));
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", texture);
    }
}
