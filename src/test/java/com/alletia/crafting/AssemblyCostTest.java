/*
 * Tests the bill of materials as expected Line lists, in a fixed order, for catalogue warheads and
 * custom designs, then checks the shortfall, charging and count helpers against a player
 * inventory. AssemblyCost.of yields the bill, missing compares it with the inventory, and take
 * removes it. Every test runs against the player from TestGame, with the SurvivalPlayer extension
 * applied to the class. Creative mode, which the last test turns on, is switched off again after
 * each test, so no test inherits another's exemption.
 */
package com.alletia.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alletia.TestGame;
import com.alletia.crafting.AssemblyCost.Line;
import com.alletia.registry.ModItems;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warheads;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The bill of materials the assembly table charges: by tier, form and traits, or by a design's parts. */
@ExtendWith(TestGame.SurvivalPlayer.class)
class AssemblyCostTest {

    /**
     * Runs after every test; only the shortfall test turns instabuild on, but resetting it here
     * keeps later tests on the same player from being exempt from costs.
     */
    @AfterEach
    void noInstantBuilding() {
        TestGame.player().getAbilities().instabuild = false;
    }

    @Test
    void aCatalogueWarheadCostsByTierFormAndTraits() {
        // Each expected list is the complete bill in its exact order, so a line added, dropped,
        // merged or moved fails the assertion, not only a changed count.
        assertEquals(List.of(new Line(ModItems.LEAD_CASING.get(), 2), new Line(ModItems.ENRICHED_URANIUM.get(), 1),
                new Line(Items.TNT, 1), new Line(ModItems.MISSILE_FIN.get(), 2), new Line(Items.REDSTONE, 2)),
                AssemblyCost.of(Warheads.byId("w74")), "tier 1 cone");
        assertEquals(List.of(new Line(ModItems.LEAD_CASING.get(), 2), new Line(ModItems.ENRICHED_URANIUM.get(), 1),
                new Line(Items.TNT, 1), new Line(Items.REDSTONE, 2)),
                AssemblyCost.of(Warheads.byId("sadm")), "a suitcase takes no fins");
        assertEquals(List.of(new Line(ModItems.LEAD_CASING.get(), 4), new Line(ModItems.ENRICHED_URANIUM.get(), 5),
                new Line(Items.TNT, 3), new Line(Items.REDSTONE, 2)),
                AssemblyCost.of(Warheads.byId("neutron_mk1")), "neutron uranium joins the uranium line");
        assertEquals(List.of(new Line(ModItems.LEAD_CASING.get(), 5), new Line(ModItems.ENRICHED_URANIUM.get(), 4),
                new Line(Items.TNT, 4), new Line(ModItems.MISSILE_FIN.get(), 2), new Line(Items.REDSTONE, 2),
                new Line(ModItems.ROCKET_ENGINE.get(), 1), new Line(ModItems.GUIDANCE_CHIP.get(), 1),
                new Line(ModItems.REINFORCED_PLATE.get(), 2)),
                AssemblyCost.of(Warheads.byId("minuteman_iii")), "a missile adds engine, chip and plates");
        assertEquals(List.of(new Line(ModItems.LEAD_CASING.get(), 6), new Line(ModItems.ENRICHED_URANIUM.get(), 13),
                new Line(Items.TNT, 5), new Line(ModItems.MISSILE_FIN.get(), 2), new Line(Items.REDSTONE, 2),
                new Line(ModItems.ROCKET_ENGINE.get(), 1), new Line(ModItems.GUIDANCE_CHIP.get(), 1),
                new Line(ModItems.REINFORCED_PLATE.get(), 8), new Line(Items.DIAMOND_BLOCK, 1)),
                AssemblyCost.of(Warheads.byId("doomsday_d600")), "a cataclysmic missile");
        assertEquals(List.of(new Line(ModItems.LEAD_CASING.get(), 3), new Line(ModItems.ENRICHED_URANIUM.get(), 2),
                new Line(Items.TNT, 2), new Line(Items.REDSTONE, 2), new Line(Items.IRON_INGOT, 8)),
                AssemblyCost.of(Warheads.byId("frag_f9")), "a fragmentation grenade adds iron");
        // Only the sixth line, index 5, is pinned for the EMP warhead; the rest of its bill is
        // left unchecked.
        assertEquals(new Line(ModItems.GUIDANCE_CHIP.get(), 1), AssemblyCost.of(Warheads.byId("emp_t1")).get(5), "EMP adds a chip");
    }

