package com.alletia.launcher;

import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The launcher's geometry: a turntable on the deck, the rail on it, the missile on the rail. Positions of
 * the pivot, missile, nozzle, camera and beacon are all derived here from the turret's yaw and elevation.
 */
public final class LauncherGeometry {

	/** Local deck top. */
	public static final double DECK_TOP = 0.5625;
	/** The turntable's top surface. */
	public static final double TURNTABLE_TOP = 0.875;
	/** The turntable's radius. */
	public static final double TURNTABLE_RADIUS = 1.35;
	/** The pivot's height above the launcher's origin. */
	public static final double PIVOT_Y = 1.62;
	/** The pivot's distance behind the turntable's centre. */
	public static final double PIVOT_BACK = 0.95;

	/** Rail start along the rail's own axis. */
	public static final double RAIL_START = -0.55;

	/** Rail end along the rail's own axis. */
	public static final double RAIL_END = 6.4;

	/** Gap along the rail from the pivot to the missile's tail. */
	public static final double MISSILE_TAIL = 0.45;

	/** How far above the rail surface the missile's axis sits, in blocks. */
	public static final double MISSILE_LIFT = 0.58;

	/** Local viewpoint for the HUD camera. */
	public static final double CAMERA_X = 1.05;
	public static final double CAMERA_Y = 2.42;
	public static final double CAMERA_Z = 0.25;

	/** Local position of the beacon. */
	public static final double BEACON_X = 1.05;
	public static final double BEACON_Y = 2.2;
	public static final double BEACON_Z = -0.95;

	/** Lowest rail elevation, degrees: level. */
	public static final float MIN_ELEVATION = 0f;
	/** Highest rail elevation, degrees: straight up. */
	public static final float MAX_ELEVATION = 90f;
	/** Rail elevation when stowed, degrees. */
	public static final float STOWED_ELEVATION = 6f;

	private LauncherGeometry() {}

	/** The launcher's origin in world space: the bottom centre of its block. */
	public static Vec3 base(BlockPos pos) {
		return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
	}

	/** MC-yaw/elevation to a world unit vector; MC yaw 0 = +z. */
	public static Vec3 forward(float yaw, float elevation) {
		double y = Math.toRadians(yaw);
		double e = Math.toRadians(elevation);
		// Yaw 0 gives +z and yaw 90 gives -x. Elevation 90 points straight up.
		return new Vec3(-Math.sin(y) * Math.cos(e), Math.sin(e), Math.cos(y) * Math.cos(e));
	}

	/** The rail's outward normal (local +y at elevation zero). */
	public static Vec3 railNormal(float yaw, float elevation) {
		double y = Math.toRadians(yaw);
		double e = Math.toRadians(elevation);
		// This is unit length and perpendicular to forward for every yaw and elevation; at
		// elevation 0 it is +y.
		return new Vec3(Math.sin(y) * Math.sin(e), Math.cos(e), -Math.cos(y) * Math.sin(e));
	}

	/** A local turret coordinate, rotated by the yaw, in world space. */
	public static Vec3 turretPoint(BlockPos pos, float yaw, double x, double y, double z) {
		double r = Math.toRadians(yaw);
		double sin = Math.sin(r);
		double cos = Math.cos(r);
		// Local +z maps onto forward(yaw, 0), and local +x maps to world +x at yaw 0.
		double wx = x * cos - z * sin;
		double wz = x * sin + z * cos;
		Vec3 base = base(pos);
		return new Vec3(base.x + wx, base.y + y, base.z + wz);
	}

	/** The rail pivot's world position for a turret yaw. */
	public static Vec3 pivot(BlockPos pos, float yaw) {
		// The pivot sits on local -z, behind the turntable centre.
		return turretPoint(pos, yaw, 0, PIVOT_Y, -PIVOT_BACK);
	}

	/** A point {@code along} blocks up the rail and {@code lift} outward from its surface. */
	public static Vec3 railPoint(BlockPos pos, float yaw, float elevation, double along, double lift) {
		return pivot(pos, yaw).add(forward(yaw, elevation).scale(along)).add(railNormal(yaw, elevation).scale(lift));
	}

	/** The settled missile's centre for a given model length. */
	public static Vec3 missileCentre(BlockPos pos, float yaw, float elevation, Warhead warhead) {
		// The tail sits MISSILE_TAIL up the rail, so the centre is half a model length beyond it.
		return railPoint(pos, yaw, elevation, MISSILE_TAIL + WarheadShape.displayLength(warhead) / 2.0, MISSILE_LIFT);
	}

	/** The exhaust point near the rail's base, on the missile's axis. */
	public static Vec3 nozzle(BlockPos pos, float yaw, float elevation) {
		// At 0.35 along the rail, the nozzle sits just behind the missile's tail at 0.45.
		return railPoint(pos, yaw, elevation, 0.35, MISSILE_LIFT);
	}

	/** The HUD camera's world position. */
	public static Vec3 camera(BlockPos pos, float yaw) {
		return turretPoint(pos, yaw, CAMERA_X, CAMERA_Y, CAMERA_Z);
	}

	/** The beacon's world position. */
	public static Vec3 beacon(BlockPos pos, float yaw) {
		return turretPoint(pos, yaw, BEACON_X, BEACON_Y, BEACON_Z);
	}

	/** MC-yaw from one point to another; the inverse of {@link #forward} on the horizontal. */
	public static float yawTowards(Vec3 from, Vec3 to) {
		// Results fall from -180 to 180; coincident points give 0.
		return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
	}

	/** Signed shortest-path yaw difference, wrapped to within 180 degrees either way. */
	public static float yawDelta(float from, float to) {
		// From 170 to -170 the result is 20, not -340.
		return Mth.wrapDegrees(to - from);
	}
}
