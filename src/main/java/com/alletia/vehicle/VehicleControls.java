package com.alletia.vehicle;

import net.minecraft.util.Mth;

/**
 * The complete controller state accepted from a seat: drive axes, pose axes and weapon aim, as one
 * immutable value.
 */
public record VehicleControls(float forward, float left, float pitch, float roll, float aimYaw, float aimPitch) {

    public static final VehicleControls NONE = new VehicleControls(0, 0, 0, 0, 0, 0);

    /** Gate for all external input: only finite and bounded values pass. */
    public VehicleControls sanitized() {
        // Yaw is wrapped rather than clamped so aim can keep turning past a full circle. Pitch is
        // clamped to ±90. NaN or infinite aims become 0.
        return new VehicleControls(
                axis(forward), axis(left),
                axis(pitch), axis(roll),
                Float.isFinite(aimYaw) ? Mth.wrapDegrees(aimYaw) : 0,
                Float.isFinite(aimPitch) ? Mth.clamp(aimPitch, -90, 90) : 0);
    }

    /** Zeroes the drive axes, keeping pitch, roll and aim. */
    public VehicleControls engineless() {
        return new VehicleControls(0, 0, pitch, roll, aimYaw, aimPitch);
    }

    private static float axis(float value) {
        // NaN or infinite input reads as no input (0), not as full deflection.
        return Float.isFinite(value) ? Mth.clamp(value, -1, 1) : 0;
    }
}