    @Test
    void aCustomDesignCostsByItsParts() {
        // The starter's expected bill has five lines, with its paint and marking both counted in
        // the single INK_SAC line of 2.
        CustomDesign starter = CustomDesign.starter(); // medium, high explosive at power 4, impact fuse, striped
        assertEquals(List.of(new Line(ModItems.LEAD_CASING.get(), 2), new Line(ModItems.MISSILE_FIN.get(), 1),
                new Line(Items.TNT, 4), new Line(Items.REDSTONE, 1), new Line(Items.INK_SAC, 2)),
                AssemblyCost.of(starter), "paint and marking share one ink line");
        // Each with-call changes one part of the starter, so the expected bill below is for a
        // small remote-fused nuclear design at power 5 with a cluster secondary and no marking.
        CustomDesign grenade = starter.withCasing(CustomDesign.Casing.SMALL).withPower(5)
                .withPrimary(CustomDesign.Payload.NUCLEAR).withSecondary(CustomDesign.Payload.CLUSTER)
                .withFuse(CustomDesign.Fuse.REMOTE).withMarking(CustomDesign.Marking.NONE);
        // The message's n/2+1 is 5/2+1 in integer division, which is 3 for power 5; the single
        // INK_SAC line is there because the marking is NONE.
        assertEquals(List.of(new Line(Items.IRON_INGOT, 3), new Line(ModItems.ENRICHED_URANIUM.get(), 4),
                new Line(Items.TNT, 3), new Line(Items.IRON_NUGGET, 6), new Line(ModItems.GUIDANCE_CHIP.get(), 1),
                new Line(Items.INK_SAC, 1)), AssemblyCost.of(grenade), "the secondary draws n/2+1");
        // toWarhead must keep enough of the design for AssemblyCost.of to give the same bill for
        // the warhead as for the design.
        assertEquals(AssemblyCost.of(starter), AssemblyCost.of(starter.toWarhead()), "a design's warhead costs its parts");
    }

    @Test
    void theShortfallIsCheckedAndTheBillTakenAcrossSlots() {
        ServerPlayer player = TestGame.player();
        List<Line> bill = List.of(new Line(Items.TNT, 5), new Line(Items.REDSTONE, 2));
        player.getInventory().setItem(3, new ItemStack(Items.TNT, 2));
        player.getInventory().setItem(7, new ItemStack(Items.TNT, 4));
        // Slots 3 and 7 hold 2 + 4 = 6 TNT, which covers the 5 billed, so only the redstone line
        // is reported.
        assertEquals(List.of(new Line(Items.REDSTONE, 2)), AssemblyCost.missing(player, bill));
        player.getInventory().setItem(8, new ItemStack(Items.REDSTONE, 1));
        // With 1 redstone in slot 8, the shortfall is 2 - 1 = 1.
        assertEquals(List.of(new Line(Items.REDSTONE, 1)), AssemblyCost.missing(player, bill), "only the difference");
        player.getInventory().setItem(9, new ItemStack(Items.REDSTONE, 3));
        // Slots 8 and 9 now hold 1 + 3 = 4 redstone, enough for the bill.
        assertTrue(AssemblyCost.missing(player, bill).isEmpty());

        AssemblyCost.take(player, bill);
        // Taking 5 TNT empties slot 3 of its 2, then takes 3 of the 4 in slot 7, leaving 1.
        assertEquals(1, AssemblyCost.count(player.getInventory(), Items.TNT), "one TNT left");
        assertTrue(player.getInventory().getItem(3).isEmpty(), "the first slot drained first");
        assertEquals(1, player.getInventory().getItem(7).getCount());
        // Four redstone less the 2 billed leaves 2, whichever of slots 8 and 9 gave them.
        assertEquals(2, AssemblyCost.count(player.getInventory(), Items.REDSTONE));

        // With instabuild set, a 64-diamond-block bill the player cannot meet counts as nothing
        // missing, and take leaves the inventory as it was.
        player.getAbilities().instabuild = true;
        assertTrue(AssemblyCost.missing(player, List.of(new Line(Items.DIAMOND_BLOCK, 64))).isEmpty(), "creative is exempt");
        AssemblyCost.take(player, bill);
        assertEquals(1, AssemblyCost.count(player.getInventory(), Items.TNT), "and keeps its items");
    }
}
