package com.alletia.warhead;

import java.util.Locale;
import java.util.Set;

/**
 * One nuclear / exotic weapon. {@link CustomDesign} ids carry their own
 * player-built design.
 */
public record Warhead(String id, String en, String es,
                      Category category, Form form,
                      int radius, double fallout, int colour,
                      int tier, Set<Trait> traits) {

    /** Radius from which a non-corrupted warhead counts as cataclysmic. */
    public static final int CATACLYSM_RADIUS = 200;

    public enum Category {
        TACTICAL, STRATEGIC, MASSIVE, ICBM, CATACLYSM, CORRUPTED;

        /** Lower-case name, independent of the default {@link Locale}. */
        public String lower() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Base bomb form — names both the block and the inventory icon. */
    public enum Form {
        SHELL, SUITCASE, GRAVITY, SPHERE, CYLINDER, TORPEDO,
        MISSILE, CONE, MINE, GRENADE;

        /** Lower-case name, independent of the default {@link Locale}. */
        public String lower() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Special properties a warhead can carry. */
    public enum Trait {
        NEUTRON, EMP, COBALT, DIRTY, THERMOBARIC,
        BUNKER_BUSTER, TSUNAMI, TECTONIC, ANTIMATTER,
        DARK_MATTER, SUPERNOVA, MIRV, HYPERSONIC, CRUISE,
        ORBITAL, SUBMARINE, MOBILE, SILO, VACUUM, FRAGMENTATION,
        CLUSTER, RADIOLOGICAL, PHASED, CRYOGENIC, ION_STORM,
        INCENDIARY, GRAVITON, VOLCANIC, CORROSIVE, CYCLONE,
        HAILSTORM, SANDSTORM, GENESIS, AURORA, MIDAS, CORRUPTED
    }

    public boolean is(Trait trait) {
        return traits.contains(trait);
    }

    /** Large-radius warheads, excluding corrupted ones. */
    public boolean isCataclysmic() {
        // Only the radius decides this, not the CATACLYSM category. A corrupted warhead of radius
        // 200 is still not cataclysmic.
        return radius >= CATACLYSM_RADIUS && category != Category.CORRUPTED;
    }

    /** ICBMs, and corrupted warheads in missile form. */
    public boolean isMissile() {
        return category == Category.ICBM
                || (category == Category.CORRUPTED && form == Form.MISSILE);
    }

    /** Name of the bomb block for this warhead's form. */
    public String blockName() {
        // Block and icon names come from the Form constant name, so renaming a constant renames
        // both.
        return "bomb_" + form.lower();
    }

    /** Visual-size multiplier per category. */
    public float modelScale() {
        // The switch covers every Category, so adding a category needs a scale here before it
        // compiles.
        return switch (category) {
            case TACTICAL -> 0.75f;
            case STRATEGIC -> 1.0f;
            case MASSIVE -> 1.25f;
            case ICBM -> 1.4f;
            case CATACLYSM -> 1.8f;
            case CORRUPTED -> 1.5f;
        };
    }

    /** Fuse length in ticks; custom designs set their own. */
    public int countdownTicks() {
        // A parsable custom-design id takes precedence over every category rule below, including
        // the corrupted fixed fuse.
        CustomDesign design = CustomDesign.parse(id);
        if (design != null) return design.fuseTicks();
        if (category == Category.CORRUPTED) return 200;
        // Fuse grows with radius. For example, radius 50 gives 100 + 150 = 250 ticks, and radius 0
        // gives the 100-tick minimum.
        return 100 + radius * 3;
    }

    /** Thermobaric warheads get a short prelude; all others none. */
    public int preludeTicks() {
        return is(Trait.THERMOBARIC) ? 18 : 0;
    }

    /** Penetration depth for bunker busters, zero otherwise. */
    public int penetration() {
        // Half the radius with a floor of 6. Radius 20 gives 10, while radius 8 would give 4 and
        // is raised to 6.
        return is(Trait.BUNKER_BUSTER) ? Math.max(6, radius / 2) : 0;
    }

    /** Inventory icon texture name for the form. */
    public String iconTexture() {
        return "form_" + form.lower();
    }
}
