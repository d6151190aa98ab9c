package com.alletia.launcher;

import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.Locale;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The ballistic picture for one aim: what the missile can reach, how long it stays in the air, where the
 * apex is, how far it will scatter from the mark, and what that makes the chance of a hit inside the kill
 * radius. Computed against the current aim, strike range, elevation and weather.
 *
 * <p>This is a gameplay model, not a trajectory integration: flat air, no drag, no wind, no Coriolis. What
 * it models is how the <em>family</em> of the weapon behaves -- cruise missiles fly low and suffer most in
 * the rain, orbital weapons climb highest, hypersonics arrive fastest.</p>
 */
public record FireSolution(Warhead warhead, Trajectory trajectory, double distance, double minRange, double maxRange,
		float requiredYaw, float requiredElevation, float yawError, float elevationError, double apogee,
		int flightTicks, double cep, double killRadius, double hitProbability, double weatherFactor, Status status) {

	/** Aiming error (degrees) in yaw or elevation past which the solution counts as misaligned. */
	public static final float MAX_ALIGNMENT_ERROR = 12f;

	/** A missile's fly-out profile. */
	public enum Trajectory {
		/** Up, over, and down at the target: the textbook ICBM arc. */
		BALLISTIC,
		/** A ballistic arc carrying independent reentry vehicles. */
		MIRV,
		/** Flies a low line: speed and range from engines, not altitude. */
		CRUISE,
		/** Boosts briefly, then glides at many Mach: short, flat and fast. */
		HYPERSONIC,
		/** Climbs past the atmosphere before coming down on the mark. */
		ORBITAL;

		public String key() {
			return "launcher.alletia.trajectory." + name().toLowerCase(Locale.ROOT);
		}
	}

	/** Why a fire press is or is not going to produce a launch. */
	public enum Status {
		READY,
		NO_MISSILE,
		NO_TARGET,
		TOO_CLOSE,
		OUT_OF_RANGE,
		MISALIGNED,
		SEQUENCE;

		public String key() {
			return "launcher.alletia.status." + name().toLowerCase(Locale.ROOT);
		}

		/** Whether a launch request may be sent at all; everything else has feedback to show, not a launch. */
		public boolean launchable() {
			return this == READY;
		}
	}

	/** Fraction of the strike range each missile can use, by warhead id; unlisted missiles get 0.7. */
	private static final Map<String, Double> RANGE_SHARE = Map.ofEntries(
			Map.entry("rs28_sarmat", 1.0), Map.entry("r36m2_satan", 0.89), Map.entry("minuteman_iii", 0.72),
			Map.entry("trident_ii", 0.67), Map.entry("df41", 0.83), Map.entry("df5b", 0.72),
			Map.entry("topol_m", 0.61), Map.entry("agm183_arrw", 0.09), Map.entry("avangard", 0.55),
			Map.entry("tomahawk_nuclear", 0.14), Map.entry("kh102", 0.30), Map.entry("poseidon_status6", 0.55),
			Map.entry("peacekeeper", 0.54), Map.entry("ur100n", 0.55), Map.entry("layner", 0.66),
			Map.entry("jl3", 0.55), Map.entry("m51", 0.55), Map.entry("jericho_iii", 0.64),
			Map.entry("agni_v", 0.44), Map.entry("hwasong17", 0.83), Map.entry("hwasong18", 0.83),
			Map.entry("zircon", 0.06), Map.entry("burevestnik", 1.0), Map.entry("titan_iv", 0.80),
			Map.entry("fobs_orbital", 1.0), Map.entry("doomsday_d600", 1.0));

	/** Terminal speed in Mach, by warhead id. */
	private static final Map<String, Double> TERMINAL_MACH = Map.ofEntries(
			Map.entry("tomahawk_nuclear", 0.74), Map.entry("kh102", 0.70), Map.entry("burevestnik", 0.9),
			Map.entry("poseidon_status6", 0.10), Map.entry("zircon", 8.0), Map.entry("agm183_arrw", 20.0),
			Map.entry("avangard", 27.0), Map.entry("fobs_orbital", 25.0));

	/** The trajectory family of a warhead, from its traits. */
	public static Trajectory trajectoryOf(Warhead warhead) {
		// Order decides a warhead with several traits: ORBITAL beats CRUISE, CRUISE beats
		// HYPERSONIC, HYPERSONIC beats MIRV, and anything else is BALLISTIC.
		if (warhead.is(Warhead.Trait.ORBITAL)) return Trajectory.ORBITAL;
		if (warhead.is(Warhead.Trait.CRUISE)) return Trajectory.CRUISE;
		if (warhead.is(Warhead.Trait.HYPERSONIC)) return Trajectory.HYPERSONIC;
		if (warhead.is(Warhead.Trait.MIRV)) return Trajectory.MIRV;
		return Trajectory.BALLISTIC;
	}

	/** Blocks the flight climbs above the higher of launcher and target for this range. */
	public static double climb(Warhead warhead, double distance) {
		// This reads traits directly rather than trajectoryOf, and checks CRUISE before ORBITAL.
		// At 300 blocks the climb is 24 for cruise, 420 for orbital and 180 for the rest.
		if (warhead.is(Warhead.Trait.CRUISE)) return Mth.clamp(distance * 0.08, 18, 45);   // stays low
		if (warhead.is(Warhead.Trait.ORBITAL)) return Mth.clamp(distance * 1.4, 240, 600); // far past the clouds
		return Mth.clamp(distance * 0.6, 70, 260);                                          // the classic sky arc
	}

	/** Ticks of flight to the mark; hypersonic weapons take less than half as long. */
	public static int flightTicks(Warhead warhead, double distance) {
		double factor = warhead.is(Warhead.Trait.HYPERSONIC) ? 0.4 : 1.0;
		// At 400 blocks this is 70 + 140 = 210 ticks, or 84 when hypersonic. Without the 0.4
		// factor the result never drops below 70, so the 30-tick floor only matters for
		// hypersonics. The 900 cap applies past about 2371 blocks.
		return (int) Mth.clamp((70 + distance * 0.35) * factor, 30, 900);
	}

	/**
	 * The reach this weapon can actually use: its share of the strike range, at least 64 blocks. The world
	 * breaker always gets the whole range.
	 */
	public static double maxRange(Warhead warhead, int strikeRange) {
		// WORLD_BREAKER is matched by identity against the constant, not by its id.
		double share = warhead == Warheads.WORLD_BREAKER ? 1.0
				: RANGE_SHARE.getOrDefault(warhead.id(), 0.7);
		// The 64-block floor keeps short strike ranges usable. A range of 500 with share 0.09
		// gives 45, which is raised to 64. A zero or negative strike range also yields 64.
		return Math.max(64, strikeRange * share);
	}

	/** The arming distance under which the round does not fly at all. */
	public static double minRange(Warhead warhead) {
		return switch (trajectoryOf(warhead)) {
			case CRUISE -> 16;
			case HYPERSONIC -> 32;
			case ORBITAL -> 96;
			default -> 48;
		};
	}

	/** The terminal speed in Mach: the known figure for listed missiles, a class default otherwise. */
	public static double terminalMach(Warhead warhead) {
		Double table = TERMINAL_MACH.get(warhead.id());
		if (table != null) return table;
		// This is the fallback for ids missing from TERMINAL_MACH: 12 for hypersonics and 23 for
		// everything else.
		return warhead.is(Warhead.Trait.HYPERSONIC) ? 12.0 : 23.0;
	}

	/**
	 * The elevation the arc demands for this range, degrees. Cruise weapons fly near-level, hypersonics
	 * shallow, ballistic weapons higher for shorter shots and lower for the longest; accuracy is lost for
	 * deviating from it.
	 */
	public static float requiredElevation(Warhead warhead, double distance, double maxRange) {
		return switch (trajectoryOf(warhead)) {
			case CRUISE -> 18f;
			case HYPERSONIC -> 38f;
			case ORBITAL -> 88f;  // near-vertical to escape
			// Runs from 86 degrees at point blank to 50 at maximum range; shots beyond maxRange
			// stay clamped at 50. With distance 500 and maxRange 1000 the result is 86 - 18 = 68.
			// Math.max keeps a zero maxRange from dividing by zero.
			default -> (float) Mth.clamp(86.0 - 36.0 * (distance / Math.max(1, maxRange)), 50, 86);
		};
	}

	/** The CEP this weapon would put around the mark in a dead calm with perfect aim, per family. */
	public static double baseCep(Warhead warhead, double distance) {
		return switch (trajectoryOf(warhead)) {
			// A ballistic shot at 1000 blocks gives 4 + 1.5 = 5.5.
			case BALLISTIC -> 4.0 + distance * 0.0015;
			case MIRV -> 5.0 + distance * 0.0015;
			case CRUISE -> 2.0 + distance * 0.0005;      // terminal-guidance weapons are very tight
			case HYPERSONIC -> 3.0 + distance * 0.0010;
			case ORBITAL -> 9.0 + distance * 0.0020;     // free-fall from orbit is the least precise
		};
	}

	/**
	 * The weather multiplier on the CEP. Rain and thunder hurt cruise missiles most; every other family
	 * takes a smaller penalty.
	 */
	public static double weatherFactor(Warhead warhead, boolean raining, boolean thundering) {
		boolean cruise = trajectoryOf(warhead) == Trajectory.CRUISE;
		// Thunder is tested first, so it wins whatever the raining flag says.
		if (thundering) return cruise ? 2.2 : 1.6;
		if (raining) return cruise ? 1.5 : 1.25;
		return 1.0;
	}

	/**
	 * The aiming-error multiplier on the CEP: one plus the square of the combined yaw and elevation error
	 * measured in units of four degrees.
	 */
	public static double alignmentFactor(float yawError, float elevationError) {
		// A yaw error of 3 and an elevation error of 4 combine to 5, giving 1 + 1.5625 = 2.5625.
		// At the 12-degree limit on one axis alone the factor is 10.
		double error = Math.sqrt(yawError * yawError + elevationError * elevationError);
		return 1.0 + (error / 4.0) * (error / 4.0);
	}

	/** The radius counted as a hit: a third of the blast radius, at least four blocks. */
	public static double killRadius(Warhead warhead) {
		return Math.max(4.0, warhead.radius() * 0.33);
	}

	/**
	 * The chance that the scattered round lands within {@code radius} of the mark, for a circular scatter
	 * that puts 50% of rounds inside the CEP.
	 */
	public static double probabilityWithin(double radius, double cep) {
		// The 0.01 floor keeps a zero CEP from dividing by zero; the result then comes out close
		// to 1. When radius equals the CEP the chance is 0.5; at twice the CEP it is 1 - 2^-4 =
		// 0.9375.
		double ratio = radius / Math.max(0.01, cep);
		return 1.0 - Math.pow(2.0, -(ratio * ratio));
	}

	/** The actual impact offset, horizontal blocks from the mark, drawn from that same distribution. */
	public static Vec3 scatter(RandomSource random, double cep) {
		// Radial miss with median equal to the CEP, in a uniformly random direction.
		double u = Math.max(1.0e-9, random.nextDouble());
		// Inverts the distribution used by probabilityWithin, so the chance that miss is at most R
		// is 1 - 2^-(R/cep)^2. The 1e-9 floor on u avoids log(0) and caps the miss at about 5.47
		// times the CEP.
		double miss = cep * Math.sqrt(-Math.log(u) / Math.log(2.0));
		double angle = random.nextDouble() * Math.PI * 2.0;
		return new Vec3(Math.cos(angle) * miss, 0.0, Math.sin(angle) * miss);
	}

	/**
	 * Solves the picture for one aim. A null warhead or a null target downgrades to the corresponding
	 * status with zeroed ballistics; {@code sequence} (a launch in progress) overrides every other status.
	 */
	public static FireSolution compute(
			Warhead warhead,
			Vec3 from,
			Vec3 target,
			float yaw,
			float elevation,
			int strikeRange,
			boolean raining,
			boolean thundering,
			boolean sequence) {
		// This returns before sequence is read, so a missing warhead reports NO_MISSILE even while
		// a launch is in progress.
		if (warhead == null) return empty(null, Status.NO_MISSILE);
		Trajectory trajectory = trajectoryOf(warhead);
		double min = minRange(warhead);
		double max = maxRange(warhead, strikeRange);
		if (target == null) {
			// With no target, the current aim is echoed as the required aim, hit chance is 0 and
			// the weather factor is 1 whatever the weather.
			return new FireSolution(warhead, trajectory, 0.0, min, max, yaw, elevation, 0f, 0f, 0.0, 0, 0.0,
					killRadius(warhead), 0.0, 1.0, sequence ? Status.SEQUENCE : Status.NO_TARGET);
		}
		double dx = target.x - from.x;
		double dz = target.z - from.z;
		// Range and scatter use horizontal distance only. Height difference enters only through
		// the apogee.
		double distance = Math.sqrt(dx * dx + dz * dz);
		float needYaw = LauncherGeometry.yawTowards(from, target);
		float needElevation = requiredElevation(warhead, distance, max);
		// The yaw error is 10 degrees off at elevation 60 counts as 5. Raising the rail above the
		// required elevation does not shrink it further, and at 90 on both it vanishes.
		float yawError = Math.abs(LauncherGeometry.yawDelta(yaw, needYaw)) * (float) Math.cos(Math.toRadians(
				Math.min(elevation, needElevation)));  // a wrong yaw matters only as much as the rail points flat
		float elevationError = Math.abs(needElevation - elevation);

		double apogee = Math.max(from.y, target.y) + climb(warhead, distance);
		int ticks = flightTicks(warhead, distance);
		double weather = weatherFactor(warhead, raining, thundering);
		// The factors multiply. A 5.5 base in rain (1.25) with an alignment factor of 2.5625 gives
		// about 17.6.
		double cep = baseCep(warhead, distance) * weather * alignmentFactor(yawError, elevationError);
		double kill = killRadius(warhead);
		double hit = probabilityWithin(kill, cep);

		Status status;
		// Precedence runs sequence, then too close, then out of range, then misaligned. A shot out
		// of range never reports MISALIGNED. Hit chance stays computed for SEQUENCE and
		// MISALIGNED.
		if (sequence) {
			status = Status.SEQUENCE;
		} else if (distance < min) {
			status = Status.TOO_CLOSE;
		} else if (distance > max) {
			status = Status.OUT_OF_RANGE;
		} else if (yawError > MAX_ALIGNMENT_ERROR || elevationError > MAX_ALIGNMENT_ERROR) {
			status = Status.MISALIGNED;
		} else status = Status.READY;
		// A target outside the reachable band cannot be hit at all.
		if (status == Status.OUT_OF_RANGE || status == Status.TOO_CLOSE) hit = 0.0;
		// Unlike the no-target branch, this stores the required yaw and elevation, not the current
		// aim.
		return new FireSolution(warhead, trajectory, distance, min, max, needYaw, needElevation, yawError,
				elevationError, apogee, ticks, cep, kill, hit, weather, status);
	}

	private static FireSolution empty(Warhead warhead, Status status) {
		return new FireSolution(warhead, Trajectory.BALLISTIC, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, status);
	}

	/** Horizontal blocks per second over the whole flight. */
	public double averageSpeed() {
		// The guard covers empty(), whose tick count is 0. Otherwise ticks are at least 30. 400
		// blocks over 210 ticks (10.5 s) is about 38.1 blocks per second.
		return flightTicks <= 0 ? 0 : distance / (flightTicks / 20.0);
	}

	public double flightSeconds() {
		// There are 20 ticks per second.
		return flightTicks / 20.0;
	}
}
