package com.alletia.vehicle;

import net.minecraft.world.phys.Vec3;

/**
 * Where everything on a vehicle is: the points the vehicle models draw and the armament fires from,
 * kept in one place so the two agree.
 *
 * <p>Pure functions of authored constants: no state, no threading, nothing to keep.
 */
public final class VehicleGeometry {

    private VehicleGeometry() {
    }

    // ─── tank ───

    /** Turret ring centre in the hull frame. */
    public static final double TANK_RING_Y = 1.35;

    public static final double TANK_RING_Z = 0.1;

    /** The trunnions the barrel pivots about, in the turret frame. */
    public static final double TANK_TRUNNION_Y = 0.42;

    public static final double TANK_TRUNNION_Z = 1.05;

    /** Barrel length — and the muzzle point's distance from the trunnions. */
    public static final double TANK_BARREL = 4.9;

    public static final float TANK_MIN_ELEVATION = -8;

    public static final float TANK_MAX_ELEVATION = 20;

    public static final double TANK_MUZZLE_SPEED = 4.5;

    /**
     * The muzzle point in the hull frame for a weapon-frame aim (0° = along the hull).
     */
    public static Vec3 tankMuzzle(float turret, float elevation) {
        // Elevation 0 points the barrel along local +Z and 90 straight up. Example: tankMuzzle(0,
        // 0) = (0, 1.77, 6.05).
        Vec3 along = new Vec3(0, Math.sin(Math.toRadians(elevation)), Math.cos(Math.toRadians(elevation)))
                .scale(TANK_BARREL);
        Vec3 inTurret = new Vec3(0, TANK_TRUNNION_Y, TANK_TRUNNION_Z).add(along)
                .yRot((float) Math.toRadians(-turret));
        // The ring offset is added unrotated because the turret turns about the ring centre.
        return inTurret.add(0, TANK_RING_Y, TANK_RING_Z);
    }

    // ─── SPG ───

    /** Mounting cradle in the hull frame. */
    public static final double ARTY_MOUNT_Y = 1.55;

    public static final double ARTY_MOUNT_Z = -1.7;

    public static final double ARTY_TRUNNION_Y = 0.75;

    public static final double ARTY_TRUNNION_Z = 0.35;

    public static final double ARTY_BARREL = 7.6;

    public static final float ARTY_MIN_ELEVATION = 0;

    public static final float ARTY_MAX_ELEVATION = 70;

    public static final double ARTY_MUZZLE_SPEED = 6.0;

    /** 2 seconds to set the piece. */
    public static final int ARTY_DEPLOY_TICKS = 40;

    /** Muzzle point in the hull frame for a weapon-frame aim. */
    public static Vec3 artilleryMuzzle(float traverse, float elevation) {
        return artilleryMuzzle(traverse, elevation, ARTY_BARREL);
    }

    /**
     * Same construction at any distance along the barrel instead of only at the muzzle.
     */
    public static Vec3 artilleryMuzzle(float traverse, float elevation, double length) {
        Vec3 along = new Vec3(0, Math.sin(Math.toRadians(elevation)), Math.cos(Math.toRadians(elevation)))
                .scale(length);
        Vec3 inMount = new Vec3(0, ARTY_TRUNNION_Y, ARTY_TRUNNION_Z).add(along)
                .yRot((float) Math.toRadians(-traverse));
        // Example: artilleryMuzzle(0, 0) = (0, 2.3, 6.25).
        return inMount.add(0, ARTY_MOUNT_Y, ARTY_MOUNT_Z);
    }

    // ─── MLRS ───

    public static final double MLRS_POD = 4.4;

    // ─── TEL ───

    /** Rail pivot in the hull frame, aft. */
    public static final double TEL_PIVOT_Y = 2.2;

    public static final double TEL_PIVOT_Z = -5.1;

    /** Distance along the rail from the pivot to the missile's tail. */
    public static final double TEL_MISSILE_TAIL = 0.35;

    /** How far the missile lies lifted off the rail, along the rail's normal. */
    public static final double TEL_MISSILE_LIFT = 0.62;

    /** {@code Erect} runs 0..100; this is fully erect. */
    public static final int TEL_ERECT_MAX = 100;

    /** Rail elevation in degrees from erection progress: 0 stowed, 90 fully erect; moves over 35..100. */
    public static float telRail(float progress) {
        // Progress 35 gives 0°, 67.5 gives 45°, 100 gives 90°. Below 35 the jacks (0..20) and
        // covers (10..35) move while the rail waits.
        float t = clamp01((progress - 35) / 65.0f);
        return 90 * (t * t * (3 - 2 * t)); // smoothstep: the rail eases up and into lock.
    }

    /** Jack extension 0..1 over progress 0..20. */
    public static float telJacks(float progress) {
        // Jacks are fully out at progress 20 and stay out above it.
        return clamp01(progress / 20.0f);
    }

    /** Cover rotation 0..1 over progress 10..35, overlapping the jacks. */
    public static float telCovers(float progress) {
        return clamp01((progress - 10) / 25.0f);
    }

    /**
     * Where the loaded missile sits on the rail, in the hull frame.
     *
     * <p>The rail axis and its normal are the two columns of the rotation about the hull-X axis; the
     * missile's centre is the pivot carried along the axis to half the missile's length, then lifted
     * off the rail so the tapered tail reads as gripped rather than embedded.
     *
     * @param railDegrees 0 stowed, 90 fully erect ({@link #telRail})
     * @param missileLength display length of the loaded warhead, in blocks
     */
    public static Vec3 telMissileCentre(float railDegrees, double missileLength) {
        double a = Math.toRadians(railDegrees);
        // At 90° the normal is local -Z, so the lift pushes the missile aft of the pivot. Example
        // for a length of 4: stowed (0, 2.82, -2.75), erect (0, 4.55, -5.72).
        Vec3 along = new Vec3(0, Math.sin(a), Math.cos(a));   // rail direction: stowed → along the bed
        Vec3 normal = new Vec3(0, Math.cos(a), -Math.sin(a)); // its normal: local +Y when stowed
        return new Vec3(0, TEL_PIVOT_Y, TEL_PIVOT_Z)
                .add(along.scale(TEL_MISSILE_TAIL + missileLength / 2))
                .add(normal.scale(TEL_MISSILE_LIFT));
    }

    private static float clamp01(float value) {
        return Math.max(0, Math.min(1, value));
    }
}
