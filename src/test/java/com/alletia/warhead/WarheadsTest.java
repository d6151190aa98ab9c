package com.alletia.warhead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.warhead.Warhead.Category;
import com.alletia.warhead.Warhead.Form;
import com.alletia.warhead.Warhead.Trait;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The warhead catalogue: its size per category and the lookups by id. */
class WarheadsTest {

    @Test
    void catalogueHoldsEveryCategoryAndMatchesTheArsenalCount() {
        Map<Category, Integer> counts = Map.of(Category.TACTICAL, 23, Category.STRATEGIC, 45,
                Category.MASSIVE, 28, Category.ICBM, 26, Category.CATACLYSM, 3, Category.CORRUPTED, 34);
        counts.forEach((category, count) -> assertEquals(count, Warheads.of(category).size(), category.name()));
        // ModArsenal.init() requires 159 warheads.
        assertEquals(159, Warheads.all().size());
        assertEquals(159, Warheads.bombs().size() + Warheads.missiles().size());
    }

    @Test
    void corruptedMissilesAndBombsAreFoundById() {
        for (CorruptArsenal.Spec spec : CorruptArsenal.all()) {
            Warhead w = Warheads.byId(spec.id());
            assertTrue(w.category() == Category.CORRUPTED && w.is(Trait.CORRUPTED) && w.isMissile(), spec.id());
        }
        for (CorruptArsenal.Bomb bomb : CorruptArsenal.bombs()) {
            Warhead w = Warheads.byId(bomb.id());
            assertTrue(w.is(Trait.CORRUPTED) && !w.isMissile() && w.form() == Form.valueOf(bomb.form()), bomb.id());
        }
        // The corrupted creative tab's icon.
        assertEquals(Form.MISSILE, Warheads.byId("worldscar").form());
    }

    @Test
    void eachExoticTraitHasItsWarhead() {
        Map<String, Trait> exotic = Map.of("graviton_gw1", Trait.GRAVITON, "vulcan_vx5", Trait.VOLCANIC,
                "acid_ar3", Trait.CORROSIVE, "cyclone_c9", Trait.CYCLONE, "hailstorm_h12", Trait.HAILSTORM,
                "simoom_s7", Trait.SANDSTORM, "genesis_g2", Trait.GENESIS, "aurora_a4", Trait.AURORA,
                "midas_m1", Trait.MIDAS);
        exotic.forEach((id, trait) -> assertTrue(Warheads.byId(id).is(trait), id));
    }

    @Test
    void customIdGivesTheDesignsWarhead() {
        CustomDesign design = new CustomDesign(CustomDesign.Casing.HEAVY, CustomDesign.Payload.NUCLEAR,
                CustomDesign.Payload.INCENDIARY, 7, CustomDesign.Fuse.AIRBURST, 3, CustomDesign.Marking.TEXT, 4,
                "Big Red 2");
        String id = design.encode();
        assertEquals(design, CustomDesign.parse(id));
        Warhead w = Warheads.byId(id);
        assertEquals(design.toWarhead(), w);
        assertTrue(w.category() == Category.MASSIVE && w.radius() == design.radius() && w.is(Trait.INCENDIARY));
    }

    @Test
    void unknownIdsGiveNull() {
        assertNull(Warheads.byId("nope"));
        assertNull(Warheads.byId(null));
        assertNull(Warheads.byId("custom~zz"));
    }
}
