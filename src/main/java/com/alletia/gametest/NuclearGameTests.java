/*
 * Runs the radiation, armour, warhead, launch pad, missile, blast and world-generation code inside
 * a live server as GameTest methods grouped into named batches. The before-hooks for the blast,
 * missile and nogrief batches shrink config values through shrinkWarhead and setInt, set the
 * mob-griefing rule, and empty the level's RadiationData and NuclearBlast state. The rads hook
 * only empties the radiation store. The matching after-hooks call cleanUp to forget leftover waves
 * and zones and to put the config defaults back, so later batches meet a clean level. Tests place
 * blocks and spawn entities at template-relative coordinates and convert them with the helper's
 * absolutePos and absoluteVec. Tests that need a player, a pad or a block click build them through
 * mockPlayer, placePad and useOn.
 */
package com.alletia.gametest;

import com.alletia.Compat;
import com.alletia.NuclearConfig;
import com.alletia.AlleTiaMod;
import com.alletia.block.LaunchPadBlock;
import com.alletia.block.NukeBlock;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.block.entity.NukeBlockEntity;
import com.alletia.config.ConfigSpec;
import com.alletia.entity.MissileEntity;
import com.alletia.item.ArmorPiece;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModDataComponents;
import com.alletia.registry.ModEffects;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModItems;
import com.alletia.system.NuclearBlast;
import com.alletia.system.RadiationData;
import com.alletia.system.RadiationEvents;
import com.alletia.system.RadsHolder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Live-world checks of the nuclear loop: the blast, the fallout, the sickness, the suit and the
 * pad, run inside the real server.
 *
 * <p>Every blast test shrinks the warhead, whatever the config says it should be.
 */
public class NuclearGameTests {

    private static final String BUNKER = "bunker";
    private static final String RANGE = "range";

    // The middle of the bunker, one block above its floor.
    private static final BlockPos MIDDLE = new BlockPos(12, 2, 12);
    /**
     * Where the range tests launch from.
     */
    private static final BlockPos PAD_SPOT = new BlockPos(20, 1, 20);

    // ----- batches shared between tests ----------------------------------------------------

    @BeforeBatch(batch = "blast")
    public static void beforeBlast(ServerLevel level) {
        // Radius 6 is the value the blast tests pass to detonate. The ceiling of 8 is what
        // theConfiguredCeilingCapsEveryWarhead expects a request of 999 to be cut down to.
        shrinkWarhead(6, 8);
        // Griefing is forced on so that crater carving is allowed. The nogrief batch sets it to
        // false to check the opposite case.
        level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(true, level.getServer());
        // Nothing earlier may leave a zone a test stands in.
        RadiationData.get(level).clear();
        // Drops waves still running from earlier tests, so an isActive check cannot pass on a wave
        // another test started.
        NuclearBlast.forget(level);
    }

    /**
     * Runs once after all blast tests finish and hands the config and the level state back through
     * cleanUp.
     */
    @AfterBatch(batch = "blast")
    public static void afterBlast(ServerLevel level) {
        cleanUp(level);
    }

    /**
     * Missile tests launch real missiles and let one land, so they get the same clean slate as the
     * blast batch before they start.
     */
    @BeforeBatch(batch = "missile")
    public static void beforeMissile(ServerLevel level) {
        // A four block warhead, smaller than the blast batch's.
        shrinkWarhead(4, 6);
        level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(true, level.getServer());
        RadiationData.get(level).clear();
        NuclearBlast.forget(level);
    }

    /**
     * After the missile batch, cleanUp forgets any wave a landed missile started and resets the
     * five shrunk values.
     */
    @AfterBatch(batch = "missile")
    public static void afterMissile(ServerLevel level) {
        cleanUp(level);
    }

    @BeforeBatch(batch = "nogrief")
    public static void beforeNoGrief(ServerLevel level) {
        // Same warhead and ceiling as the blast batch. Only the griefing rule differs, so
        // terrainDamageCanBeTurnedOff isolates that one setting.
        shrinkWarhead(6, 8);
        level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(false, level.getServer());
        RadiationData.get(level).clear();
        NuclearBlast.forget(level);
    }

