// Stand-in of Minecraft's client: what an entity renderer captured from its entity for this frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    /** Interpolated world position of the entity. */
    public double x, y, z;
    /** Packed block/sky light at the entity. */
    public int lightCoords = 15728880;
}
