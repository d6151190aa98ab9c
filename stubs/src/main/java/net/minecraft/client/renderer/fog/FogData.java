// Stand-in of Minecraft's client: this frame's fog distances.
package net.minecraft.client.renderer.fog;

public class FogData {
    public float renderDistanceStart;
    public float renderDistanceEnd;
}
