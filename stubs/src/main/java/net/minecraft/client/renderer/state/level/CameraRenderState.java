// Stand-in of Minecraft's client: the camera as seen by this frame's renderers.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    /** The camera position in the world. */
    public Vec3 pos = Vec3.ZERO;
}