    @AfterBatch(batch = "nogrief")
    public static void afterNoGrief(ServerLevel level) {
        // Griefing is set back to true before the general cleanup, because cleanUp itself does not
        // touch game rules.
        level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING).set(true, level.getServer());
        cleanUp(level);
    }

    /**
     * The rads batch adds zones by hand and never detonates, so only the radiation store is
     * emptied. No config is shrunk, and this batch has no after-hook.
     */
    @BeforeBatch(batch = "rads")
    public static void beforeRads(ServerLevel level) {
        RadiationData.get(level).clear();
    }

    /** Takes the missiles within 8 blocks of a pad out of the world, so none lands after the test. */
    static void discardMissiles(GameTestHelper helper, BlockPos pad) {
        // Distance is measured from the centre of the pad's block in world space, and 64.0 is the
        // squared radius compared with distanceToSqr. Callers therefore pass the pad's
        // template-relative position.
        helper.getLevel().getEntities(ModEntities.MISSILE.get(),
                entity -> entity.distanceToSqr(Vec3.atCenterOf(helper.absolutePos(pad))) < 64.0D)
            .forEach(entity -> entity.discard());
    }

    /**
     * Writes five config values through setInt. The blast and fuse tests depend on these numbers
     * rather than on the config file, and cleanUp restores exactly these five.
     */
    static void shrinkWarhead(int warhead, int ceiling) {
        setInt(NuclearConfig.WARHEAD_RADIUS, warhead);
        setInt(NuclearConfig.MAX_BLAST_RADIUS, ceiling);
        setInt(NuclearConfig.MAX_CATACLYSM_RADIUS, ceiling);
        // Keep the fallout close to the test that made it.
        setInt(NuclearConfig.FALLOUT_RADIUS, 16);

        // A short countdown, so the detonation tests finish inside their timeout.
        setInt(NuclearConfig.COUNTDOWN_TICKS, 40);
    }

    /**
     * Forgets waves and zones before restoring config, so nothing left from the batch keeps
     * carving or dosing once the defaults return. Any value added to shrinkWarhead needs a
     * matching restore call here, or it carries into later batches.
     */
    static void cleanUp(ServerLevel level) {
        NuclearBlast.forget(level);
        RadiationData.get(level).clear();
        restore(NuclearConfig.WARHEAD_RADIUS);
        restore(NuclearConfig.MAX_BLAST_RADIUS);
        restore(NuclearConfig.MAX_CATACLYSM_RADIUS);
        restore(NuclearConfig.FALLOUT_RADIUS);
        restore(NuclearConfig.COUNTDOWN_TICKS);
    }

    /**
     * Does nothing until the spec is loaded, and logs instead of throwing when set fails. Either
     * way the test then runs against whatever value was already there and may fail on its own
     * assertions.
     */
    static void setInt(ConfigSpec.IntValue value, int target) {
        // An unloaded spec is left alone.
        if (!NuclearConfig.SPEC.isLoaded()) {
            return;
        }
        try {
            value.set(target);
        } catch (RuntimeException e) {
            // Carry on with the value as it is and say so.
            AlleTiaMod.LOGGER.warn("GameTest could not shrink a config value: {}", e.toString());
        }
    }

    /**
     * Resets the entry to its declared default through setInt, so an unloaded spec or a failing
     * set is handled the same way.
     */
    static void restore(ConfigSpec.IntValue value) {
        setInt(value, value.getDefault());
    }

    /**
     * Boolean counterpart of setInt, with the same loaded check and the same catch-and-log
     * handling.
     */
    static void setFlag(ConfigSpec.BooleanValue value, boolean target) {
        if (!NuclearConfig.SPEC.isLoaded()) {
            return;
        }
        try {
            value.set(target);
        } catch (RuntimeException e) {
            AlleTiaMod.LOGGER.warn("GameTest could not flip a config flag: {}", e.toString());
        }
    }

    /**
     * Puts a boolean entry back to its declared default by the same route.
     */
    static void restore(ConfigSpec.BooleanValue value) {
        setFlag(value, value.getDefault());
    }

    // ----- the fallout ---------------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "rads")
    public static void zoneDoseFallsOffFromTheCentre(GameTestHelper helper) {
        // (12, 2, 12) is MIDDLE as a vector. It is converted to world space before RadiationData
        // sees it, since zones are given absolute positions.
        ServerLevel level = helper.getLevel();
        Vec3 centre = helper.absoluteVec(new Vec3(12, 2, 12));
        long now = level.getGameTime();

        RadiationData data = RadiationData.get(level);
        // A long lifetime, so fading plays no real part in these readings. The test pins strength
        // and distance, not the fade.
        data.addZone(centre, 8.0D, 6.0F, now, 36_000L);

        // Three readings at the same tick along +x: the centre, 7 blocks out (inside the radius of
        // 8) and 9 blocks out (past it). With strength 6 the centre must land in (5.9, 6.0], and
        // the 7-block reading must be positive but under 6 × 0.2 = 1.2. The 9-block reading must
        // be exactly zero.
        float middle = data.doseAt(centre, now);
        float edge = data.doseAt(centre.add(7.0D, 0.0D, 0.0D), now);
        float outside = data.doseAt(centre.add(9.0D, 0.0D, 0.0D), now);

        helper.assertTrue(middle > 5.9F && middle <= 6.0F, "Ground zero reads the zone's full strength");
        helper.assertTrue(edge > 0.0F && edge < middle * 0.2F, "The edge of a zone is a fraction of its centre");
        helper.assertTrue(outside == 0.0F, "A zone stops at its radius, it does not trail off forever");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "rads")
    public static void zonesStackWhereTheyOverlap(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 centre = helper.absoluteVec(new Vec3(12, 2, 12));
        long now = level.getGameTime();

        RadiationData data = RadiationData.get(level);
        // Both zones have strength 4 and radius 8, the second shifted 2 blocks along x. Alone, the
        // first reads about 4 at its centre. The pair must exceed 1.5 × 4 = 6, so the overlapping
        // doses are summed rather than the larger one taken.
        data.addZone(centre, 8.0D, 4.0F, now, 36_000L);
        float single = data.doseAt(centre, now);

        data.addZone(centre.add(2.0D, 0.0D, 0.0D), 8.0D, 4.0F, now, 36_000L);
        float both = data.doseAt(centre, now);

        helper.assertTrue(both > single * 1.5F, "Two overlapping craters are worse than one");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "rads")
    public static void zonesFadeWithTime(GameTestHelper helper) {
        // Pure arithmetic, no level needed.
        RadiationData.Zone zone = new RadiationData.Zone(0.0D, 0.0D, 0.0D, 10.0D, 6.0F, 0L, 1000L);

        // The readings treat this zone as born at tick 0 with a 1000-tick life. The remaining
        // fraction falls linearly, so 500 / 1000 gives 0.5 within 0.01. It reaches exactly 0 at
        // tick 1000 and stays clamped at 0 at 5000.
        helper.assertTrue(zone.remaining(0L) == 1.0F, "A fresh zone is at full strength");
        helper.assertTrue(Math.abs(zone.remaining(500L) - 0.5F) < 0.01F, "Halfway through, half of it is left");
        helper.assertTrue(zone.remaining(1000L) == 0.0F, "At the end of its life it is gone");
        helper.assertTrue(zone.remaining(5000L) == 0.0F, "And it does not come back");

        // doseAt takes raw coordinates and a tick. At the centre, the tick-900 dose must be below
        // the tick-100 dose, so the fade feeds into the dose itself.
        helper.assertTrue(zone.doseAt(0.0D, 0.0D, 0.0D, 900L) < zone.doseAt(0.0D, 0.0D, 0.0D, 100L),
            "An old crater doses less than a fresh one");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "rads")
    public static void expiredZonesArePruned(GameTestHelper helper) {
        // Use the level's own clock, so the fresh zone is fresh against the time the test runs at.
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        RadiationData data = RadiationData.get(level);
        // Zones are counted against before rather than zero, so the checks hold whatever the store
        // already had.
        int before = data.zones().size();
        // The first zone was born 5000 ticks ago with a life of 1200, so it ran out 3800 ticks
        // before now. The second is born now with 36000 ticks to run. Both use absolute
        // coordinates near ten million, 40 blocks apart, and are not offset by the helper.
        data.add(new RadiationData.Zone(1.0E7D, 64.0D, 1.0E7D, 10.0D, 6.0F, now - 5000L, 1200L));
        data.add(new RadiationData.Zone(1.0E7D, 64.0D, 1.0E7D + 40.0D, 10.0D, 6.0F, now, 36_000L));

        helper.assertTrue(data.zones().size() == before + 2, "Both zones went in");
        // prune must remove exactly the expired zone and keep the fresh one, so the count ends one
        // above where it began.
        data.prune(now);
        helper.assertTrue(data.zones().size() == before + 1, "Pruning drops the zone that has faded out");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "rads")
    public static void zoneSurvivesASaveLoadRoundTrip(GameTestHelper helper) {
        // Fractional and negative coordinates and a non-zero birth tick are chosen so that a save
        // which truncated values or lost a sign would fail the equality check made through
        // Zone.equals.
        RadiationData.Zone zone = new RadiationData.Zone(12.5D, 64.0D, -30.25D, 96.0D, 6.0F, 1234L, 36_000L);
        RadiationData.Zone copy = RadiationData.Zone.load(zone.save());
        helper.assertTrue(copy.equals(zone), "A zone written to NBT and read back is the same zone");
        helper.succeed();
    }

    // ----- the dose ------------------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "rads", timeoutTicks = 200)
    public static void bodiesTakeADoseInsideAZone(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 centre = helper.absoluteVec(new Vec3(12, 2, 12));
        // A zone of strength 6 and radius 8 centred on MIDDLE, the same block the pig spawns on,
        // so the pig stands at its hot centre.
        RadiationData.get(level).addZone(centre, 8.0D, 6.0F, level.getGameTime(), 36_000L);

        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, MIDDLE);
        // The rate is read at once, on the spawn tick. The banked total is polled by succeedWhen
        // every tick until it passes 1 or the 200-tick timeout fails the test.
        helper.assertTrue(RadiationEvents.doseRate(pig) > 1.0F, "Standing in a crater reads a dose rate");

        // Assert the dose is banked whenever it happens, rather than inside the same tick as the spawn.
        helper.succeedWhen(() -> helper.assertTrue(RadiationEvents.rads(pig) > 1.0F,
            "A body left in a crater banks the dose it is taking"));
    }

    @GameTest(template = BUNKER, batch = "rads", timeoutTicks = 200)
    public static void cleanAirLetsTheBodyRecover(GameTestHelper helper) {
        // No zone here.
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, MIDDLE);
        // The dose is given directly with no zone, so the counter starts at exactly 8.0. More than
        // 0.05 must drain within the timeout.
        RadiationEvents.dose(pig, 8.0F);
        helper.assertTrue(RadiationEvents.rads(pig) == 8.0F, "The dose went in");

        // Out of any zone the counter drains, so it is soon visibly down.
        helper.succeedWhen(() -> helper.assertTrue(RadiationEvents.rads(pig) < 7.95F,
            "Out of the zone, the body sheds what it took"));
    }

    @GameTest(template = BUNKER, batch = "rads")
    public static void deathClearsTheCounter(GameTestHelper helper) {
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, MIDDLE);
        // 200 rads stays under the 400 ceiling checked in doseStopsAtTheCeiling, and the pig wears
        // no armour to shield any of it.
        RadiationEvents.dose(pig, 200.0F);
        helper.assertTrue(RadiationEvents.rads(pig) > 100.0F,
            "The pig is carrying a lethal dose");

        // A generic kill for 1000 damage takes the pig far past its health in one hit. The counter
        // is read on the same tick, so the reset must happen during death handling itself.
        Compat.hurt(pig, pig.damageSources().genericKill(), 1000.0F);

        helper.assertTrue(RadiationEvents.rads(pig) == 0.0F, "Dying is the one thing that empties the counter");
        helper.succeed();
    }

    // ----- sickness ------------------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "rads", timeoutTicks = 200)
    public static void sicknessArrivesAboveTheSafeLine(GameTestHelper helper) {
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, MIDDLE);
        // 52 rads must give amplifier 0. The effect is polled, so it may be applied on any tick
        // within the timeout rather than by dose itself.
        RadiationEvents.dose(pig, 52.0F);

        helper.succeedWhen(() -> {
            MobEffectInstance sickness = pig.getEffect(ModEffects.sickness());
            helper.assertTrue(sickness != null, "A dose over the safe line makes you sick");
            // If the effect is missing, the assertion above throws first, so getAmplifier is never
            // called on null.
            helper.assertTrue(sickness.getAmplifier() == 0, "Just over the line is the mildest level");
        });
    }

    @GameTest(template = BUNKER, batch = "rads", timeoutTicks = 200)
    public static void sicknessLevelScalesWithTheDose(GameTestHelper helper) {
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, MIDDLE);
        // 350 rads, under the 400 ceiling, must reach amplifier 3. Together with the 52-rad test
        // this pins both ends of the sickness scale.
        RadiationEvents.dose(pig, 350.0F);

        helper.succeedWhen(() -> {
            MobEffectInstance sickness = pig.getEffect(ModEffects.sickness());
            helper.assertTrue(sickness != null, "A huge dose makes you sick");
            // Amplifier 3 is the fourth level.
            helper.assertTrue(sickness.getAmplifier() == 3, "And the sickness tops out at the fourth level");
        });
    }

    @GameTest(template = BUNKER, batch = "rads")
    public static void doseStopsAtTheCeiling(GameTestHelper helper) {
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, MIDDLE);
        // A dose far past the cap must leave exactly 400, the same figure theMeterFillsWithTheDose
        // treats as a full bar. The add is clamped, not left to grow into a huge float.
        RadiationEvents.dose(pig, 100_000.0F);

        helper.assertTrue(RadiationEvents.rads(pig) == 400.0F,
            "The counter stops at the ceiling instead of overflowing");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "rads")
    public static void dosingNothingChangesNothing(GameTestHelper helper) {
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, MIDDLE);
        // Both calls must be ignored, so a negative dose cannot subtract and cannot pull the
        // counter below zero.
        RadiationEvents.dose(pig, 0.0F);
        RadiationEvents.dose(pig, -50.0F);
        helper.assertTrue(RadiationEvents.rads(pig) == 0.0F, "A zero or negative dose is not a dose");
        helper.succeed();
    }

    // ----- the stored dose -----------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "rads")
    public static void radsRideOnTheEntityItself(GameTestHelper helper) {
        // The stored value is written through the RadsHolder cast, which only works if the pig's
        // class implements that interface. It is then read back through RadiationEvents.rads.
        Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, MIDDLE);
        ((RadsHolder) pig).alletia$setRads(42.0F);
        helper.assertTrue(RadiationEvents.rads(pig) == 42.0F, "The dose is stored on the body");

        // Put it through a save and load.
        CompoundTag tag = new CompoundTag();
        // The tag gets the entity's data without its type id, which is fine because it is loaded
        // straight back into a pig.
        pig.saveWithoutId(tag);

        // The copy is never added to the level. It exists only to load the tag, and it is
        // discarded at the end.
        Pig copy = Compat.create(EntityType.PIG, helper.getLevel());
        helper.assertTrue(copy != null, "A pig could be made to load into");
        copy.load(tag);
        helper.assertTrue(RadiationEvents.rads(copy) == 42.0F, "And it is written with the entity");

        copy.discard();
        helper.succeed();
    }

    // ----- the suit ------------------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "gear")
    public static void eachHazmatPieceBlocksItsShare(GameTestHelper helper) {
        // A husk stands in for a body that can wear all four armour slots. It starts bare, so the
        // first reading must be exactly zero.
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, MIDDLE);
        helper.assertTrue(RadiationEvents.shielding(husk) == 0.0F, "Bare skin blocks nothing");

        husk.setItemSlot(EquipmentSlot.HEAD,
            new ItemStack(ModItems.HAZMAT.get(ArmorPiece.HELMET).get()));
        // Shielding is the fraction of a dose that is blocked. It is read once after the helmet
        // alone and again after the full set.
        float one = RadiationEvents.shielding(husk);

        husk.setItemSlot(EquipmentSlot.CHEST,
            new ItemStack(ModItems.HAZMAT.get(ArmorPiece.CHESTPLATE).get()));
        husk.setItemSlot(EquipmentSlot.LEGS,
            new ItemStack(ModItems.HAZMAT.get(ArmorPiece.LEGGINGS).get()));
        husk.setItemSlot(EquipmentSlot.FEET,
            new ItemStack(ModItems.HAZMAT.get(ArmorPiece.BOOTS).get()));
        float all = RadiationEvents.shielding(husk);

        // One piece must fall in (0.2, 0.25) and all four in (0.9, 0.95). With one at 0.23, the
        // set must beat 3.5 × 0.23 = 0.805. Since the set stays under 0.95, four pieces cannot
        // simply add four quarters up to 1.0.
        helper.assertTrue(one > 0.2F && one < 0.25F, "One piece is worth about a quarter of the dose");
        helper.assertTrue(all > 0.9F && all < 0.95F, "The full set is worth nearly all of it");
        helper.assertTrue(all > one * 3.5F, "And four pieces beat one");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "gear")
    public static void ordinaryArmourIsNoHazmatSuit(GameTestHelper helper) {
        // The check is the item, not the slot.
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, MIDDLE);
        // Netherite in the same head and chest slots must give exactly zero, so shielding comes
        // only from the hazmat items.
        husk.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.NETHERITE_HELMET));
        husk.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.NETHERITE_CHESTPLATE));
        helper.assertTrue(RadiationEvents.shielding(husk) == 0.0F, "Netherite stops arrows, not radiation");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "gear")
    public static void theSuitKeepsMostOfTheDoseOut(GameTestHelper helper) {
        // Two husks stand 4 blocks apart on one row, so the suit is the only difference between
        // them. ARMOR_TYPES supplies each piece and slotOf supplies its slot.
        Husk bare = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(10, 2, 12));
        Husk suited = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(14, 2, 12));
        for (ArmorPiece type : ModItems.ARMOR_TYPES) {
            suited.setItemSlot(slotOf(type), new ItemStack(ModItems.HAZMAT.get(type).get()));
        }

        // dose() applies the shielding.
        RadiationEvents.dose(bare, 100.0F);
        RadiationEvents.dose(suited, 100.0F);

        // 100 rads stays under the cap, so the bare husk keeps all of it. The suited one must end
        // between 7 and 9: with full-set shielding near 0.92, 100 × (1 − 0.92) = 8.
        helper.assertTrue(RadiationEvents.rads(bare) == 100.0F, "An unprotected body takes the whole dose");
        float shielded = RadiationEvents.rads(suited);
        helper.assertTrue(shielded > 7.0F && shielded < 9.0F, "In the full suit the same dose is about eight rads, not a hundred");
        helper.succeed();
    }

    private static EquipmentSlot slotOf(ArmorPiece type) {
        // Maps a piece to the slot it declares, so the suit loop needs no switch of its own.
        return type.slot();
    }

    // ----- the inventory dose, the meter, the device ---------------------------------------

    @GameTest(template = BUNKER, batch = "gear")
    public static void carriedUraniumDosesTheCarrier(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper);

        // Each setItem below replaces slot 0, so every reading sees a single stack and compares
        // one stack with another.
        helper.assertTrue(RadiationEvents.carriedDose(player) == 0.0F, "Empty pockets are harmless");

        player.getInventory().setItem(0, new ItemStack(ModItems.ENRICHED_URANIUM.get()));
        float single = RadiationEvents.carriedDose(player);
        helper.assertTrue(single > 0.0F, "A slug of enriched fuel in a pocket is a dose");

        // Sixteen enriched slugs must read more than 8 times one slug, so the carried dose grows
        // with stack size, not just with presence.
        player.getInventory().setItem(0, new ItemStack(ModItems.ENRICHED_URANIUM.get(), 16));
        helper.assertTrue(RadiationEvents.carriedDose(player) > single * 8.0F,
            "Sixteen of them are far worse than one");

        player.getInventory().setItem(0, new ItemStack(ModItems.RAW_URANIUM.get()));
        // Raw ore must read below a single enriched slug, so the dose depends on the item as well
        // as the count.
        helper.assertTrue(RadiationEvents.carriedDose(player) < single,
            "Raw ore is colder than enriched fuel");

        // Casings are lead.
        player.getInventory().setItem(0, new ItemStack(ModItems.LEAD_CASING.get(), 64));
        // Sixty-four casings must read exactly zero, so an item with no dose gives nothing however
        // many are carried.
        helper.assertTrue(RadiationEvents.carriedDose(player) == 0.0F, "A crate of lead casings reads nothing");

        player.discard();
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "gear")
    public static void theOffhandCountsToo(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper);
        // The main inventory is empty here, so any positive reading can only come from the
        // off-hand stack.
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.ENRICHED_URANIUM.get()));
        helper.assertTrue(RadiationEvents.carriedDose(player) > 0.0F,
            "Holding it in your off hand is still holding it");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "gear")
    public static void theMeterFillsWithTheDose(GameTestHelper helper) {
        // The meter is a 20-character string in which '|' marks filled cells and '.' marks empty
        // ones. 0 rads gives no '|', 400 gives no '.', and 200 of 400 fills 10 of 20.
        String clean = RadiationEvents.meter(0.0F);
        String half = RadiationEvents.meter(200.0F);
        String full = RadiationEvents.meter(400.0F);

        helper.assertTrue(clean.length() == 20
                && half.length() == 20
                && full.length() == 20,
            "The bar is always twenty characters wide");
        helper.assertTrue(clean.indexOf('|') < 0, "A clean reading has no bars");
        helper.assertTrue(full.indexOf('.') < 0, "A lethal reading has no gaps");
        helper.assertTrue(half.chars().filter(c -> c == '|').count() == 10L,
            "Half a dose is half a bar");
        // 1600 rads, four times the full-bar figure, must return the very same string as 400, so
        // the fill is clamped at 20 cells.
        helper.assertTrue(RadiationEvents.meter(1600.0F).equals(full),
            "Past the ceiling the bar stays full instead of growing");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "gear")
    public static void theColourClimbsWithTheDose(GameTestHelper helper) {
        // Compares against the formatting strings the messages call green and dark red. At 13 rads
        // any string other than the green one passes, so the colours in between are not pinned.
        helper.assertTrue(RadiationEvents.colour(0.0F).equals("\u00a7a"), "Nothing on the counter reads green");
        helper.assertTrue(!RadiationEvents.colour(13.0F).equals("\u00a7a"),
            "Over the safe line it stops being green");
        helper.assertTrue(RadiationEvents.colour(300.0F).equals("\u00a74"),
            "A lethal dose reads dark red");
        helper.succeed();
    }

    /**
     * Holding the counter in a crater wears the tube out, given enough ticks of reading.
     */
    @GameTest(template = BUNKER, batch = "gear", timeoutTicks = 200)
    public static void theCounterWearsOutOnHotGround(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 centre = helper.absoluteVec(new Vec3(12, 2, 12));
        // Same zone as the dose test, centred within a block of where mockPlayer places the
        // player, so every inventoryTick sees the player near the hot centre.
        RadiationData.get(level).addZone(centre, 8.0D, 6.0F, level.getGameTime(), 36_000L);

        ServerPlayer player = mockPlayer(helper);
        ItemStack counter = new ItemStack(ModItems.GEIGER_COUNTER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, counter);

        // The stack in the hand is the same object passed to inventoryTick, so its damage can be
        // read without fetching the hand again.
        helper.assertTrue(counter.getDamageValue() == 0, "A new counter is undamaged");
        // inventoryTick is what Minecraft calls for a held item, so this is the real path.
        for (int tick = 0; tick <= 400; tick++) {
            // Ticks 0 to 400 inclusive make 401 calls. Setting tickCount on each pass means
            // anything in inventoryTick keyed to the player's tick count sees it advance, instead
            // of staying at the 100 that mockPlayer sets.
            player.tickCount = tick;
            ModItems.GEIGER_COUNTER.get().inventoryTick(counter, level, player, 0, true);
        }
        helper.assertTrue(counter.getDamageValue() > 0, "Reading a crater wears the tube out");

        player.discard();
        helper.succeed();
    }

    // ----- the warhead ---------------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "pad")
    public static void theWarheadArmsByHandAndLightsUp(GameTestHelper helper) {
        BlockPos pos = new BlockPos(12, 1, 12);
        // The warhead sits in the floor at y 1. Its block entity is fetched right away so armed
        // and fuse can be read.
        helper.setBlock(pos, ModBlocks.NUKE_BLOCK.get().defaultBlockState());
        NukeBlockEntity nuke = (NukeBlockEntity) GameTestCompat.blockEntity(helper, pos);

        helper.assertFalse(nuke.armed(), "A warhead out of its crate is not armed");
        // A fresh warhead must emit no light. After arming, the emission read from the block state
        // must be exactly 10, so the light follows the ARMED property.
        helper.assertTrue(helper.getBlockState(pos).getLightEmission() == 0, "And it is dark");

        // The static arm gets the world position, the current state and no player. In one call it
        // must change the block state and start the block entity's fuse.
        NukeBlock.arm(helper.getLevel(), helper.absolutePos(pos), helper.getBlockState(pos), null);

        helper.assertTrue(helper.getBlockState(pos).getValue(NukeBlock.ARMED), "Arming flips the casing");
        helper.assertTrue(helper.getBlockState(pos).getLightEmission() == 10, "An armed warhead glows");
        helper.assertTrue(nuke.armed() && nuke.fuse() > 0, "And the countdown is running");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "pad")
    public static void redstoneArmsTheWarhead(GameTestHelper helper) {
        BlockPos pos = new BlockPos(12, 1, 12);
        helper.setBlock(pos, ModBlocks.NUKE_BLOCK.get().defaultBlockState());
        NukeBlockEntity nuke = (NukeBlockEntity) GameTestCompat.blockEntity(helper, pos);

        // A redstone block on the north side powers the warhead. armed is read at once, so arming
        // happens on the neighbour update from setBlock, not on a later tick.
        helper.setBlock(pos.north(), Blocks.REDSTONE_BLOCK);
        helper.assertTrue(nuke.armed(), "A redstone signal arms a warhead");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "pad")
    public static void armingTwiceDoesNotResetTheFuse(GameTestHelper helper) {
        BlockPos pos = new BlockPos(12, 1, 12);
        helper.setBlock(pos, ModBlocks.NUKE_BLOCK.get().defaultBlockState());
        NukeBlockEntity nuke = (NukeBlockEntity) GameTestCompat.blockEntity(helper, pos);

        nuke.arm(null);
        // The fuse is recorded right after the first arm, then serverTick runs twice by hand. Each
        // call must take off exactly one, giving fuse − 2.
        int fuse = nuke.fuse();
        // Tick it down a little.
        NukeBlockEntity.serverTick(helper.getLevel(), helper.absolutePos(pos), helper.getBlockState(pos), nuke);
        NukeBlockEntity.serverTick(helper.getLevel(), helper.absolutePos(pos), helper.getBlockState(pos), nuke);
        helper.assertTrue(nuke.fuse() == fuse - 2, "The fuse only ever counts down");

        // A second arm on an armed warhead must leave the fuse where the two ticks left it, not
        // reset it to the full count.
        nuke.arm(null);
        helper.assertTrue(nuke.fuse() == fuse - 2, "Arming an armed warhead does not buy you more time");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "pad")
    public static void anUnarmedWarheadJustSitsThere(GameTestHelper helper) {
        BlockPos pos = new BlockPos(12, 1, 12);
        helper.setBlock(pos, ModBlocks.NUKE_BLOCK.get().defaultBlockState());
        NukeBlockEntity nuke = (NukeBlockEntity) GameTestCompat.blockEntity(helper, pos);

        // Forty hand-driven ticks must neither arm the warhead nor remove its block.
        for (int i = 0; i < 40; i++) {
            NukeBlockEntity.serverTick(helper.getLevel(), helper.absolutePos(pos), helper.getBlockState(pos), nuke);
        }
        helper.assertFalse(nuke.armed(), "Ticking an unarmed warhead does nothing at all");
        helper.assertTrue(helper.getBlockState(pos).is(ModBlocks.NUKE_BLOCK.get()), "It is still standing there");
        helper.succeed();
    }

    // ----- the launch pad ------------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "pad")
    public static void aMissileSeatsOnAPad(GameTestHelper helper) {
        LaunchPadBlockEntity pad = placePad(helper, new BlockPos(12, 1, 12));
        helper.assertFalse(pad.loaded(), "A fresh pad is empty");

        // loadMissile reports whether a missile went in and accepts a null argument here. The
        // LOADED block-state property must flip along with it.
        helper.assertTrue(pad.loadMissile(null), "The missile goes into the clamp");
        helper.assertTrue(pad.loaded(), "And the pad knows it is holding one");
        helper.assertTrue(helper.getBlockState(new BlockPos(12, 1, 12)).getValue(LaunchPadBlock.LOADED),
            "The block state swaps to the loaded model");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "pad")
    public static void aPadRefusesASecondMissile(GameTestHelper helper) {
        LaunchPadBlockEntity pad = placePad(helper, new BlockPos(12, 1, 12));
        helper.assertTrue(pad.loadMissile(null), "The first missile fits");
        // The second call must return false, so a pad holds at most one missile.
        helper.assertFalse(pad.loadMissile(null), "The second one does not");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "pad")
    public static void aBrokenPadHandsTheMissileBack(GameTestHelper helper) {
        BlockPos pos = new BlockPos(12, 1, 12);
        LaunchPadBlockEntity pad = placePad(helper, pos);
        pad.loadMissile(null);

        // Replacing the pad with air removes its block entity. After two ticks a missile item must
        // lie within 3 blocks of the pad's spot.
        helper.setBlock(pos, Blocks.AIR);

        helper.runAfterDelay(2, () -> {
            helper.assertItemEntityPresent(ModItems.WORLD_BREAKER_MISSILE.get(), pos, 3.0D);
            helper.succeed();
        });
    }

    // ----- the pad's guards ----------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "pad")
    public static void anEmptyPadHasNothingToFire(GameTestHelper helper) {
        LaunchPadBlockEntity pad = placePad(helper, new BlockPos(12, 1, 12));
        // The target at (18, 1, 18) is 6 blocks out on both axes, well within range, so the only
        // thing missing is a missile.
        pad.setTarget(helper.absolutePos(new BlockPos(18, 1, 18)));

        helper.assertFalse(pad.canLaunch(), "Aimed but empty is not ready");
        helper.assertFalse(pad.launch(), "And it will not fire");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "pad")
    public static void aPadWithoutATargetHoldsItsFire(GameTestHelper helper) {
        LaunchPadBlockEntity pad = placePad(helper, new BlockPos(12, 1, 12));
        pad.loadMissile(null);

        // target() is null before any setTarget call, and a refused launch must leave the missile
        // on the clamp.
        helper.assertTrue(pad.target() == null, "Nothing is aimed yet");
        helper.assertFalse(pad.canLaunch(), "A loaded pad with no target is not ready");
        helper.assertFalse(pad.launch(), "And firing it does nothing");
        helper.assertTrue(pad.loaded(), "The missile is still on the clamp");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "pad")
    public static void aPadRefusesATargetPastItsRange(GameTestHelper helper) {
        BlockPos pos = new BlockPos(12, 1, 12);
        LaunchPadBlockEntity pad = placePad(helper, pos);
        BlockPos here = helper.absolutePos(pos);

        // The range is read from config at run time, and the offsets are built around it: range −
        // 4 along x must pass and range + 200 must fail.
        int range = NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE);
        helper.assertTrue(LaunchPadBlockEntity.inRange(here, here.offset(range - 4, 0, 0)),
            "Just inside the range is in range");
        helper.assertFalse(LaunchPadBlockEntity.inRange(here, here.offset(range + 200, 0, 0)),
            "Past it is not");

        // Height must not matter: a pad fires at targets on the ceiling of the world.
        helper.assertTrue(LaunchPadBlockEntity.inRange(here, here.offset(0, 4000, 0)),
            "Height is not part of the range: a pad can hit the ceiling of the world");

        // Setting a target goes through the same gate, even on a loaded pad.
        pad.loadMissile(null);
        pad.setTarget(here.offset(range + 200, 0, 0));
        // Because the pad holds a missile, canLaunch being false here shows the target was
        // rejected rather than the pad being empty.
        helper.assertFalse(pad.canLaunch(), "An out of range target is not a target");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "pad")
    public static void aPadRemembersItsTargetAcrossASave(GameTestHelper helper) {
        BlockPos pos = new BlockPos(12, 1, 12);
        LaunchPadBlockEntity pad = placePad(helper, pos);
        BlockPos target = helper.absolutePos(new BlockPos(18, 1, 18));

        pad.loadMissile(null);
        pad.setTarget(target);

        // The pad is written to a tag and read into a new block entity built at the same absolute
        // position and state. That copy is never placed in the level.
        CompoundTag tag = GameTestCompat.save(pad, helper.getLevel());
        LaunchPadBlockEntity copy = new LaunchPadBlockEntity(helper.absolutePos(pos), helper.getBlockState(pos));
        GameTestCompat.load(copy, tag, helper.getLevel());

        helper.assertTrue(copy.loaded(), "A saved pad is still loaded when it comes back");
        // The target is an absolute position, so the saved coordinates are compared as world
        // coordinates.
        helper.assertTrue(target.equals(copy.target()), "And it is still aimed at the same place");
        helper.succeed();
    }

    // ----- the missile item and the detonator ----------------------------------------------

    @GameTest(template = BUNKER, batch = "pad")
    public static void theMissileOnlyGoesOnAPad(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper);
        ItemStack missile = new ItemStack(ModItems.WORLD_BREAKER_MISSILE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, missile);

        // On the ground it is just a thing you are holding.
        BlockPos stone = new BlockPos(10, 1, 10);
        // useOn builds a click on the top face of a floor block. Using the missile there must
        // leave the stack count at 1.
        ModItems.WORLD_BREAKER_MISSILE.get().useOn(useOn(helper, player, stone));
        helper.assertTrue(player.getMainHandItem().getCount() == 1, "Clicking the ground wastes nothing");

        // On a pad it goes in the clamp and leaves your hand.
        BlockPos padPos = new BlockPos(12, 1, 12);
        // The same stack is then clicked on a fresh pad: the pad must load and the main hand must
        // end up empty.
        LaunchPadBlockEntity pad = placePad(helper, padPos);
        ModItems.WORLD_BREAKER_MISSILE.get().useOn(useOn(helper, player, padPos));
        helper.assertTrue(pad.loaded(), "Clicking a pad seats the missile");
        helper.assertTrue(player.getMainHandItem().isEmpty(), "And the missile leaves your hand");

        player.discard();
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "pad")
    public static void theDetonatorRemembersAPadAndATarget(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper);
        ItemStack detonator = new ItemStack(ModItems.REMOTE_DETONATOR.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, detonator);
        // Crouched clicks are what bind the detonator. The first click, on the pad, stores
        // LINKED_PAD and the second, on the floor, stores STRIKE_TARGET, both as absolute
        // positions in the stack's data components.
        player.setShiftKeyDown(true);

        BlockPos padPos = new BlockPos(12, 1, 12);
        placePad(helper, padPos);
        ModItems.REMOTE_DETONATOR.get().useOn(useOn(helper, player, padPos));
        helper.assertTrue(helper.absolutePos(padPos).equals(ModDataComponents.LINKED_PAD.get(detonator)),
            "A crouched click on a pad links it");

        BlockPos ground = new BlockPos(18, 1, 18);
        ModItems.REMOTE_DETONATOR.get().useOn(useOn(helper, player, ground));
        helper.assertTrue(helper.absolutePos(ground).equals(ModDataComponents.STRIKE_TARGET.get(detonator)),
            "A crouched click on anything else aims at it");
        // Linking and aiming live in separate components, so the second click must not overwrite
        // the first.
        helper.assertTrue(helper.absolutePos(padPos).equals(ModDataComponents.LINKED_PAD.get(detonator)),
            "Aiming does not forget the pad");

        player.discard();
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "pad")
    public static void theDetonatorWillNotFireAnEmptyPad(GameTestHelper helper) {
        ServerPlayer player = mockPlayer(helper);
        ItemStack detonator = new ItemStack(ModItems.REMOTE_DETONATOR.get());
        BlockPos padPos = new BlockPos(12, 1, 12);
        LaunchPadBlockEntity pad = placePad(helper, padPos); // deliberately left empty

        // Bind and aim it by writing the components directly.
        ModDataComponents.LINKED_PAD.set(detonator, helper.absolutePos(padPos));
        ModDataComponents.STRIKE_TARGET.set(detonator, helper.absolutePos(new BlockPos(18, 1, 18)));
        player.setItemInHand(InteractionHand.MAIN_HAND, detonator);

        // A plain use, not a block click, with pad and target already on the stack. The pad holds
        // no missile, so nothing may leave it.
        ModItems.REMOTE_DETONATOR.get().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);

        helper.assertFalse(pad.loaded(), "There was never a missile on the pad");
        // The check scans every missile entity in the whole level, not just those near this pad.
        helper.assertTrue(helper.getLevel().getEntities(ModEntities.MISSILE.get(), entity -> true).isEmpty(),
            "So nothing was launched");
        player.discard();
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "pad")
    public static void aDetonatorWithNoPadSaysSo(GameTestHelper helper) {
        // With no LINKED_PAD component on the stack, use must return a result whose consumesAction
        // is false.
        ServerPlayer player = mockPlayer(helper);
        ItemStack detonator = new ItemStack(ModItems.REMOTE_DETONATOR.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, detonator);

        // An unbound detonator fails rather than eating the click.
        helper.assertTrue(
            !ModItems.REMOTE_DETONATOR.get().use(helper.getLevel(), player, InteractionHand.MAIN_HAND).consumesAction(),
            "An unbound detonator refuses the shot rather than eating the click");

        player.discard();
        helper.succeed();
    }

    // ----- the missile in flight -----------------------------------------------------------

    @GameTest(template = RANGE, batch = "missile")
    public static void theMissileIsAimedWhereItWasPointed(GameTestHelper helper) {
        // Both PAD_SPOT and the target go through absolutePos, so create receives world
        // coordinates.
        BlockPos pad = helper.absolutePos(PAD_SPOT);
        BlockPos target = helper.absolutePos(new BlockPos(26, 1, 26));

        // The target (26, 1, 26) is 6 blocks out on each axis. No addFreshEntity follows here, so
        // the missile only has to report its starting values.
        MissileEntity missile = MissileEntity.create(helper.getLevel(), pad, target, null);

        // The stored target point is the block centre: the target's x plus 0.5, compared within
        // 0.01.
        helper.assertTrue(Math.abs(missile.targetPoint().x - (target.getX() + 0.5D)) < 0.01D,
            "The missile carries the coordinates it was given");
        // Seventy ticks is the shortest flight allowed, even for this 6-by-6 block hop.
        helper.assertTrue(missile.flightTicks() >= 70, "Even a short shot takes a few seconds");
        helper.assertTrue(missile.getXRot() == 90.0F, "It leaves the clamp pointing at the sky");
        helper.assertTrue(missile.progress() == 0.0F, "And it has not gone anywhere yet");

        missile.discard();
        helper.succeed();
    }

    @GameTest(template = RANGE, batch = "missile")
    public static void aLongerShotFliesHigherAndLonger(GameTestHelper helper) {
        BlockPos pad = helper.absolutePos(PAD_SPOT);
        // One shot 40 blocks out and one 1200 blocks out along x from the same pad. The farther
        // one must report more flightTicks.
        MissileEntity near = MissileEntity.create(helper.getLevel(), pad, pad.offset(40, 0, 0), null);
        MissileEntity far = MissileEntity.create(helper.getLevel(), pad, pad.offset(1200, 0, 0), null);

        helper.assertTrue(far.flightTicks() > near.flightTicks(), "The far shot is in the air for longer");
        near.discard();
        far.discard();
        helper.succeed();
    }

    @GameTest(template = RANGE, batch = "missile", timeoutTicks = 200)
    public static void theMissileClimbsBeforeItLeansOver(GameTestHelper helper) {
        BlockPos pad = helper.absolutePos(PAD_SPOT);
        BlockPos target = helper.absolutePos(new BlockPos(34, 1, 20));
        MissileEntity missile = MissileEntity.create(helper.getLevel(), pad, target, null);
        // This missile is added to the level, so it ticks on its own. Its start coordinates are
        // taken right after.
        helper.getLevel().addFreshEntity(missile);

        double startX = missile.getX();
        double startY = missile.getY();

        // After 20 ticks the missile must be more than 8 blocks higher yet under 4 blocks from its
        // start along x, even though its target lies 14 blocks east along x.
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(missile.getY() > startY + 8.0D,
                "Twenty ticks in, the missile is well up");
            // Barely leaning over yet: the boost phase flies straight up.
            helper.assertTrue(Math.abs(missile.getX() - startX) < 4.0D,
                "And it has barely leaned over yet \u2014 the boost phase is vertical");
            helper.assertTrue(missile.progress() > 0.0F, "The client is being told how far along it is");
            missile.discard();
            helper.succeed();
        });
    }

    @GameTest(template = RANGE, batch = "missile", timeoutTicks = 400)
    public static void theMissileArrivesAndGoesOff(GameTestHelper helper) {
        BlockPos pad = helper.absolutePos(PAD_SPOT);
        BlockPos target = helper.absolutePos(new BlockPos(24, 1, 24)); // four blocks out on each axis

        MissileEntity missile = MissileEntity.create(helper.getLevel(), pad, target, null);
        // Spawned for real, so the flight runs on the server's own ticks. No pad block is placed,
        // because create only needs the launch position.
        helper.getLevel().addFreshEntity(missile);

        // The flight runs at its real rate; wait for it to land.
        helper.succeedWhen(() -> {
            // Polled each tick up to the 400-tick timeout. The missile must be removed and a wave
            // must be active, which ties landing to detonation under the missile batch's shrunk
            // warhead.
            helper.assertTrue(missile.isRemoved(), "The missile is gone");
            helper.assertTrue(NuclearBlast.isActive(helper.getLevel()),
                "Because it went off when it landed");
        });
    }

    @GameTest(template = RANGE, batch = "missile")
    public static void theMissileSavesItsCourse(GameTestHelper helper) {
        BlockPos pad = helper.absolutePos(PAD_SPOT);
        BlockPos target = helper.absolutePos(new BlockPos(30, 1, 28));
        MissileEntity missile = MissileEntity.create(helper.getLevel(), pad, target, null);

        CompoundTag tag = new CompoundTag();
        // The missile is written with saveWithoutId and read into a new entity built from the
        // registered type. Neither copy is added to the level.
        missile.saveWithoutId(tag);

        MissileEntity copy = new MissileEntity(ModEntities.MISSILE.get(), helper.getLevel());
        copy.load(tag);

        helper.assertTrue(copy.targetPoint().distanceTo(missile.targetPoint()) < 0.01D,
            "A missile that was in the air over a restart still knows where it is going");
        // flightTicks must survive exactly, and the target point must survive to within 0.01 of a
        // block.
        helper.assertTrue(copy.flightTicks() == missile.flightTicks(), "And how long it has to get there");
        missile.discard();
        copy.discard();
        helper.succeed();
    }

    // ----- firing, for real ----------------------------------------------------------------

    @GameTest(template = RANGE, batch = "missile", timeoutTicks = 200)
    public static void redstoneFiresALoadedPad(GameTestHelper helper) {
        // Out on the range, not under the bunker roof.
        BlockPos pos = new BlockPos(20, 1, 20);
        // The pad sits at PAD_SPOT's coordinates, loaded and aimed 6 blocks out on each axis.
        // canLaunch must be true before any redstone is applied.
        LaunchPadBlockEntity pad = placePad(helper, pos);
        pad.loadMissile(null);
        pad.setTarget(helper.absolutePos(new BlockPos(26, 1, 26)));
        helper.assertTrue(pad.canLaunch(), "Loaded and aimed is ready");

        // A redstone block on the north side triggers the launch. After 2 ticks the pad must be
        // empty, and the missile is cleared with discardMissiles so it never lands in a later
        // test.
        helper.setBlock(pos.north(), Blocks.REDSTONE_BLOCK);

        // Check once the sequence has run.
        helper.runAfterDelay(2, () -> {
            helper.assertFalse(pad.loaded(), "The pad let the missile go");
            helper.assertFalse(helper.getBlockState(pos).getValue(LaunchPadBlock.LOADED),
                "And its model is empty again");
            helper.assertEntityPresent(ModEntities.MISSILE.get());
            discardMissiles(helper, pos);
            helper.succeed();
        });
    }

    @GameTest(template = RANGE, batch = "missile", timeoutTicks = 200)
    public static void theDetonatorFiresThePadItIsBoundTo(GameTestHelper helper) {
        BlockPos padPos = new BlockPos(20, 1, 20);
        LaunchPadBlockEntity pad = placePad(helper, padPos);
        // The pad is loaded but never aimed. Its target comes only from the detonator's
        // STRIKE_TARGET component.
        pad.loadMissile(null);

        ServerPlayer player = mockPlayer(helper);
        ItemStack detonator = new ItemStack(ModItems.REMOTE_DETONATOR.get());
        ModDataComponents.LINKED_PAD.set(detonator, helper.absolutePos(padPos));
        ModDataComponents.STRIKE_TARGET.set(detonator, helper.absolutePos(new BlockPos(28, 1, 28)));
        player.setItemInHand(InteractionHand.MAIN_HAND, detonator);

        // A use with no crouch and no clicked block must start the bound pad's sequence at once
        // and put the detonator on cooldown, both checked on the same tick.
        ModItems.REMOTE_DETONATOR.get().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);

        helper.assertTrue(pad.launching(), "The bound pad started its sequence from a click anywhere");
        helper.assertTrue(Compat.onCooldown(player, ModItems.REMOTE_DETONATOR.get()),
            "And the detonator needs a moment before the next one");

        // The clamp must let go within two ticks. The missile is then removed so no landing
        // outlives the test.
        helper.runAfterDelay(2, () -> {
            helper.assertFalse(pad.loaded(), "A tick later the clamp has let go");
            helper.assertEntityPresent(ModEntities.MISSILE.get());
            discardMissiles(helper, padPos);
            player.discard();
            helper.succeed();
        });
    }

    // ----- the blast -----------------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "blast", timeoutTicks = 200)
    public static void theBlastCarvesACrater(GameTestHelper helper) {
        Vec3 centre = helper.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D));
        // (12.5, 2, 12.5) is the centre of MIDDLE's block, one above the floor. The returned wave
        // is read straight away and again later as it works.
        NuclearBlast.BlastWave wave = NuclearBlast.detonate(helper.getLevel(), centre, 6, null);

        helper.assertTrue(wave.radius() == 6, "The warhead went off at the size it was given");
        helper.assertTrue(wave.carving(), "And it starts with the crater still to dig");

        // Give it a few ticks of margin rather than asserting it on the spot.
        helper.runAfterDelay(6, () -> helper.succeedWhen(() -> {
            // Horizontal distances from the blast's x of 12.5 to floor block centres: 0.5 for (12,
            // 1, 12), 4 for (16, 1, 12) and 9 for (21, 1, 12), past both the radius of 6 and the
            // ceiling of 8. Polling starts after 6 ticks and retries until the timeout.
            helper.assertTrue(helper.getBlockState(new BlockPos(12, 1, 12)).isAir(), "Ground zero is gone");
            helper.assertTrue(helper.getBlockState(new BlockPos(16, 1, 12)).isAir(), "So is the floor four blocks out");
            helper.assertTrue(helper.getBlockState(new BlockPos(21, 1, 12)).is(Blocks.SMOOTH_STONE),
                "Nine blocks out, outside the radius, the floor is untouched");
            // carving must turn false once the crater is done, so the wave reports when its
            // digging has finished.
            helper.assertFalse(wave.carving(), "A six block crater is finished in a tick or two");
        }));
    }

    @GameTest(template = BUNKER, batch = "blast", timeoutTicks = 200)
    public static void theBlastRespectsBlastResistance(GameTestHelper helper) {
        // Bedrock inside the radius, in the floor of the room.
        BlockPos bedrock = new BlockPos(14, 1, 12);
        // Bedrock 2 blocks east and stone 2 blocks south of ground zero sit at equal distance, so
        // only the block type decides which one survives.
        BlockPos stone = new BlockPos(12, 1, 14);
        helper.setBlock(bedrock, Blocks.BEDROCK);
        helper.setBlock(stone, Blocks.STONE);

        NuclearBlast.detonate(helper.getLevel(), helper.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)), 6, null);

        helper.runAfterDelay(6, () -> helper.succeedWhen(() -> {
            helper.assertTrue(helper.getBlockState(bedrock).is(Blocks.BEDROCK), "Bedrock two blocks from ground zero is still bedrock");
            helper.assertTrue(helper.getBlockState(stone).isAir(), "Ordinary stone is not");
        }));
    }

    @GameTest(template = BUNKER, batch = "blast", timeoutTicks = 200, skyAccess = true)
    public static void theBlastScorchesWhatItLeavesStanding(GameTestHelper helper) {
        // A layer of stone above ground zero, for the blast to scorch.
        for (int x = 10; x <= 14; x++) {
            for (int z = 10; z <= 14; z++) {
                // A 5 by 5 layer at y 8, six blocks above the detonation height of 2 and centred
                // over ground zero.
                helper.setBlock(new BlockPos(x, 8, z), Blocks.STONE);
            }
        }

        NuclearBlast.detonate(helper.getLevel(), helper.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)), 6, null);

        helper.runAfterDelay(8, () -> helper.succeedWhen(() -> {
            // Counts how many of the 25 layer blocks became scorched earth. One is enough to pass.
            int scorched = 0;
            for (int x = 10; x <= 14; x++) {
                for (int z = 10; z <= 14; z++) {
                    if (helper.getBlockState(new BlockPos(x, 8, z)).is(ModBlocks.SCORCHED_EARTH.get())) {
                        scorched++;
                    }
                }
            }
            helper.assertTrue(scorched > 0, "The ground the blast passed over is burnt, not just missing");
        }));
    }

    @GameTest(template = BUNKER, batch = "blast", timeoutTicks = 200)
    public static void theBlastLeavesFalloutOverGroundZero(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 centre = helper.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D));
        // The zone count is taken before detonating, so exactly one new zone is needed rather than
        // an empty store.
        int before = RadiationData.get(level).zones().size();

        NuclearBlast.detonate(level, centre, 6, null);

        // Checked on the same tick as detonate, so the fallout zone must be registered by the
        // detonate call itself, not later while the wave carves.
        helper.assertTrue(RadiationData.get(level).zones().size() == before + 1,
            "A detonation leaves exactly one fallout zone");
        helper.assertTrue(RadiationEvents.rateAt(level, centre) > 0.0F, "Ground zero is hot");
        // shrinkWarhead set the fallout radius to 16, so a point 400 blocks along z is far outside
        // it and must read zero.
        helper.assertTrue(RadiationEvents.rateAt(level, centre.add(0.0D, 0.0D, 400.0D)) == 0.0F,
            "Four hundred blocks away it is not");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "blast", timeoutTicks = 200)
    public static void theBlastThrowsAndBurnsWhatItCatches(GameTestHelper helper) {
        // The close husk's block centre is 2 blocks from ground zero. The far one at (17, 2, 14)
        // is √(5² + 2²) ≈ 5.4 blocks away, just inside the radius of 6.
        Husk close = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(14, 2, 12));
        Husk far = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(17, 2, 14));
        float farHealth = far.getHealth();

        NuclearBlast.detonate(helper.getLevel(), helper.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)), 6, null);

        helper.runAfterDelay(4, () -> helper.succeedWhen(() -> {
            // For the close husk, either dead or on fire passes. The far one must lose health and
            // still be alive.
            helper.assertTrue(close.isDeadOrDying() || close.isOnFire(),
                "Two blocks from ground zero is not survivable");
            // Further out near the rim: hurt, survivable.
            helper.assertTrue(far.getHealth() < farHealth, "The rim still hurts");
            helper.assertFalse(far.isDeadOrDying(), "But it is survivable");
        }));
    }

    @GameTest(template = BUNKER, batch = "blast", timeoutTicks = 200)
    public static void theBlastDosesWhoeverLivesThroughIt(GameTestHelper helper) {
        // Spawned at the same rim spot as the far husk above, where the blast hurts but does not
        // kill, so the dose is read on a living body.
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(17, 2, 14));

        NuclearBlast.detonate(helper.getLevel(), helper.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)), 6, null);

        helper.runAfterDelay(4, () -> helper.succeedWhen(
            () -> helper.assertTrue(RadiationEvents.rads(husk) > 0.0F,
                "Surviving the blast still means catching the dose")));
    }

    @GameTest(template = BUNKER, batch = "blast", timeoutTicks = 300)
    public static void theCountdownEndsInADetonation(GameTestHelper helper) {
        BlockPos pos = new BlockPos(12, 1, 12);
        helper.setBlock(pos, ModBlocks.NUKE_BLOCK.get().defaultBlockState());
        NukeBlockEntity nuke = (NukeBlockEntity) GameTestCompat.blockEntity(helper, pos);
        // arm with no player lights a fuse taken from the 40-tick countdown set by shrinkWarhead.
        // The 300-tick timeout must cover that countdown plus the detonation.
        nuke.arm(null);
        helper.assertTrue(nuke.fuse() > 0, "The fuse is lit");

        helper.succeedWhen(() -> {
            // Polled until the warhead block is gone and a wave is active.
            helper.assertFalse(helper.getBlockState(pos).is(ModBlocks.NUKE_BLOCK.get()),
                "When the fuse runs out the warhead is not there any more");
            helper.assertTrue(NuclearBlast.isActive(helper.getLevel()), "Because it went off");
        });
    }

    // ----- the safety switch ---------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "blast")
    public static void theConfiguredCeilingCapsEveryWarhead(GameTestHelper helper) {
        // A config-wiring test: ask for far more than the ceiling and check it is cut down.
        int ceiling = NuclearConfig.number(NuclearConfig.MAX_BLAST_RADIUS);

        // In this batch the ceiling reads 8 and the configured warhead 6, so blastRadius() must
        // come out at or below 8.
        helper.assertTrue(NuclearConfig.blastRadius() <= ceiling,
            "The warhead never gets a bigger radius than the server allows");

        // A request for 999 must give a wave of exactly the ceiling: with this batch's values, 999
        // becomes 8.
        NuclearBlast.BlastWave wave = NuclearBlast.detonate(helper.getLevel(),
            helper.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D)), 999, null);
        helper.assertTrue(wave.radius() == ceiling, "A warhead that asks for more is cut down to the ceiling");

        // Forgetting this wave must drop it at once, and only it: the batch's other tests run their
        // own waves in the same level.
        NuclearBlast.forget(helper.getLevel(), wave); // do not leave a crater carving into the rest of the suite
        // active returns the level's current waves, and contains checks that only the forgotten
        // one left.
        helper.assertFalse(NuclearBlast.active(helper.getLevel()).contains(wave), "And the wave is gone again");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "nogrief", timeoutTicks = 200)
    public static void terrainDamageCanBeTurnedOff(GameTestHelper helper) {
        Vec3 centre = helper.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D));
        // A husk 4 blocks out, well inside the radius of 6, shows damage happening without any
        // change to the terrain.
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(16, 2, 12));
        float health = husk.getHealth();

        NuclearBlast.detonate(helper.getLevel(), centre, 6, null);

        // Checked once after 6 ticks instead of polled, so the floor, the husk's health and the
        // contamination must all be settled by then.
        helper.runAfterDelay(6, () -> {
            helper.assertTrue(helper.getBlockState(new BlockPos(12, 1, 12)).is(Blocks.SMOOTH_STONE),
                "With griefing off the floor of ground zero survives");
            // The blast still hits whatever is in it, griefing or not.
            helper.assertTrue(husk.getHealth() < health || husk.isDeadOrDying(),
                "But the blast still hits whatever is standing in it");
            // And it still leaves the ground contaminated: that is not terrain damage.
            helper.assertTrue(RadiationEvents.rateAt(helper.getLevel(), centre) > 0.0F,
                "And it still leaves the ground contaminated");
            helper.succeed();
        });
    }

    // ----- content -------------------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "rads")
    public static void everyRecipeLoads(GameTestHelper helper) {
        // Ask the server whether each recipe is there.
        for (String id : new String[] {
            "world_breaker_missile", "nuke_block", "launch_pad", "remote_detonator",
            "geiger_counter", "enriched_uranium", "lead_casing",
            "missile_fin", "rocket_engine", "guidance_chip", "reinforced_concrete",
            "lead_glass", "blast_door", "uranium_block", "uranium_ingot_from_block",
            "hazmat_helmet", "hazmat_chestplate", "hazmat_leggings", "hazmat_boots",
            "uranium_ingot_from_smelting_raw_uranium", "uranium_ingot_from_blasting_deepslate_uranium_ore",
        }) {
            // Each id is namespaced through AlleTiaMod.id. The first missing recipe throws from
            // assertTrue and ends the loop, so a failure names only that one of the 21 ids.
            helper.assertTrue(GameTestCompat.recipeResult(helper.getLevel(), AlleTiaMod.id(id)) != null,
                "The recipe alletia:" + id + " should load");
        }
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "rads")
    public static void theOreDropsRawUraniumUnlessItIsSilkTouched(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // The same checks run on both ore blocks. Each block's loot table is rolled directly
        // rather than by breaking a block in the world.
        for (Block ore : List.of(ModBlocks.URANIUM_ORE.get(), ModBlocks.DEEPSLATE_URANIUM_ORE.get())) {
            LootTable table = GameTestCompat.lootTable(level, ore);

            List<ItemStack> mined = table.getRandomItems(lootParams(helper, ore.defaultBlockState(),
                new ItemStack(Items.IRON_PICKAXE)));
            // A plain iron pickaxe must give exactly one stack, and that stack must be raw
            // uranium.
            helper.assertTrue(mined.size() == 1 && mined.get(0).is(ModItems.RAW_URANIUM.get()),
                "A pickaxe through " + ore.getName().getString() + " leaves raw uranium");

            // silkTouch returns a pickaxe carrying the enchantment. With it, the table must give
            // back exactly one stack of the ore block's own item.
            ItemStack silk = GameTestCompat.silkTouch(level, new ItemStack(Items.IRON_PICKAXE));
            List<ItemStack> silked = table.getRandomItems(lootParams(helper, ore.defaultBlockState(), silk));
            helper.assertTrue(silked.size() == 1 && silked.get(0).is(ore.asItem()),
                "Silk touch keeps the vein intact");
        }
        helper.succeed();
    }

    private static LootParams lootParams(GameTestHelper helper, BlockState state, ItemStack tool) {
        // Builds the block loot context from the world-space centre of MIDDLE, the mined state and
        // the tool. The BLOCK parameter set lists these three as required, so create fails if one
        // is left out.
        return new LootParams.Builder(helper.getLevel())
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(helper.absolutePos(MIDDLE)))
            .withParameter(LootContextParams.BLOCK_STATE, state)
            .withParameter(LootContextParams.TOOL, tool)
            .create(LootContextParamSets.BLOCK);
    }

    @GameTest(template = BUNKER, batch = "rads")
    public static void uraniumIsSeededThroughTheOverworld(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The key is used twice: to check the placed-feature registry and to match holders in each
        // biome's feature list.
        ResourceKey<PlacedFeature> vein = ResourceKey.create(Registries.PLACED_FEATURE,
            AlleTiaMod.id("uranium_ore_placed"));

        helper.assertTrue(Compat.registry(level, Registries.PLACED_FEATURE).containsKey(vein),
            "The placed feature for uranium loaded");
        helper.assertTrue(Compat.registry(level, Registries.CONFIGURED_FEATURE)
                .containsKey(ResourceKey.create(Registries.CONFIGURED_FEATURE, AlleTiaMod.id("uranium_ore"))),
            "So did the vein it places");

        Biome plains = Compat.registryValue(level, Registries.BIOME, Biomes.PLAINS);
        // features() is a list of generation steps, each a set of placed-feature holders. The
        // nested anyMatch finds the vein in any step.
        boolean present = plains.getGenerationSettings().features().stream()
            .anyMatch(step -> step.stream().anyMatch(holder -> holder.is(vein)));
        helper.assertTrue(present, "A plains biome generates uranium");

        Biome nether = Compat.registryValue(level, Registries.BIOME, Biomes.NETHER_WASTES);
        // The same nested search over Nether Wastes must find nothing.
        boolean inNether = nether.getGenerationSettings().features().stream()
            .anyMatch(step -> step.stream().anyMatch(holder -> holder.is(vein)));
        helper.assertFalse(inNether, "The Nether does not");
        helper.succeed();
    }

    // ----- helpers -------------------------------------------------------------------------

    private static LaunchPadBlockEntity placePad(GameTestHelper helper, BlockPos pos) {
        // Sets the pad block and returns the block entity that comes with it. Callers pass
        // template-relative positions.
        helper.setBlock(pos, ModBlocks.LAUNCH_PAD.get().defaultBlockState());
        return (LaunchPadBlockEntity) GameTestCompat.blockEntity(helper, pos);
    }

    private static ServerPlayer mockPlayer(GameTestHelper helper) {
        ServerPlayer player = GameTestCompat.mockServerPlayer(helper);
        // All four ability flags are turned off, so the mock player can be hurt, cannot fly and
        // does not build instantly during the item and dose tests.
        player.getAbilities().invulnerable = false;
        player.getAbilities().instabuild = false;
        player.getAbilities().mayfly = false;
        player.getAbilities().flying = false;
        Vec3 pos = helper.absoluteVec(new Vec3(12.5D, 2.0D, 12.5D));
        // Placed at the centre of MIDDLE's block, the spot the zones and blasts use, with yaw and
        // pitch both 0.
        player.moveTo(pos.x, pos.y, pos.z, 0.0F, 0.0F);
        // Start the player past its first ticks, as if it had been in the world a while.
        player.tickCount = 100;
        return player;
    }

    private static UseOnContext useOn(GameTestHelper helper, ServerPlayer player, BlockPos relative) {
        // Aims at the centre of the block's top face, one block up, as a main-hand click from
        // outside the block. The position is converted to world space here, so callers pass
        // template-relative ones.
        BlockPos pos = helper.absolutePos(relative);
        Vec3 hit = new Vec3(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D);
        return new UseOnContext(player, InteractionHand.MAIN_HAND,
            new BlockHitResult(hit, Direction.UP, pos, false));
    }
}
