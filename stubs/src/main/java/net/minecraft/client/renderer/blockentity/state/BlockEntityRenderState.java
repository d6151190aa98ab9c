// Stand-in of Minecraft's client: what a block-entity renderer captured for this frame.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
    /** Packed block/sky light at the block. */
    public int lightCoords = 15728880;
}
