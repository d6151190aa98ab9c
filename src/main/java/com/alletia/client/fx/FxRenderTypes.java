package com.alletia.client.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.alletia.AlleTiaMod;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Render types for the custom effect system. Both draw with the depth test on but never write depth
 * (so they blend over terrain without occluding anything behind them) and with culling off (thin
 * sheets are visible from both sides).
 */
public final class FxRenderTypes {

    /**
     * A position+color quad pipeline built on {@code DEBUG_FILLED_SNIPPET} (no texture, reads every
     * corner colour) with the given blend.
     */
    private static RenderPipeline pipeline(String name, BlendFunction blend) {
        // Depth is compared with LESS_THAN_OR_EQUAL but not written, so effect sheets hide behind
        // terrain yet never hide one another. Vertices must be supplied as POSITION_COLOR in
        // groups of four, since the topology is QUADS. The location is built from the name, so
        // each name passed here should be distinct.
        return RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                .withLocation(AlleTiaMod.id("pipeline/" + name))
                .withColorTargetState(new ColorTargetState(blend))
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build();
    }

    /** Expanding shock rings — alpha-blended. */
    public static final RenderType SHOCK_RING = RenderType.create(
            "alletia_shock_ring",
            RenderSetup.builder(pipeline("shock_ring", BlendFunction.TRANSLUCENT))
                    .sortOnUpload()
                    .createRenderSetup());

    /** Lightning blend: additive glow. */
    public static final RenderType GLOW = RenderType.create(
            "alletia_glow",
            RenderSetup.builder(pipeline("glow", BlendFunction.LIGHTNING))
                    .sortOnUpload()
                    .createRenderSetup());

    private FxRenderTypes() {
    }
}
