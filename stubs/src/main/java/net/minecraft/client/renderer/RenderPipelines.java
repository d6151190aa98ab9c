// Stand-in of Minecraft's client: the built-in render pipelines and snippets (inert values).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = new RenderPipeline.Snippet(
            "debug_filled", null, DefaultVertexFormat.POSITION_COLOR, PrimitiveTopology.QUADS);

    private RenderPipelines() {
    }
}
