// Stand-in of Minecraft's client: the frame's particle pass (nothing is drawn; the mod's mixin hooks its start).
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.SubmitNodeCollector;

public class ParticlesRenderState {

    public void submit(SubmitNodeCollector collector, CameraRenderState camera) {
        // Particles are not drawn headless.
    }
}
