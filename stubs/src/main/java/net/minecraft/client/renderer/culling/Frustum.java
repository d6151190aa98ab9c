// Stand-in of Minecraft's client: the view frustum; headless, everything within the render distance is visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    private double camX, camY, camZ;
    private final double reach;

    /** A frustum that sees every box within {@code reach} blocks of the camera. */
    public Frustum(double reach) {
        this.reach = reach;
    }

    public void prepare(double x, double y, double z) {
        this.camX = x;
        this.camY = y;
        this.camZ = z;
    }

    public boolean isVisible(AABB box) {
        double dx = Math.max(0.0, Math.max(box.minX - camX, camX - box.maxX));
        double dy = Math.max(0.0, Math.max(box.minY - camY, camY - box.maxY));
        double dz = Math.max(0.0, Math.max(box.minZ - camZ, camZ - box.maxZ));
        return dx * dx + dy * dy + dz * dz <= reach * reach;
    }
}
