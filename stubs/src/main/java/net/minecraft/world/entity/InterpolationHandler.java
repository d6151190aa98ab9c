// Stand-in of Minecraft: smooths an entity toward positions received from the other side.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    protected final Entity entity;
    protected final int steps;
    private int remaining;
    private Vec3 target;
    private float targetYRot;
    private float targetXRot;

    public InterpolationHandler(Entity entity) {
        this(entity, 3);
    }

    public InterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = steps;
    }

    /** Starts moving toward the given position and rotation over the handler's steps. */
    public void interpolateTo(Vec3 position, float yRot, float xRot) {
        if (steps <= 0) {
            entity.setPos(position);
            entity.setYRot(yRot);
            entity.setXRot(xRot);
            return;
        }
        this.target = position;
        this.targetYRot = yRot;
        this.targetXRot = xRot;
        this.remaining = steps;
    }

    /** One step toward the target. */
    public void interpolate() {
        if (remaining <= 0) return;
        double f = 1.0 / remaining;
        Vec3 pos = entity.position();
        entity.setPos(pos.x + (target.x - pos.x) * f, pos.y + (target.y - pos.y) * f, pos.z + (target.z - pos.z) * f);
        float dy = ((targetYRot - entity.getYRot()) % 360.0F + 540.0F) % 360.0F - 180.0F;
        entity.setYRot(entity.getYRot() + (float) (dy * f));
        entity.setXRot(entity.getXRot() + (float) ((targetXRot - entity.getXRot()) * f));
        remaining--;
    }

    public void cancel() {
        remaining = 0;
    }
}
