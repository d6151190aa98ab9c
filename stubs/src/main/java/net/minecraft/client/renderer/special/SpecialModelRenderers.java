// Stand-in of Minecraft's client: the special item-model types by id.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class SpecialModelRenderers {
    /** Model type id (the JSON "type" field) to the codec of its unbaked form. */
    public static final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ID_MAPPER = new LinkedHashMap<>();

    private SpecialModelRenderers() {
    }
}
