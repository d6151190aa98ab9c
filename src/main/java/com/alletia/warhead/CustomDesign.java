/*
 * Describes a player-built bomb as an immutable record: the compact constructor normalises its
 * fields, and encode packs them into a string id that parse reverses. The id holds eight
 * single-character fields after the prefix, then the name, and parse returns null for any
 * malformed input. warhead(id) caches the Warhead built by toWarhead, whose radius, fallout and
 * tier are computed from casing, payloads and power. The with* methods return edited copies, which
 * pass through the same constructor rules.
 */
package com.alletia.warhead;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A player-assembled bomb — casing, primary and optional secondary payload, fuse,
 * power and livery.
 *
 * <p>The whole design encodes into the warhead id itself:
 * {@code custom~<casing><primary><secondary|_><power><fuse><colour><marking><markColour>~<name>}.
 * One cached {@link Warhead} per id backs every query.
 *
 * <p>Radius and radiation are derived from the design, never stored.
 */
public record CustomDesign(Casing casing, Payload primary, Payload secondary, int power, Fuse fuse,
                           int colour, Marking marking, int markColour, String name) {

    /**
     * Each casing supplies the two terms of the blast formula in radius(): a base radius plus an
     * increment per power point.
     */
    public enum Casing {
        SMALL(3.0, 0.9),   // grenade
        MEDIUM(6.0, 2.4),  // gravity bomb
        HEAVY(12.0, 5.0),  // heavy bomb
        MISSILE(10.0, 6.0); // missile warhead

        final double base;
        final double perPower;

        Casing(double base, double perPower) {
            this.base = base;
            this.perPower = perPower;
        }

        public String lower() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Small enough to throw by hand. */
        public boolean thrown() {
            return this == SMALL;
        }

        public boolean bomberLoad() {
            return this == MEDIUM || this == HEAVY;
        }

        public boolean missile() {
            return this == MISSILE;
        }
    }

    /**
     * A warhead component. High explosive and nuclear carry no {@link Warhead.Trait};
     * every other payload maps to an existing trait.
     */
    public enum Payload {
        /**
         * factor scales the casing radius, trait joins the warhead's trait set, and fallout feeds
         * fallout(); only nuclear and radiological have non-zero fallout.
         */
        HIGH_EXPLOSIVE(0.55, null, 0.0),
        NUCLEAR(1.50, null, 1.0),
        THERMOBARIC(0.90, Warhead.Trait.THERMOBARIC, 0.0),
        FRAGMENTATION(0.60, Warhead.Trait.FRAGMENTATION, 0.0),
        CLUSTER(0.70, Warhead.Trait.CLUSTER, 0.0),
        RADIOLOGICAL(0.50, Warhead.Trait.RADIOLOGICAL, 2.5),
        INCENDIARY(0.60, Warhead.Trait.INCENDIARY, 0.0),
        EMP(0.80, Warhead.Trait.EMP, 0.0);

        final double factor;
        final Warhead.Trait trait;
        final double fallout;

        Payload(double factor, Warhead.Trait trait, double fallout) {
            this.factor = factor;
            this.trait = trait;
            this.fallout = fallout;
        }

        public String lower() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Encoded by ordinal as one decimal digit and mapped to a tick count by fuseTicks.
     */
    public enum Fuse {
        IMPACT, TIMER, PROXIMITY, AIRBURST, REMOTE;

        public String lower() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Encoded by ordinal as one decimal digit; toWarhead does not use it.
     */
    public enum Marking {
        NONE, STRIPES, SKULL, TEXT;

        public String lower() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Livery palette, RGB. */
    public static final int[] PALETTE = {
            0x4B5320, 0x2B2B2B, 0xE8E8E0, 0xB02020, 0xE0B020, 0x23305A,
            0x7A7D80, 0xC2B280, 0xE06A1A, 0x2E7D32, 0x6A2C91, 0x1F8A8A,
            0x6B4423, 0xE07AA0, 0x6FB7E8, 0xC8CCD0
    };
    /**
     * Names PALETTE entries by index; both arrays hold 16 entries, and colour indices wrap modulo
     * that length.
     */
    public static final String[] PALETTE_NAMES = {
            "olive", "black", "white", "red", "yellow", "navy", "grey", "sand",
            "orange", "green", "purple", "teal", "brown", "pink", "sky", "chrome"
    };

    /**
     * Upper clamp for power; power is encoded as one base-36 digit, so 10 is written as 'a'.
     */
    public static final int MAX_POWER = 10;
    public static final int MAX_NAME = 18;
    public static final String PREFIX = "custom~";

    /**
     * Power is clamped into 1 to 10, so 0 becomes 1 and 15 becomes 10. Colours wrap with floorMod,
     * so -1 becomes 15 and 17 becomes 1, keeping each one a single hex digit.
     */
    public CustomDesign {
        power = Math.max(1, Math.min(MAX_POWER, power));
        colour = Math.floorMod(colour, PALETTE.length);
        markColour = Math.floorMod(markColour, PALETTE.length);
        if (secondary == primary) secondary = null; // two clusters is just one cluster
        name = cleanName(name);
    }

    /**
     * Encodes as custom~10_40014~Custom_Bomb: medium casing 1, high explosive 0, no secondary,
     * power 4, impact 0, colour 0, stripes 1, mark colour 4.
     */
    public static CustomDesign starter() {
        return new CustomDesign(Casing.MEDIUM, Payload.HIGH_EXPLOSIVE, null, 4, Fuse.IMPACT,
                0, Marking.STRIPES, 4, "Custom Bomb");
    }

    /** Printable, length-capped, never empty — the name is the only free-text field. */
    public static String cleanName(String raw) {
        // Only ASCII letters, digits, hyphen and space survive, and the loop stops once 18 have
        // been kept; trimming afterwards can shorten the result further. For example, "  Big!!Boom
        // " keeps "  BigBoom  " and trims to "BigBoom". Because '~' and '_' are both dropped, a
        // name can't clash with the separator or the space marker.
        StringBuilder out = new StringBuilder();
        String text = raw == null ? "" : raw;
        for (int i = 0; i < text.length() && out.length() < MAX_NAME; i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == ' ')
                out.append(c);
        }
        String clean = out.toString().trim();
        return clean.isEmpty() ? "Custom Bomb" : clean;
    }

    public static boolean isCustom(String id) {
        return id != null && id.startsWith(PREFIX);
    }

    public String encode() {
        // Every field fits one character because each enum has at most eight values and the
        // constructor bounds power and both colours. Spaces in the name become underscores, which
        // parse turns back.
        return PREFIX
                + casing.ordinal() + primary.ordinal()
                + (secondary == null ? "_" : String.valueOf(secondary.ordinal()))
                + Character.forDigit(power, 36) + fuse.ordinal()
                + Character.forDigit(colour, 16) + marking.ordinal() + Character.forDigit(markColour, 16)
                + "~" + name.replace(' ', '_');
    }

    public static CustomDesign parse(String id) {
        if (!isCustom(id)) return null;
        try {
            String body = id.substring(PREFIX.length());
            int split = body.indexOf('~');
            // The first '~' in the body must sit right after the eight fields; headers of any
            // other length are rejected here.
            if (split != 8) return null;
            // An out-of-range ordinal, such as casing 7, throws ArrayIndexOutOfBoundsException,
            // and a bad character throws from digit; the catch below turns both into null.
            Casing casing = Casing.values()[digit(body, 0, 10)];
            Payload primary = Payload.values()[digit(body, 1, 10)];
            Payload secondary = body.charAt(2) == '_' ? null : Payload.values()[digit(body, 2, 10)];
            // Read in base 36 and left for the constructor to clamp, so 'z' (35) becomes power 10.
            int power = digit(body, 3, 36);
            Fuse fuse = Fuse.values()[digit(body, 4, 10)];
            int colour = digit(body, 5, 16);
            Marking marking = Marking.values()[digit(body, 6, 10)];
            int markColour = digit(body, 7, 16);
            // Underscores become spaces again, and the constructor reruns cleanName, so other
            // characters in a hand-written id are filtered rather than refused.
            String name = body.substring(split + 1).replace('_', ' ');
            return new CustomDesign(casing, primary, secondary, power, fuse, colour, marking,
                    markColour, name);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static int digit(String s, int index, int radix) {
        // Character.digit returns -1 for a character that is invalid in the radix; that case is
        // turned into an exception so parse rejects the id.
        int d = Character.digit(s.charAt(index), radix);
        if (d < 0) throw new IllegalArgumentException(s);
        return d;
    }

    /** One {@link Warhead} per encoded id, built lazily. */
    private static final Map<String, Warhead> CACHE = new ConcurrentHashMap<>();

    public static Warhead warhead(String id) {
        // A hit returns the cached instance; a miss parses and builds. Unparsable ids return null
        // and are never cached. Once the map holds more than 4096 entries it is emptied before the
        // new entry goes in, so earlier warheads are rebuilt on their next lookup.
        Warhead known = CACHE.get(id);
        if (known != null) return known;
        CustomDesign design = parse(id);
        if (design == null) return null;
        Warhead built = design.toWarhead();
        if (CACHE.size() > 4096) CACHE.clear(); // never grow unbounded
        CACHE.put(id, built);
        return built;
    }

    // ------------------------------------------------------------ derived magnitude

    /** Blast radius in blocks. A second payload averages the factors and adds a small bonus. */
    public int radius() {
        // For the starter, (6 + 2.4 × 4) × 0.55 = 8.58, which rounds to 9. A nuclear secondary
        // makes the factor (0.55 + 1.5) / 2 + 0.15 = 1.175, giving 18. A small high-explosive
        // casing at power 1 computes 2 and is raised to the floor of 3.
        double factor = secondary == null ? primary.factor
                : (primary.factor + secondary.factor) / 2.0 + 0.15;
        return Math.max(3, (int) Math.round((casing.base + casing.perPower * power) * factor));
    }

    public double fallout() {
        // Takes the larger payload fallout and scales it by 0.5 plus power over 10, so power 1
        // gives 0.6 times and power 10 gives 1.5 times; radiological at power 10 yields 3.75.
        double f = Math.max(primary.fallout, secondary == null ? 0 : secondary.fallout);
        return f * (0.5 + power / (double) MAX_POWER);
    }

    public int damage() {
        // Radius 9 gives 56.
        return 20 + radius() * 4;
    }

    public int radiation() {
        // Fallout is capped at 3 and scaled by 6, so 3.75 gives 18 and nuclear at power 4 (0.9)
        // gives 5. Any positive fallout gives at least 1, and none gives 0.
        return fallout() <= 0 ? 0 : Math.max(1, (int) Math.round(6.0 * Math.min(fallout(), 3.0)));
    }

    public boolean has(Payload payload) {
        return primary == payload || secondary == payload;
    }

    public int colourRgb() {
        return PALETTE[colour];
    }

    public int markRgb() {
        return PALETTE[markColour];
    }

    /** Ticks to detonation for this fuse. */
    public int fuseTicks() {
        // The switch covers every Fuse value: proximity and remote share 40, impact and airburst
        // 60, timer 200.
        return switch (fuse) {
            case TIMER -> 200;
            case PROXIMITY, REMOTE -> 40;
            case IMPACT, AIRBURST -> 60;
        };
    }

    // ------------------------------------------------------------ -> Warhead

    public Warhead toWarhead() {
        // Traits come from whichever payloads carry one, and the EnumSet drops duplicates; a
        // missile casing adds MOBILE.
        Set<Warhead.Trait> traits = EnumSet.noneOf(Warhead.Trait.class);
        for (Payload p : new Payload[] { primary, secondary })
            if (p != null && p.trait != null) traits.add(p.trait);
        if (casing == Casing.MISSILE) traits.add(Warhead.Trait.MOBILE);

        Warhead.Category category = switch (casing) {
            case SMALL -> Warhead.Category.TACTICAL;
            case MEDIUM -> Warhead.Category.STRATEGIC;
            case HEAVY -> Warhead.Category.MASSIVE;
            case MISSILE -> Warhead.Category.ICBM;
        };
        Warhead.Form form = switch (casing) {
            case SMALL -> Warhead.Form.GRENADE;
            case MEDIUM -> Warhead.Form.GRAVITY;
            case HEAVY -> Warhead.Form.CYLINDER;
            case MISSILE -> Warhead.Form.MISSILE;
        };
        // Power 1–2 gives tier 1, 3–5 tier 2, 6–8 tier 3 and 9–10 tier 4.
        int tier = Math.min(5, 1 + power / 3);
        // The id passed is encode(), so the built Warhead carries an id that parse can read back.
        return new Warhead(encode(), name, name, category, form,
                radius(), fallout(), colourRgb(), tier, traits);
    }

    /** The body shape rendered for this design. */
    public WarheadShape shape() {
        // Fixed per casing; payloads, power and livery do not change the shape.
        return switch (casing) {
            case SMALL -> new WarheadShape(7.5, 4.2, WarheadShape.Nose.ROUND,
                    WarheadShape.Tail.FINS4, 1, WarheadShape.Mount.CRADLE, WarheadShape.Skin.RIBBED, 0.15);
            case MEDIUM -> new WarheadShape(14.0, 6.0, WarheadShape.Nose.BLUNT,
                    WarheadShape.Tail.FINS4, 2, WarheadShape.Mount.CRADLE, WarheadShape.Skin.SMOOTH, 0.15);
            case HEAVY -> new WarheadShape(17.0, 7.6, WarheadShape.Nose.ROUND,
                    WarheadShape.Tail.BOXFIN, 3, WarheadShape.Mount.CRADLE, WarheadShape.Skin.PLATES, 0.10);
            case MISSILE -> new WarheadShape(30.0, 4.3, WarheadShape.Nose.CONE,
                    WarheadShape.Tail.NOZZLE, 3, WarheadShape.Mount.UPRIGHT, WarheadShape.Skin.SMOOTH, 0.04);
        };
    }

    // ------------------------------------------------------------ edits (immutably)

    public CustomDesign withCasing(Casing c) {
        return new CustomDesign(c, primary, secondary, power, fuse, colour, marking, markColour, name);
    }

    public CustomDesign withPrimary(Payload p) {
        // When the new primary equals the current secondary, the secondary is dropped, leaving one
        // payload instead of moving the old primary into second place.
        return new CustomDesign(casing, p, secondary == p ? null : secondary, power, fuse, colour, marking, markColour, name);
    }

    public CustomDesign withSecondary(Payload p) {
        // Passing the current primary leaves no secondary, since the constructor nulls a
        // duplicate.
        return new CustomDesign(casing, primary, p, power, fuse, colour, marking, markColour, name);
    }

    public CustomDesign withPower(int p) {
        // The constructor clamps out-of-range values rather than refusing them.
        return new CustomDesign(casing, primary, secondary, p, fuse, colour, marking, markColour, name);
    }

    public CustomDesign withFuse(Fuse f) {
        return new CustomDesign(casing, primary, secondary, power, f, colour, marking, markColour, name);
    }

    public CustomDesign withColour(int c) {
        // The constructor wraps the index modulo the palette size, so stepping past the last
        // colour returns to the first.
        return new CustomDesign(casing, primary, secondary, power, fuse, c, marking, markColour, name);
    }

    public CustomDesign withMarking(Marking m) {
        return new CustomDesign(casing, primary, secondary, power, fuse, colour, m, markColour, name);
    }

    public CustomDesign withMarkColour(int c) {
        return new CustomDesign(casing, primary, secondary, power, fuse, colour, marking, c, name);
    }

    public CustomDesign withName(String n) {
        // The constructor cleans the name again, so an empty or symbol-only name becomes "Custom
        // Bomb".
        return new CustomDesign(casing, primary, secondary, power, fuse, colour, marking, markColour, n);
    }
}
