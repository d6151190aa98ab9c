/*
 * Declares the server-side gameplay settings in one static initializer, grouped into blast,
 * tsunami, radiation, vehicles, launch, orbital and corrupted sections, and builds them into SPEC.
 * Each integer value carries a default and an allowed minimum and maximum. Callers read values
 * through flag() and number(), which return the declared default until SPEC is loaded.
 * blastRadius() combines two of the values into the effective warhead crater radius.
 */
package com.alletia;

import com.alletia.config.ConfigSpec;

/**
 * Gameplay knobs for blasts, tsunamis, radiation, vehicles, launches,
 * orbital strikes and corrupted missiles.
 */
public final class NuclearConfig {

    /**
     * Assigned at the very end of the static block; flag() and number() check its loaded state
     * before reading any value.
     */
    public static final ConfigSpec SPEC;

    public static final ConfigSpec.BooleanValue TERRAIN_DAMAGE;
    public static final ConfigSpec.IntValue MAX_BLAST_RADIUS;
    public static final ConfigSpec.IntValue MAX_CATACLYSM_RADIUS;
    public static final ConfigSpec.IntValue HEAVY_BLAST_RADIUS;
    public static final ConfigSpec.IntValue BLAST_MILLIS_PER_TICK;
    public static final ConfigSpec.IntValue WARHEAD_RADIUS;
    public static final ConfigSpec.BooleanValue START_FIRES;
    public static final ConfigSpec.IntValue COUNTDOWN_TICKS;
    public static final ConfigSpec.BooleanValue RADIATION;
    public static final ConfigSpec.IntValue FALLOUT_TICKS;
    public static final ConfigSpec.IntValue FALLOUT_RADIUS;
    public static final ConfigSpec.BooleanValue SHOCKWAVE_LAUNCH;
    public static final ConfigSpec.BooleanValue TREE_DESTRUCTION;
    public static final ConfigSpec.BooleanValue TSUNAMI;
    public static final ConfigSpec.IntValue TSUNAMI_REACH;
    public static final ConfigSpec.IntValue TSUNAMI_MAX_BLOCKS;
    public static final ConfigSpec.BooleanValue REMOTE_STRIKES;
    public static final ConfigSpec.BooleanValue ALLOW_HANDLING_MODES;
    public static final ConfigSpec.IntValue MAX_STRIKE_RANGE;
    public static final ConfigSpec.BooleanValue ASYNC_BLAST_PLANNING;
    public static final ConfigSpec.BooleanValue DYNAMIC_LIGHT;
    public static final ConfigSpec.BooleanValue REQUIRE_SILO;
    public static final ConfigSpec.IntValue ORBITAL_MISSILES;
    public static final ConfigSpec.IntValue ORBITAL_POWER;
    public static final ConfigSpec.BooleanValue ORBITAL_TERRAIN;
    public static final ConfigSpec.BooleanValue CORRUPTED_TERRAIN;
    public static final ConfigSpec.IntValue CORRUPTED_MIN_RADIUS;
    public static final ConfigSpec.IntValue CORRUPTED_MAX_RADIUS;
    public static final ConfigSpec.IntValue CORRUPTED_RADIUS_PERCENT;
    public static final ConfigSpec.IntValue CORRUPTED_CORE_RADIUS;
    public static final ConfigSpec.IntValue CORRUPTED_CRATER_PERCENT;
    public static final ConfigSpec.IntValue CORRUPTED_CRATER_MAX;
    public static final ConfigSpec.BooleanValue CORRUPTED_CHAOS;
    public static final ConfigSpec.IntValue CORRUPTED_CHAOS_RANGE;
    public static final ConfigSpec.IntValue CORRUPTED_MILLIS_PER_TICK;
    public static final ConfigSpec.IntValue CORRUPTED_FRONT_SPEED;
    public static final ConfigSpec.IntValue CORRUPTED_TERRAIN_SECONDS;
    public static final ConfigSpec.IntValue CORRUPTED_TERRAIN_SPEED;
    public static final ConfigSpec.IntValue CORRUPTED_DAMAGE_PERCENT;
    public static final ConfigSpec.BooleanValue CORRUPTED_LAZY_SCORCH;
    public static final ConfigSpec.BooleanValue CORRUPTION_SPREAD;
    public static final ConfigSpec.IntValue CORRUPTION_SPREAD_LIMIT;
    public static final ConfigSpec.IntValue CORRUPTION_SPREAD_RATE;
    public static final ConfigSpec.BooleanValue CORRUPTED_BOSS;
    public static final ConfigSpec.IntValue CORRUPTED_BOSS_MIN_RADIUS;

