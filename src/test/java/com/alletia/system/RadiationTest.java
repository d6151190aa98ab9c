/*
 * Tests radiation dose on a live test game. Fallout zones from RadiationData and radioactive items
 * carried by a player both feed an entity's dose. RadiationEvents adds that dose up each second,
 * reduces it for armour and for blocks overhead, lets it recover outside any field, and caps it.
 * The dose then sets the level of a sickness effect. Each test uses its own stretch of the region,
 * ticks its zone out to the end of its lifetime, and uses finally to put the player back, discard
 * zombies and remove placed blocks.
 */
package com.alletia.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestGame;
import com.alletia.item.ArmorPiece;
import com.alletia.registry.ModEffects;
import com.alletia.registry.ModItems;

import java.util.List;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Dose, sickness, the Geiger counter and radioactive items: region x 4000-4199. */
class RadiationTest {

    /**
     * Tolerance for float checks; figures such as 0.6 x 8 x 0.25 are float products and are not
     * exact.
     */
    private static final double EPS = 1.0E-4;

    @Test
    void aPlayerInAFalloutZoneGetsSickWhileTheHeldCounterReadsAndWears() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        try {
            // Survival mode, so the sickness can actually lower the player's health; creative
            // players take no such damage.
            TestGame.switchGameMode(GameType.SURVIVAL);
            player.teleportTo(4100.5, 64, 100.5);
            player.getInventory().setItem(player.getInventory().getSelectedSlot(),
                new ItemStack(ModItems.GEIGER_COUNTER.get()));
            // The inventory holds this same stack, so its damage value read later shows the wear
            // the counter took while it was held.
            ItemStack counter = player.getInventory().getSelectedItem();
            // A hot zone on the player that decays within 240 ticks.
            RadiationData.get(level).addZone(new Vec3(4100.5, 64.5, 100.5), 10, 12.0F, level.getGameTime(), 240);
            // The log size now marks where this test's output begins, so printedSince returns only
            // lines from the ticks below.
            int from = game.log().size();

            // 200 of the zone's 240 ticks: enough to build a dose past the sickness level while
            // the zone is still live.
            game.tick(200);

            float rads = RadiationEvents.rads(player);
            // A range rather than an exact figure, so the check does not depend on how the zone's
            // strength changes over its lifetime.
            assertTrue(rads > 40 && rads < 80, "dose " + rads);
            MobEffectInstance sickness = player.getEffect(ModEffects.sickness());
            assertNotNull(sickness, "no radiation sickness at " + rads + " rad");
            // One sickness level per 45 rad above 12, capped at 3: 60 rad gives (60 - 12) / 45 =
            // 1.07, truncated to 1, and 50 rad gives 0.
            assertEquals(Math.min(3, (int) ((rads - 12) / 45)), sickness.getAmplifier());
            // The sickness hurts with the alletia:radiation damage type (data pack damage type).
            assertTrue(player.getHealth() < 20.0F, "radiation sickness did no damage");
            // The counter in the main hand shows the meter on the action bar and wore by one point.
            List<String> printed = TestGame.printedSince(from);
            // While the player stands in a zone, the meter line carries a rate part after the
            // dose.
            assertTrue(printed.stream().anyMatch(l -> l.startsWith("[action bar] \u2622 |") && l.contains(" rad  (+")),
                printed.toString());
            assertTrue(printed.stream().noneMatch(l -> l.startsWith("Error")), printed.toString());
            // One point of wear after 200 ticks in the main hand.
            assertEquals(1, counter.getDamageValue());
            game.tick(40); // the zone has decayed
        } finally {
            // Runs even when an assertion fails, so the next test does not inherit this position
            // or game mode.
            TestGame.putThePlayerBack();
        }
    }

    @Test
    void carriedRadioactiveItemsAddTheirRatePerStackAndTheOffhandCountsOnce() {
        StandInGame game = TestGame.game();
        ServerPlayer player = game.player();
        try {
            TestGame.switchGameMode(GameType.SURVIVAL);
            // Away from the spots where the other tests lay zones, so only the carried items add
            // to the dose.
            player.teleportTo(4150.5, 64, 300.5);
            player.getInventory().setItem(3, new ItemStack(ModItems.RAW_URANIUM.get(), 8));
            player.getInventory().setItem(4, new ItemStack(ModItems.URANIUM_INGOT.get(), 4));
            // Slots 20 and 21 lie in the main inventory, not the hotbar, so stacks count wherever
            // they are kept.
            player.getInventory().setItem(20, new ItemStack(ModItems.ENRICHED_URANIUM.get(), 2));
            player.getInventory().setItem(21, new ItemStack(ModItems.LEAD_CASING.get(), 64));
            // Five enriched uranium, yet the expected sum counts 3.0 x 0.25 only once.
            player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.ENRICHED_URANIUM.get(), 5));
            // 0.6x8x0.25 + 1.0x4x0.25 + 3.0x2x0.25 + offhand 3.0x0.25
            float expected = 1.2F + 1.0F + 1.5F + 0.75F;
            // doseRate reads the items directly, before any tick has passed.
            assertEquals(expected, RadiationEvents.doseRate(player), EPS);
            game.tick(20);
            // One second (20 ticks) adds exactly the per-second rate, so the dose comes to 4.45.
            assertEquals(expected, RadiationEvents.rads(player), EPS);

            List<String> tooltip = TestGame.tooltipLines(new ItemStack(ModItems.RAW_URANIUM.get()));
            // The tooltip gives the per-item rate, 0.6, not the figure scaled by stack size or by
            // 0.25.
            assertEquals(List.of("Raw Uranium", "Radioactive: 0.6 rad/s"), tooltip);
        } finally {
            TestGame.putThePlayerBack();
        }
    }

    @Test
    void armourAndCoverShieldTheFieldDose() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        // Base of a three-block stone column directly above the roofed zombie at x 4050, z 203.
        BlockPos roofBase = new BlockPos(4050, 66, 203);
        try {
            Vec3 centre = new Vec3(4050.5, 64.5, 200.5);
            // Four zombies 3 blocks from the centre: bare, full hazmat, full juggernaut, bare under a roof.
            Zombie bare = TestGame.spawnZombie(4053.5, 64, 200.5);
            Zombie hazmat = TestGame.spawnZombie(4047.5, 64, 200.5);
            Zombie juggernaut = TestGame.spawnZombie(4050.5, 64, 197.5);
            Zombie roofed = TestGame.spawnZombie(4050.5, 64, 203.5);
            // Offset 2.1213203 on both axes is 3 / sqrt 2, so this zombie is also 3 blocks out and
            // faces the same field as the others.
            Zombie mixed = TestGame.spawnZombie(4052.6213203, 64, 202.6213203);
            TestGame.wearSuit(hazmat, ModItems.HAZMAT);
            TestGame.wearSuit(juggernaut, ModItems.JUGGERNAUT);
            mixed.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.MOPP.get(ArmorPiece.HELMET).get()));
            mixed.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.HAZMAT.get(ArmorPiece.BOOTS).get()));
            for (int dy = 0; dy < 3; dy++) {
                level.setBlockAndUpdate(roofBase.above(dy), Blocks.STONE.defaultBlockState());
            }
            // A 60-tick lifetime, matching the 20 + 40 ticks run below.
            RadiationData.get(level).addZone(centre, 10, 60.0F, level.getGameTime(), 60);

            assertEquals(0.0F, RadiationEvents.shielding(bare), EPS);
            assertEquals(0.92F, RadiationEvents.shielding(hazmat), EPS);
            assertEquals(1.0F, RadiationEvents.shielding(juggernaut), EPS);
            assertEquals(0.5F, RadiationEvents.shielding(roofed), EPS);
            assertEquals(0.45F, RadiationEvents.shielding(mixed), EPS); // MOPP helmet + hazmat boots

            game.tick(20);
            // The bare dose is the reference. Each other dose must equal it times (1 - shielding):
            // hazmat 1 - 0.92 = 0.08, the mixed set 1 - 0.45 = 0.55.
            float open = RadiationEvents.rads(bare);
            assertTrue(open > 12, "dose " + open);
            assertEquals(open * 0.08F, RadiationEvents.rads(hazmat), EPS);
            // Full shielding leaves the juggernaut with no dose at all.
            assertEquals(0.0F, RadiationEvents.rads(juggernaut), EPS);
            assertEquals(open * 0.5F, RadiationEvents.rads(roofed), EPS);
            assertEquals(open * 0.55F, RadiationEvents.rads(mixed), EPS);
            assertNotNull(bare.getEffect(ModEffects.sickness()));
            // The hazmat zombie's reduced dose stays below the level that brings sickness; the
            // bare zombie's does not.
            assertNull(hazmat.getEffect(ModEffects.sickness()));
            game.tick(40); // the zone has decayed
        } finally {
            // Zombies and the roof are removed even if an assertion fails.
            TestGame.discardSpawnedZombies();
            for (int dy = 0; dy < 3; dy++) {
                level.setBlockAndUpdate(roofBase.above(dy), Blocks.AIR.defaultBlockState());
            }
        }
    }

    @Test
    void doseRecoversOutsideAFieldIsCappedAndSetsTheSicknessLevel() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        BlockPos cauldron = new BlockPos(4052, 64, 400);
        try {
            // Zombies 40 blocks apart, so only the cleaned one is near the cauldron. No zone is
            // laid here, so every dose can only recover.
            Zombie plain = TestGame.spawnZombie(4010.5, 64, 400.5);
            Zombie cleaned = TestGame.spawnZombie(4050.5, 64, 400.5);
            Zombie heavy = TestGame.spawnZombie(4090.5, 64, 400.5);
            Zombie safe = TestGame.spawnZombie(4130.5, 64, 400.5);
            level.setBlockAndUpdate(cauldron, Blocks.WATER_CAULDRON.defaultBlockState());
            // Doses are written directly through the RadsHolder accessor rather than through
            // dose().
            setRads(plain, 10);
            setRads(cleaned, 10);
            setRads(heavy, 200);
            // Just over 12: one second's recovery of 0.05 takes it to 11.99, below the sickness
            // level.
            setRads(safe, 12.04F);

            game.tick(20);
            // Recovery is 0.05 rad per second: 10 - 0.05 = 9.95 after 20 ticks.
            assertEquals(9.95F, RadiationEvents.rads(plain), EPS);
            assertEquals(9.7F, RadiationEvents.rads(cleaned), EPS); // x6 near a water cauldron
            // 200 rad gives (200 - 12) / 45 = 4 by truncation, held to the cap of 3.
            assertEquals(3, heavy.getEffect(ModEffects.sickness()).getAmplifier());
            assertNull(safe.getEffect(ModEffects.sickness()));
            assertNull(plain.getEffect(ModEffects.sickness()));

            // dose() adds to the current value but stops at CEILING.
            RadiationEvents.dose(plain, 1000);
            assertEquals(RadiationEvents.CEILING, RadiationEvents.rads(plain), EPS);
            // A negative dose is expected to leave the value unchanged: 11.99 stays 11.99, not
            // 6.99.
            RadiationEvents.dose(safe, -5);
            assertEquals(11.99F, RadiationEvents.rads(safe), EPS);
        } finally {
            TestGame.discardSpawnedZombies();
            level.setBlockAndUpdate(cauldron, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void sicknessHitsFasterAndHarderWithItsLevel() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        try {
            Zombie mild = TestGame.spawnZombie(4010.5, 64, 600.5);
            Zombie severe = TestGame.spawnZombie(4030.5, 64, 600.5);
            // Both effects outlast the 40 ticks, so damage runs through the whole window; zombies
            // start at 20 health.
            mild.addEffect(new MobEffectInstance(ModEffects.sickness(), 120, 0, true, true, true));
            severe.addEffect(new MobEffectInstance(ModEffects.sickness(), 120, 2, true, true, true));
            game.tick(40);
            // 40 ticks: one hit of 1.0 at level 0, four of 2.0 at level 2, which also weakens.
            assertEquals(19.0F, mild.getHealth(), EPS);
            // Four hits of 2.0 take 8: 20 - 8 = 12.
            assertEquals(12.0F, severe.getHealth(), EPS);
            assertFalse(mild.hasEffect(MobEffects.WEAKNESS));
            assertTrue(severe.hasEffect(MobEffects.WEAKNESS));
        } finally {
            TestGame.discardSpawnedZombies();
        }
    }

    // ---- helpers ----

    private static void setRads(LivingEntity entity, float rads) {
        ((RadsHolder) entity).alletia$setRads(rads);
    }
}
