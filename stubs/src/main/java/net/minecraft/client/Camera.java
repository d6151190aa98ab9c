// Stand-in of Minecraft's client: the camera, placed at the camera entity's eyes each frame.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private static final Vector3fc FORWARDS = new Vector3f(0.0F, 0.0F, -1.0F);
    private static final Vector3fc UP = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final Vector3fc LEFT = new Vector3f(-1.0F, 0.0F, 0.0F);

    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private float roll;
    @Nullable
    private Entity entity;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(FORWARDS);
    private final Vector3f up = new Vector3f(UP);
    private final Vector3f left = new Vector3f(LEFT);

    /**
     * Puts the camera at the entity's (interpolated) eyes, looking where it looks; in a third-person view it is
     * then moved back (turned round for the front view) by {@link #getMaxZoom}.
     */
    public void setup(@Nullable Entity entity, float partialTick) {
        this.entity = entity;
        if (entity == null) return;
        this.position = entity.getEyePosition(partialTick);
        float yaw = entity.yRotO + (entity.getYRot() - entity.yRotO) * partialTick;
        float pitch = entity.xRotO + (entity.getXRot() - entity.xRotO) * partialTick;
        setRotation(yaw, pitch);
        Minecraft minecraft = Minecraft.getInstance();
        CameraType view = minecraft != null ? minecraft.options.getCameraType() : CameraType.FIRST_PERSON;
        if (!view.isFirstPerson()) {
            if (view == CameraType.THIRD_PERSON_FRONT) setRotation(yaw + 180.0F, -pitch);
            float distance = getMaxZoom(4.0F);
            this.position = position.subtract(forwards.x() * distance, forwards.y() * distance, forwards.z() * distance);
        }
    }

    /** How far back a detached camera goes: the full distance (headless, nothing blocks the view). */
    private float getMaxZoom(float maxZoom) {
        return maxZoom;
    }

    protected void setRotation(float yRot, float xRot) {
        setRotation(yRot, xRot, 0.0F);
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = roll;
        float toRad = (float) Math.PI / 180.0F;
        rotation.rotationYXZ((float) Math.PI - yRot * toRad, -xRot * toRad, -roll * toRad);
        FORWARDS.rotate(rotation, forwards);
        UP.rotate(rotation, up);
        LEFT.rotate(rotation, left);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public float getRoll() {
        return roll;
    }

    public Vec3 position() {
        return position;
    }

    @Nullable
    public Entity entity() {
        return entity;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public Vector3fc upVector() {
        return up;
    }

    public Vector3fc leftVector() {
        return left;
    }

    /** The fluid the camera is in (water fog), from the camera entity's level. */
    public FogType getFluidInCamera() {
        if (entity == null) return FogType.NONE;
        FluidState fluid = entity.level().getFluidState(BlockPos.containing(position));
        if (fluid.is(FluidTags.WATER)) return FogType.WATER;
        return FogType.NONE;
    }
}
