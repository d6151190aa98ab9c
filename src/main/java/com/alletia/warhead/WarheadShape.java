/*
 * Gives each warhead a model shape in three steps: a custom design parsed from its id wins, then a
 * shape from the static override table, else proportions derived from its form and radius. The
 * table is filled once when the class loads, with hand-tuned entries for named warheads followed
 * by one generated entry per corrupted spec, and is only read afterwards. The instance methods
 * turn the mount into orientation and overall height, while displayLength sizes a warhead on its
 * own, apart from any shape.
 */
package com.alletia.warhead;

import java.util.HashMap;
import java.util.Map;

/**
 * Proportions and styling of a warhead model: body size, nose, tail,
 * band count, mount, skin and waist.
 */
public record WarheadShape(double length, double diameter,
                           Nose nose, Tail tail,
                           int bands, Mount mount, Skin skin, double waist) {

    public enum Nose { BLUNT, ROUND, CONE, NEEDLE, FLAT }

    public enum Tail { FINS4, FINS3, BOXFIN, RING, NOZZLE, NONE }

    /**
     * The mount decides orientation and mountHeight: TRIPOD and UPRIGHT stand the body on end,
     * BURIED sinks it, CRADLE and FLOOR lay it flat.
     */
    public enum Mount { CRADLE, TRIPOD, FLOOR, BURIED, UPRIGHT }

    public enum Skin { SMOOTH, PLATES, RIBBED, MACHINED }

    /** Display length, growing with the cube root of the radius and clamped per kind. */
    public static double displayLength(Warhead warhead) {
        // Radii below 4 are raised to 4, so the cube root never drops under about 1.587.
        double root = Math.cbrt(Math.max(4, warhead.radius()));
        // Missiles are clamped to 3.4–5.4; radius 100 gives cbrt 4.642 × 1.12 = 5.20, inside that
        // range.
        if (warhead.isMissile()) return Math.max(3.4, Math.min(5.4, root * 1.12));
        // Small hand-placed forms grow more slowly; a gravity bomb of radius 100 gives 4.642 ×
        // 0.62 = 2.88, clamped to 0.95–6.5.
        double factor = switch (warhead.form()) {
            case SUITCASE, GRENADE, MINE -> 0.50;
            default -> 0.62;
        };
        return Math.max(0.95, Math.min(6.5, root * factor));
    }

    /** Does the body's long axis read along Y instead of horizontally? */
    public boolean axisVertical() {
        // Buried shapes read vertically yet are not upright, so height() still sizes them from
        // diameter and a negative mount height.
        return upright() || mount == Mount.BURIED;
    }

    /** Tripod- and upright-mounted shapes stand on end. */
    public boolean upright() {
        return mount == Mount.TRIPOD || mount == Mount.UPRIGHT;
    }

    /** Overall model height. */
    public double height() {
        // Upright bodies measure length plus a fixed 3; the rest stack diameter on the mount, e.g.
        // a buried body of diameter 11 gives 11 − 3.85 = 7.15.
        return upright() ? length + 3.0 : diameter + mountHeight();
    }

    /** Height of the mount; buried mounts sink the body below ground. */
    public double mountHeight() {
        return switch (mount) {
            case CRADLE -> 2.0;
            case TRIPOD -> 3.0;
            case FLOOR -> 0.0;
            case BURIED -> -diameter * 0.35;
            case UPRIGHT -> 1.0;
        };
    }

    /**
     * Declared above the static block so the map exists before put() runs; moved below it, class
     * loading would fail with a null map.
     */
    private static final Map<String, WarheadShape> OVERRIDES = new HashMap<>();

    /**
     * A later put with the same id replaces the earlier entry, so a corrupted spec sharing a named
     * id would override it.
     */
    private static void put(String id, double len, double dia, Nose nose, Tail tail,
                            int bands, Mount mount, Skin skin, double waist) {
        OVERRIDES.put(id, new WarheadShape(len, dia, nose, tail, bands, mount, skin, waist));
    }

    static {
        // hand-tuned shapes for the named warheads
        put("fat_man", 13, 11, Nose.ROUND, Tail.BOXFIN, 3, Mount.CRADLE, Skin.PLATES, 0.15);
        put("little_boy", 15, 7, Nose.BLUNT, Tail.BOXFIN, 4, Mount.CRADLE, Skin.RIBBED, 0.0);
        put("tsar_bomba", 26, 13, Nose.ROUND, Tail.BOXFIN, 5, Mount.CRADLE, Skin.RIBBED, 0.25);
        put("tsar_bomba_original", 28, 14, Nose.ROUND, Tail.BOXFIN, 6, Mount.CRADLE, Skin.RIBBED, 0.3);
        put("castle_bravo", 22, 12, Nose.BLUNT, Tail.FINS4, 4, Mount.CRADLE, Skin.RIBBED, 0.1);
        put("ivy_mike", 20, 14, Nose.FLAT, Tail.NONE, 2, Mount.FLOOR, Skin.MACHINED, 0.0);
        put("davy_crockett", 8, 6, Nose.ROUND, Tail.FINS4, 1, Mount.TRIPOD, Skin.SMOOTH, 0.35);
        put("sadm", 9, 8, Nose.FLAT, Tail.NONE, 2, Mount.FLOOR, Skin.MACHINED, 0.0);
        put("ra115", 10, 8, Nose.FLAT, Tail.NONE, 2, Mount.FLOOR, Skin.MACHINED, 0.0);
        put("antimatter_a1", 11, 11, Nose.ROUND, Tail.RING, 4, Mount.TRIPOD, Skin.MACHINED, 0.0);
        put("dark_matter_d1", 12, 11, Nose.ROUND, Tail.RING, 5, Mount.TRIPOD, Skin.MACHINED, 0.0);
        put("supernova_s100", 24, 12, Nose.CONE, Tail.NOZZLE, 6, Mount.UPRIGHT, Skin.MACHINED, 0.2);
        put("mantle_breaker", 26, 9, Nose.NEEDLE, Tail.FINS4, 3, Mount.CRADLE, Skin.RIBBED, 0.1);
        put("poseidon_status6", 34, 8, Nose.ROUND, Tail.NOZZLE, 4, Mount.CRADLE, Skin.RIBBED, 0.2);

        put("hwasong17", 54, 7.0, Nose.CONE, Tail.NOZZLE, 5, Mount.UPRIGHT, Skin.SMOOTH, 0.05);
        put("rs28_sarmat", 58, 7.6, Nose.CONE, Tail.NOZZLE, 6, Mount.UPRIGHT, Skin.SMOOTH, 0.05);
        put("avangard", 50, 6.2, Nose.NEEDLE, Tail.NOZZLE, 4, Mount.UPRIGHT, Skin.SMOOTH, 0.10);
        put("doomsday_d600", 60, 8.4, Nose.CONE, Tail.NOZZLE, 7, Mount.UPRIGHT, Skin.RIBBED, 0.06);

        put("horizon_n500", 20, 18, Nose.ROUND, Tail.RING, 4, Mount.TRIPOD, Skin.PLATES, 0.0);
        put("titan_t750", 36, 14, Nose.BLUNT, Tail.FINS4, 6, Mount.CRADLE, Skin.MACHINED, 0.08);
        put("oblivion_g1000", 26, 24, Nose.ROUND, Tail.RING, 6, Mount.TRIPOD, Skin.PLATES, 0.0);

        put("hydra_cluster", 18, 7, Nose.BLUNT, Tail.FINS4, 6, Mount.CRADLE, Skin.RIBBED, 0.05);
        put("swarm_m7", 26, 10, Nose.ROUND, Tail.RING, 7, Mount.CRADLE, Skin.RIBBED, 0.10);
        put("vakuum_v40", 18, 9, Nose.ROUND, Tail.BOXFIN, 3, Mount.CRADLE, Skin.PLATES, 0.20);
        put("isotope_storm", 16, 16, Nose.ROUND, Tail.RING, 5, Mount.TRIPOD, Skin.MACHINED, 0.0);

        // corrupted warheads — proportions derived deterministically from the spec index
        Nose[] noses = {Nose.NEEDLE, Nose.CONE, Nose.ROUND, Nose.BLUNT, Nose.NEEDLE};
        Tail[] tails = {Tail.FINS4, Tail.RING, Tail.FINS3, Tail.NOZZLE, Tail.BOXFIN};
        Skin[] skins = {Skin.RIBBED, Skin.MACHINED, Skin.PLATES, Skin.SMOOTH};
        // Index 7 gives length 52.3, diameter 7.6, ROUND nose, RING tail, 4 bands, MACHINED skin
        // and waist 0.14.
        for (CorruptArsenal.Spec spec : CorruptArsenal.all()) {
            int index = spec.index();
            put(spec.id(),
                    46 + index * 0.9,
                    6.0 + (index % 5) * 0.8,
                    noses[index % noses.length],
                    tails[(index / 5) % tails.length],
                    3 + (index % 6),
                    Mount.UPRIGHT,
                    skins[(index * 3) % skins.length],
                    0.02 + (index % 4) * 0.04);
        }
    }

    /** Custom design first, then a named override, else derived from form and radius. */
    public static WarheadShape of(Warhead warhead) {
        // Custom designs bypass the table and the derived shapes entirely.
        CustomDesign design = CustomDesign.parse(warhead.id());
        if (design != null) return design.shape();

        // Ids absent from the table fall through to the form-based shapes below.
        WarheadShape own = OVERRIDES.get(warhead.id());
        if (own != null) return own;

        // Scale is 1 at radius 12 and 2 at radius 96, so body size grows with the cube root of the
        // radius.
        double scale = Math.cbrt(Math.max(4, warhead.radius()) / 12.0);
        int seed = Math.abs(warhead.id().hashCode());
        // The id hash makes jitter and band counts repeat for the same id; a seed of 47 gives 47 %
        // 21 = 5 and jitter 0.95.
        double jitter = 0.90 + (seed % 21) / 100.0;

        // The switch lists every Form, so adding a constant without a case here stops compilation.
        return switch (warhead.form()) {
            // Suitcases add scale rather than multiply, so radius 96 yields length 11, and
            // grenades ignore radius altogether.
            case SUITCASE -> new WarheadShape(9 + scale, 7.5,
                    Nose.FLAT, Tail.NONE, 2, Mount.FLOOR, Skin.MACHINED, 0.0);
            case GRENADE -> new WarheadShape(7, 5,
                    Nose.ROUND, Tail.NONE, 2, Mount.TRIPOD, Skin.RIBBED, 0.10);
            case MINE -> new WarheadShape(11 * scale, 11 * scale,
                    Nose.FLAT, Tail.NONE, 1, Mount.BURIED, Skin.MACHINED, 0.0);
            case SHELL -> new WarheadShape(11 * scale * jitter, 4.5 * scale,
                    Nose.ROUND, Tail.FINS4, 1 + seed % 2, Mount.CRADLE, Skin.RIBBED, 0.20);
            case GRAVITY -> new WarheadShape(14 * scale * jitter, 6 * scale,
                    Nose.BLUNT, Tail.FINS4, 2 + seed % 3, Mount.CRADLE, Skin.SMOOTH, 0.15);
            case SPHERE -> new WarheadShape(10 * scale, 10 * scale,
                    Nose.ROUND, Tail.NONE, 2 + seed % 3, Mount.TRIPOD, Skin.PLATES, 0.0);
            case CYLINDER -> new WarheadShape(13 * scale * jitter, 6.5 * scale,
                    Nose.BLUNT, Tail.RING, 3 + seed % 3, Mount.CRADLE, Skin.RIBBED, 0.0);
            case TORPEDO -> new WarheadShape(22 * scale * jitter, 5.5 * scale,
                    Nose.ROUND, Tail.NOZZLE, 2 + seed % 2, Mount.CRADLE, Skin.SMOOTH, 0.25);
            case CONE -> new WarheadShape(12 * scale * jitter, 6 * scale,
                    Nose.CONE, Tail.NONE, 1 + seed % 3, Mount.UPRIGHT, Skin.SMOOTH, 0.5);
            // Length is capped at 60, and HYPERSONIC missiles get a NEEDLE nose in place of CONE.
            case MISSILE -> new WarheadShape(Math.min(60, 30 * scale * jitter), 4.3 * scale,
                    warhead.is(Warhead.Trait.HYPERSONIC) ? Nose.NEEDLE : Nose.CONE,
                    Tail.NOZZLE, 3 + seed % 4, Mount.UPRIGHT, Skin.SMOOTH, 0.04);
        };
    }
}
