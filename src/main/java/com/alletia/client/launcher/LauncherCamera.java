package com.alletia.client.launcher;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The launcher camera: while {@link #active() active}, the camera is an invisible
 * {@link Marker} entity started at the player's eye position, with the real GUI hidden.
 * <p>
 * {@link #onComputeFov} folds the binocular zoom into the camera FOV, so the whole
 * world (not just the crosshair) zooms - each zoom step divides the FOV by 2.
 */
public final class LauncherCamera {
    
    private static Marker eye;
    private static boolean active, hiddenGui;
    private static float zoom = 1F, shownZoom = 1F; // angular-zoom levels (1 = off); shown lags zoom for smoothing
    private static double lastFov = 70;
    
    private LauncherCamera () {}
    
    /** Enters the camera: hides the GUI (remembering its state) and snaps onto the player. */
    public static void start () {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // The marker is reused unless it belongs to an older level, because a marker from another
        // level cannot serve as the camera here.
        if (eye == null || eye.level() != mc.level) eye = new Marker(EntityTypes.MARKER, mc.level);
        Vec3 eyePos = mc.player.getEyePosition();
        eye.setPos(eyePos.x, eyePos.y, eyePos.z);
        // Setting the previous position equal to the current one stops the first frame from
        // interpolating from a stale spot.
        eye.xo = eyePos.x;
        eye.yo = eyePos.y;
        eye.zo = eyePos.z;
        // The GUI state is recorded only on the first start; a repeated start would record the
        // already-hidden GUI, and stop would then leave it hidden.
        if (!active) hiddenGui = mc.gui.hud.isHidden();
        setGuiHidden(mc, true);
        mc.setCameraEntity(eye);
        active = true;
    }
    
    /** Leaves the camera: returns to the player and restores the GUI state. */
    public static void stop () {
        final Minecraft mc = Minecraft.getInstance();
        if (!active) return;
        active = false;
        // Each camera session starts unzoomed.
        zoom = shownZoom = 1F;
        setGuiHidden(mc, hiddenGui);
        // With no player the camera entity is left on the marker.
        if (mc.player != null) mc.setCameraEntity(mc.player);
    }
    
    public static boolean active () {
        return active;
    }
    
    /** Applies one step of position and aim and eases the zoom. With {@code snap} the
     * previous state is set to the new one, so nothing is interpolated; otherwise the
     * move is interpolated from the current state. */
    public static void place (Vec3 pos, float yaw, float pitch, boolean snap) {
        if (eye == null) return;
        if (snap) {
            eye.xo = pos.x;
            eye.yo = pos.y;
            eye.zo = pos.z;
            eye.yRotO = yaw;
            eye.xRotO = pitch;
        } else {
            eye.xo = eye.getX();
            eye.yo = eye.getY();
            eye.zo = eye.getZ();
            eye.yRotO = eye.getYRot();
            eye.xRotO = eye.getXRot();
            // shortest-arc interpolation so crossing ±180° doesn't spin the long way
            eye.yRotO = yaw - Mth.wrapDegrees(yaw - eye.yRotO);
        }
        eye.setPos(pos.x, pos.y, pos.z);
        eye.setYRot(yaw);
        eye.setXRot(Mth.clamp(pitch, -90F, 90F));
        // The zoom eases 35% of the remaining gap per call and moves only when place runs; from 1
        // to 2 it goes 1.35, then about 1.58.
        shownZoom += (zoom - shownZoom) * 0.35F; // smooth the zoom steps
    }
    
    public static Vec3 position (float partialTicks) {
        return eye == null ? Vec3.ZERO : eye.getPosition(partialTicks);
    }
    
    public static float yaw () {
        return eye == null ? 0F : eye.getYRot();
    }
    
    public static float pitch () {
        return eye == null ? 0F : eye.getXRot();
    }
    
    public static float zoom () {
        return zoom;
    }
    
    /** Steps the angular binocular zoom by {@code steps} (negative = out). Each step is
     * x2 magnification, clamped to 1x..x16; the whole world's FOV is divided by the
     * smoothed zoom each frame. 1 = off. */
    public static void zoomBy (int steps) {
        // Starting at 1 with bounds that are powers of two, zoom is always 1, 2, 4, 8 or 16. For
        // example, 4 with +3 clamps to 16.
        zoom = Mth.clamp(zoom * (float)Math.pow(2D, steps), 1F, 16F);
    }
    
    /** The FOV of the last computed frame. */
    public static double fov () {
        return lastFov;
    }
    
    /** FOV hook: divides the incoming FOV by the smoothed zoom while the launcher
     * camera is live. */
    public static double onComputeFov (double fov) {
        // shownZoom stays between 1 and 16, so this never divides by zero. lastFov is recorded
        // even when the camera is inactive.
        if (active) fov /= shownZoom;
        lastFov = fov;
        return fov;
    }
    
    /** Drops (does not restore) camera state on logout. */
    public static void onLogout () {
        // Neither the GUI nor the camera entity is touched here. The stale hiddenGui is
        // overwritten on the next start because active is false.
        active = false;
        eye = null;
        zoom = shownZoom = 1F;
    }
    
    /** The eye marker's level, or null when there is no marker. */
    public static Level eyeLevel () {
        return eye == null ? null : eye.level();
    }
    
    private static void setGuiHidden (Minecraft mc, boolean hidden) {
        // The HUD is toggled only when it differs from the target, so asking for the current state
        // does nothing.
        if (mc.gui.hud.isHidden() != hidden) mc.gui.hud.toggle();
    }
}
