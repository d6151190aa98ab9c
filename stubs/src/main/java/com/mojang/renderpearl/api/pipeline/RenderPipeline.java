// Stand-in of Minecraft's client: a render pipeline description (an inert value; nothing is compiled).
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;
    private final ColorTargetState colorTargetState;
    private final boolean cull;
    private final DepthStencilState depthStencilState;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology topology;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.colorTargetState = b.colorTargetState;
        this.cull = b.cull;
        this.depthStencilState = b.depthStencilState;
        this.vertexFormat = b.vertexFormat;
        this.topology = b.topology;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.apply(snippet);
        return builder;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + ", " + colorTargetState + ", cull=" + cull + ", " + depthStencilState
                + ", " + vertexFormat + ", " + topology + "]";
    }

    /** A partial pipeline a builder starts from. */
    public record Snippet(String name, ColorTargetState colorTargetState, VertexFormat vertexFormat, PrimitiveTopology topology) {
    }

    public static final class Builder {
        private Identifier location;
        private ColorTargetState colorTargetState;
        private boolean cull = true;
        private DepthStencilState depthStencilState;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology;

        private void apply(Snippet snippet) {
            if (snippet.colorTargetState() != null) colorTargetState = snippet.colorTargetState();
            if (snippet.vertexFormat() != null) vertexFormat = snippet.vertexFormat();
            if (snippet.topology() != null) topology = snippet.topology();
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Pipeline has no location");
            return new RenderPipeline(this);
        }
    }
}
