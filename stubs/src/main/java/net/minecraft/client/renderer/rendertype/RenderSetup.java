// Stand-in of Minecraft's client: how a render type draws (its pipeline and flags; inert).
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderSetup {
    final boolean sortOnUpload;

    private RenderSetup(boolean sortOnUpload) {
        this.sortOnUpload = sortOnUpload;
    }

    /**
     * The pipeline argument is dropped here, unlike the game, whose setup keeps it.
     */
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder();
    }

    public static final class Builder {
        private boolean sortOnUpload;

        private Builder() {
        }

        public Builder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(sortOnUpload);
        }
    }
}
