/*
 * Checks that Warheads.byId turns an id encoded from a CustomDesign into that design's warhead,
 * and returns null for ids that name no warhead, including null.
 */
package com.alletia.warhead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.warhead.Warhead.Category;
import com.alletia.warhead.Warhead.Trait;

import org.junit.jupiter.api.Test;

/** The warhead lookup by id that the jobs rest on: a custom design's id, and ids that name nothing. */
class WarheadsTest {

    @Test
    void customIdGivesTheDesignsWarhead() {
        CustomDesign design = new CustomDesign(CustomDesign.Casing.HEAVY, CustomDesign.Payload.NUCLEAR,
                CustomDesign.Payload.INCENDIARY, 7, CustomDesign.Fuse.AIRBURST, 3, CustomDesign.Marking.TEXT, 4,
                "Big Red 2");
        String id = design.encode();
        // The encode/parse round trip must give back an equal design, so a failure further on lies
        // in byId, not in the id format.
        assertEquals(design, CustomDesign.parse(id));
        Warhead w = Warheads.byId(id);
        assertEquals(design.toWarhead(), w);
        // The heavy nuclear design must come out MASSIVE, keep the design's radius and carry the
        // INCENDIARY trait of its second payload.
        assertTrue(w.category() == Category.MASSIVE && w.radius() == design.radius() && w.is(Trait.INCENDIARY));
    }

    @Test
    void unknownIdsGiveNull() {
        assertNull(Warheads.byId("nope"));
        // A null id must give null rather than throw.
        assertNull(Warheads.byId(null));
        assertNull(Warheads.byId("custom~zz"));
    }
}