    static {
        // The final fields must each be assigned exactly once here, and SPEC may only be built
        // after every definition has been made.
        ConfigSpec.Builder b = new ConfigSpec.Builder();

        b.push("blast");
        TERRAIN_DAMAGE = b
                .comment("The blast breaks blocks (also needs the mobGriefing game rule).")
                .define("terrainDamage", true);
        // Default 48, allowed 4 to 192; blastRadius() caps it by MAX_BLAST_RADIUS, so with the
        // default ceiling of 160, a setting of 192 yields 160 there.
        WARHEAD_RADIUS = b
                .comment("Crater radius of the World Breaker warhead, in blocks.")
                .defineInRange("warheadRadius", 48, 4, 192);
        // Its range of 4 to 256 reaches above the warhead radius maximum of 192, so the ceiling
        // can be set higher than the warhead radius can ever be.
        MAX_BLAST_RADIUS = b
                .comment("Ceiling applied to every warhead. Lower this on a shared server.")
                .defineInRange("maxBlastRadius", 160, 4, 256);
        // Default 500, allowed 16 to 1000; this is separate from MAX_BLAST_RADIUS, whose ceiling
        // of 256 is lower than most values allowed here.
        MAX_CATACLYSM_RADIUS = b
                .comment("Ceiling for the area weapons (radius 200 and up: the 500x500, 750x750 and 1000x1000 bombs).",
                         "They carve a flattened bowl a chunk at a time, loading terrain in the background.")
                .defineInRange("maxCataclysmRadius", 500, 16, 1000);
        HEAVY_BLAST_RADIUS = b
                .comment("Maximum radius of the phased detonation (Colossus heavy launcher payload).",
                         "Only chunks that are already loaded are changed; the rest are done when they load.")
                .defineInRange("heavyBlastRadius", 500, 16, 1000);
        // The budget is a per-tick time slice of 2 to 40 ms, default 12; a smaller slice only
        // spreads the same work over more ticks.
        BLAST_MILLIS_PER_TICK = b
                .comment("Milliseconds per server tick that running blasts may spend destroying blocks.",
                         "Lower keeps the server smoother; the crater then simply takes longer to finish.")
                .defineInRange("blastMillisPerTick", 12, 2, 40);
        START_FIRES = b
                .comment("The blast lights fires around the crater rim.")
                .define("startFires", true);
        // At 20 ticks per second, the default of 200 is ten seconds, and the range runs from one
        // second (20) to five minutes (6000).
        COUNTDOWN_TICKS = b
                .comment("Ticks between arming a warhead and detonation (20 ticks = 1 second).")
                .defineInRange("countdownTicks", 200, 20, 6000);
        SHOCKWAVE_LAUNCH = b
                .comment("The pressure wave throws players and mobs hundreds of blocks.")
                .define("shockwaveLaunch", true);
        TREE_DESTRUCTION = b
                .comment("Forests are uprooted and thrown outwards, then charred at the rim.")
                .define("treeDestruction", true);
        ASYNC_BLAST_PLANNING = b
                .comment("Work out which blocks a crater removes on background threads (from a copy of each chunk);",
                         "the server thread only writes the result. Turn off to do everything on the server thread.")
                .define("asyncBlastPlanning", true);
        DYNAMIC_LIGHT = b
                .comment("The fireball really lights up the ground around it for a few seconds (temporary light blocks).")
                .define("dynamicLight", true);
        b.pop();

        b.push("tsunami");
        TSUNAMI = b
                .comment("A warhead in water raises a wave that floods the coast.")
                .define("tsunami", true);
        TSUNAMI_REACH = b
                .comment("How far a wave may travel from ground zero, in blocks.")
                .defineInRange("tsunamiReach", 320, 16, 1024);
        // Defaults to 400_000 blocks, allowed 1000 to 4_000_000.
        TSUNAMI_MAX_BLOCKS = b
                .comment("Ceiling on the water blocks one wave may place.")
                .defineInRange("tsunamiMaxBlocks", 400_000, 1000, 4_000_000);
        b.pop();

        b.push("radiation");
        RADIATION = b
                .comment("Craters stay radioactive; fallout zones drift and decay.")
                .define("radiation", true);
        // At 24000 ticks per day, the default of 36_000 is a day and a half; the range runs from
        // one minute (1200 ticks) to 100 days (2_400_000).
        FALLOUT_TICKS = b
                .comment("Ticks a fallout zone takes to decay completely (24000 = one day).")
                .defineInRange("falloutTicks", 36_000, 1200, 2_400_000);
        // Default 96, allowed 8 to 512 blocks.
        FALLOUT_RADIUS = b
                .comment("Radius of the fallout zone a warhead leaves, in blocks.")
                .defineInRange("falloutRadius", 96, 8, 512);
        b.pop();

        b.push("vehicles");
        ALLOW_HANDLING_MODES = b
                .comment("Let each driver pick a vehicle handling mode (EASY, NORMAL, REALISTIC) in the Handling screen.",
                         "Off: every vehicle handles NORMAL.")
                .define("allowHandlingModes", true);
        b.pop();

        b.push("launch");
        REMOTE_STRIKES = b
                .comment("Missiles may be aimed at coordinates instead of only straight up.")
                .define("remoteStrikes", true);
        // Default 10_000 blocks, allowed 16 to 30_000.
        MAX_STRIKE_RANGE = b
                .comment("How far from its pad a missile may be aimed, in blocks.")
                .defineInRange("maxStrikeRange", 10_000, 16, 30_000);
        // The key in the file is "strictSiloLaunch", not the field name; it defaults to false, so
        // pads work without hatches unless enabled.
        REQUIRE_SILO = b
                .comment("Silo ICBMs refuse to launch without silo hatches over the pad. Off: they launch from an open pad too.")
                .define("strictSiloLaunch", false);
        b.pop();

        b.push("orbital");
        // Default 10 missiles per cascade, allowed 1 to 40.
        ORBITAL_MISSILES = b
                .comment("Missiles one Orbital Strike Satellite fires in its cascade.")
                .defineInRange("orbitalMissiles", 10, 1, 40);
        // Default 8 blocks, allowed 2 to 48.
        ORBITAL_POWER = b
                .comment("Blast radius of each orbital strike missile, in blocks.")
                .defineInRange("orbitalPower", 8, 2, 48);
        ORBITAL_TERRAIN = b
                .comment("Orbital strike missiles break blocks and leave craters. Off: they only hurt what stands there.")
                .define("orbitalTerrain", true);
        b.pop();

        b.push("corrupted");
        CORRUPTED_TERRAIN = b
                .comment("Corrupted missiles change the terrain. Off: they only hit what lives there.")
                .define("corruptedTerrain", true);
        // Both this bound and CORRUPTED_MAX_RADIUS are range-checked on their own, from 16 to
        // 1_000_000; the two are not compared with each other here.
        CORRUPTED_MIN_RADIUS = b
                .comment("Smallest radius any corrupted missile gets, in blocks (the smallest of the 25 is "
                        + "2000 by design).")
                .defineInRange("corruptedMinRadius", 2000, 16, 1_000_000);
        CORRUPTED_MAX_RADIUS = b
                .comment("Largest radius any corrupted missile gets (the biggest, the Worldscar, is "
                        + "1000000 = a "
                        + "2000000 x 2000000 square).")
                .defineInRange("corruptedMaxRadius", 1_000_000, 16, 1_000_000);
        // Allowed 1 to 400; the default of 100 leaves radii unscaled, and 400 quadruples them.
        CORRUPTED_RADIUS_PERCENT = b
                .comment("Scales every corrupted radius, in percent, before the min/max clamp.")
                .defineInRange("corruptedRadiusPercent", 100, 1, 400);
        // Default 256, allowed 16 to 1024 blocks.
        CORRUPTED_CORE_RADIUS = b
                .comment("Radius around ground zero carved in full volume; beyond it only the surface is scorched.")
                .defineInRange("corruptedCoreRadius", 256, 16, 1024);
        // This is one of the few integer values whose minimum is 0, used as "none"; the default of
        // 130 makes the crater 1.3 times its own size.
        CORRUPTED_CRATER_PERCENT = b
                .comment("Size of the real full-volume crater under each corrupted missile, in percent of its own "
                        + "(400 to 1600 blocks, bombs up to 2500). 0 = none.")
                .defineInRange("corruptedCraterPercent", 130, 0, 400);
        // The key in the file is "corruptedCraterMaxRadius"; its default of 2500 matches the
        // largest bomb size named in the crater comment above.
        CORRUPTED_CRATER_MAX = b
                .comment("Hard cap on the radius of that crater, in blocks.")
                .defineInRange("corruptedCraterMaxRadius", 2500, 16, 8000);
        CORRUPTED_CHAOS = b
                .comment("Each corrupted missile unleashes its chaos after the blast: bomblet rain, meteors, chain "
                        + "blasts, aliens, volcanoes, sinkholes, tornadoes, fire storms, quakes, sky-fall, "
                        + "aftershocks, orbital laser grids.")
                .define("corruptedChaos", true);
        // Default 700, allowed 64 to 4000 blocks.
        CORRUPTED_CHAOS_RANGE = b
                .comment("How far from ground zero the chaos reaches, in blocks.")
                .defineInRange("corruptedChaosRange", 700, 64, 4000);
        // A separate per-tick budget from BLAST_MILLIS_PER_TICK, default 8 ms, allowed 1 to 40.
        CORRUPTED_MILLIS_PER_TICK = b
                .comment("Milliseconds per server tick the corrupted terrain engine may use.")
                .defineInRange("corruptedMillisPerTick", 8, 1, 40);
        // Default 8 blocks per tick, allowed 1 to 256.
        CORRUPTED_FRONT_SPEED = b
                .comment("Minimum speed of the corruption front, in blocks per tick (big missiles go faster).")
                .defineInRange("corruptedFrontSpeed", 8, 1, 256);
        // 0 selects automatic timing; the maximum of 36_000 seconds is ten hours.
        CORRUPTED_TERRAIN_SECONDS = b
                .comment("How long it takes for the whole terrain of a corrupted blast to be destroyed, in seconds:"
                        + " the corruption front crosses the full radius in this time. 0 = automatic (bigger missiles take longer).")
                .defineInRange("corruptedTerrainSeconds", 0, 0, 36_000);
        // As a percentage, the default of 250 is 2.5 times normal speed, and the range runs from a
        // tenth (10) to ten times (1000).
        CORRUPTED_TERRAIN_SPEED = b
                .comment("Speed of the terrain destruction of corrupted missiles and bombs (crater and corruption), in percent."
                        + " 50 = half as fast and lighter on the server, 300 = three times faster.")
                .defineInRange("corruptedTerrainSpeed", 250, 10, 1000);
        // 0 is allowed, giving no damage; the default of 250 is 2.5 times normal damage, and the
        // maximum is 20 times (2000).
        CORRUPTED_DAMAGE_PERCENT = b
                .comment("Damage corrupted missiles and bombs do to creatures and players, in percent.")
                .defineInRange("corruptedDamagePercent", 250, 0, 2000);
        CORRUPTED_LAZY_SCORCH = b
                .comment("Chunks inside a corrupted radius that were not loaded when the front passed are corrupted when a player loads them later.")
                .define("corruptedLazyScorch", true);
        CORRUPTION_SPREAD = b
                .comment("Corrupted matter slowly spreads into the ground around it after the blast.")
                .define("corruptionSpread", true);
        // Allowed 0 to 10_000_000 blocks; at the default rate of 4 blocks per second, the default
        // limit of 20_000 is reached after 5000 seconds of spreading.
        CORRUPTION_SPREAD_LIMIT = b
                .comment("Most blocks corrupted matter may spread into, per world, ever.")
                .defineInRange("corruptionSpreadLimit", 20_000, 0, 10_000_000);
        // A rate of 0 is allowed, stopping conversion even while CORRUPTION_SPREAD is on.
        CORRUPTION_SPREAD_RATE = b
                .comment("Blocks the spread converts per second while it is below the limit.")
                .defineInRange("corruptionSpreadRate", 4, 0, 1000);
        CORRUPTED_BOSS = b
                .comment("A corrupted boss crawls out of the crater of the biggest corrupted missiles.")
                .define("corruptedBoss", true);
        // The default of 20_000 is ten times the default minimum corrupted radius of 2000.
        CORRUPTED_BOSS_MIN_RADIUS = b
                .comment("Radius from which a corrupted missile brings the boss.")
                .defineInRange("corruptedBossMinRadius", 20_000, 16, 1_000_000);
        b.pop();

        // Built only after every section has been popped, so each value defined above is part of
        // the finished spec.
        SPEC = b.build();
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private NuclearConfig() {
    }

    public static boolean flag(ConfigSpec.BooleanValue value) {
        // Both flag() and number() check this class's SPEC, not the spec a value came from, so a
        // value from NuclearClientConfig passed here reads live or falls back according to this
        // spec's state.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static int number(ConfigSpec.IntValue value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static int blastRadius() {
        // Takes the smaller of the two, so defaults 48 and 160 give 48, and a warhead radius of
        // 192 with the ceiling lowered to 100 gives 100.
        return Math.min(number(WARHEAD_RADIUS), number(MAX_BLAST_RADIUS));
    }
}
