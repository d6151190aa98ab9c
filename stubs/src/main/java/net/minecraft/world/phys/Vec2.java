// Stand-in of Minecraft: a float pair (e.g. a rotation: x = pitch, y = yaw).
package net.minecraft.world.phys;

public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
