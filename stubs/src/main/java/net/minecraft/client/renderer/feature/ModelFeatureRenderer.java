// Stand-in of Minecraft's client: the model feature pass (only its crumbling-overlay record is used).
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** Block-breaking progress drawn over a block entity. */
    public record CrumblingOverlay(int progress) {
    }
}
