// Stand-in of Minecraft's client: computes the fog colour and distances each frame (nothing is drawn).
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector4f;

public class FogRenderer {
    /** Fills {@code fogColor} with the clear-sky fog colour, dimmed by {@code darkenWorldAmount}. */
    public void computeFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistanceChunks,
                                float darkenWorldAmount, Vector4f fogColor) {
        float bright = 1.0F - Math.max(0.0F, Math.min(1.0F, darkenWorldAmount));
        fogColor.set(0.75F * bright, 0.85F * bright, 1.0F * bright, 1.0F);
    }

    /** Terrain fog: ends at the render distance and fades in over its last tenth (4 to 64 blocks). */
    public FogData setupFog(Camera camera, int renderDistanceChunks, DeltaTracker deltaTracker,
                            float darkenWorldAmount, ClientLevel level) {
        FogData data = new FogData();
        float end = renderDistanceChunks * 16.0F;
        data.renderDistanceEnd = end;
        data.renderDistanceStart = end - Math.max(4.0F, Math.min(64.0F, end / 10.0F));
        return data;
    }
}
