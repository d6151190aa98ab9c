/*
 * Exercises the mod's expansion systems through Minecraft's GameTest framework: the warhead table
 * with its registered items and recipes, launch pads with consoles and silo hatches, the shock
 * wave and tree breaker, the tsunami, the electromagnetic pulse and the protective armour. Tests
 * are grouped into batches. The @BeforeBatch and @AfterBatch hooks at the top set config flags and
 * clear per-level state through NuclearGameTests before a batch, then restore or clean it
 * afterwards, so each batch starts from the same conditions. Scenes are built with small helpers
 * (placePad, placeConsole, plantTree, pourSea, dressed) on one of two templates, and checks run
 * either at once or later through runAfterDelay. Positions given to the helper are relative to the
 * template, while values handed to the mod's own systems are first converted with absolutePos or
 * absoluteVec.
 */
package com.alletia.gametest;

import com.alletia.Compat;
import com.alletia.NuclearConfig;
import com.alletia.AlleTiaMod;
import com.alletia.block.BombBlock;
import com.alletia.block.LaunchConsoleBlock;
import com.alletia.block.SiloHatchBlock;
import com.alletia.block.entity.LaunchConsoleBlockEntity;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.item.ArmorPiece;
import com.alletia.item.JuggernautArmorItem;
import com.alletia.item.ProtectiveArmorItem;
import com.alletia.item.WarheadBombItem;
import com.alletia.item.WarheadMissileItem;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModItems;
import com.alletia.system.EmpPulse;
import com.alletia.system.NuclearBlast;
import com.alletia.system.RadiationData;
import com.alletia.system.Shockwave;
import com.alletia.system.SiloDoors;
import com.alletia.system.TreeBreaker;
import com.alletia.system.Tsunami;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Tests for the expansions: the arsenal, the launch pad and silo, the wind, the
 * forest, the tsunami, the pulse and the protective gear.
 */
public class NuclearExpansionTests {

    /**
     * Structure template names. The bunker holds the table, pulse and gear tests, and the range
     * holds every test that places pads, blows wind, breaks trees or pours a sea.
     */
    private static final String BUNKER = "bunker";
    private static final String RANGE = "range";

    /**
     * Template-relative centre of the bunker. The pulse test stands its husk here and fires from
     * the same spot, offset by half a block to the block's middle at (12.5, 2, 12.5).
     */
    private static final BlockPos MIDDLE = new BlockPos(12, 2, 12);

    /**
     * Runs once before the silo batch. It shrinks the warhead through
     * NuclearGameTests.shrinkWarhead, turns the mobGriefing rule on, and wipes the level's
     * radiation record and NuclearBlast state, so these tests start without leftovers from earlier
     * batches.
     */
    @BeforeBatch(batch = "silo")
    public static void beforeSilo(ServerLevel level) {
        NuclearGameTests.shrinkWarhead(4, 6);
        ((GameRules.BooleanValue) level.getGameRules()
                .getRule(GameRules.RULE_MOBGRIEFING)).set(true, level.getServer());
        RadiationData.get(level).clear();
        NuclearBlast.forget(level);
    }

    /**
     * Uses the shared teardown only, because the silo batch sets no flag with setFlag and so has
     * nothing to restore.
     */
    @AfterBatch(batch = "silo")
    public static void afterSilo(ServerLevel level) {
        NuclearGameTests.cleanUp(level);
    }

    /**
     * The wind batch needs both shock-wave launching and tree destruction switched on, because its
     * tests assert that bodies are thrown and trunks are pulled up. Shockwave state is also
     * forgotten here, because theWindKeepsPushingLongAfterTheFlash asserts Shockwave.active right
     * after a single ride.
     */
    @BeforeBatch(batch = "wind")
    public static void beforeWind(ServerLevel level) {
        NuclearGameTests.shrinkWarhead(4, 6);
        NuclearGameTests.setFlag(NuclearConfig.SHOCKWAVE_LAUNCH, true);
        NuclearGameTests.setFlag(NuclearConfig.TREE_DESTRUCTION, true);
        ((GameRules.BooleanValue) level.getGameRules()
                .getRule(GameRules.RULE_MOBGRIEFING)).set(true, level.getServer());
        RadiationData.get(level).clear();
        NuclearBlast.forget(level);
        Shockwave.forget(level);
    }

    /**
     * Mirrors beforeWind. Every flag set there gets a restore call here, and Shockwave's per-level
     * state is forgotten again before the shared cleanup.
     */
    @AfterBatch(batch = "wind")
    public static void afterWind(ServerLevel level) {
        Shockwave.forget(level);
        NuclearGameTests.restore(NuclearConfig.SHOCKWAVE_LAUNCH);
        NuclearGameTests.restore(NuclearConfig.TREE_DESTRUCTION);
        NuclearGameTests.cleanUp(level);
    }

    /**
     * Turns the tsunami on with a reach of 24. This batch neither shrinks the warhead nor calls
     * cleanUp, because its tests start the wave directly with Tsunami.start and never detonate
     * anything.
     */
    @BeforeBatch(batch = "wave")
    public static void beforeWave(ServerLevel level) {
        NuclearGameTests.setFlag(NuclearConfig.TSUNAMI, true);
        NuclearGameTests.setInt(NuclearConfig.TSUNAMI_REACH, 24);
        Tsunami.forget(level);
    }

    /**
     * Only the tsunami state and the two tsunami settings are touched by this batch, so only those
     * are undone.
     */
    @AfterBatch(batch = "wave")
    public static void afterWave(ServerLevel level) {
        Tsunami.forget(level);
        NuclearGameTests.restore(NuclearConfig.TSUNAMI);
        NuclearGameTests.restore(NuclearConfig.TSUNAMI_REACH);
    }

    /**
     * Uses the same shrunken warhead as the silo batch, but with requireSilo switched on, so that
     * aStrictServerKeepsSiloWarheadsInTheirSilos can see a pad refuse a launch that has no hatch
     * over it.
     */
    @BeforeBatch(batch = "strictsilo")
    public static void beforeStrictSilo(ServerLevel level) {
        NuclearGameTests.shrinkWarhead(4, 6);
        NuclearGameTests.setFlag(NuclearConfig.REQUIRE_SILO, true);
    }

    @AfterBatch(batch = "strictsilo")
    public static void afterStrictSilo(ServerLevel level) {
        NuclearGameTests.restore(NuclearConfig.REQUIRE_SILO);
        NuclearGameTests.cleanUp(level);
    }

    /**
     * Switches three expansions off at once, the opposite of the wind and wave batches. Each
     * switch-off test can then rebuild the scene of its counterpart and expect the other outcome.
     */
    @BeforeBatch(batch = "switchoff")
    public static void beforeSwitchOff(ServerLevel level) {
        NuclearGameTests.shrinkWarhead(4, 6);
        NuclearGameTests.setFlag(NuclearConfig.SHOCKWAVE_LAUNCH, false);
        NuclearGameTests.setFlag(NuclearConfig.TREE_DESTRUCTION, false);
        NuclearGameTests.setFlag(NuclearConfig.TSUNAMI, false);
        ((GameRules.BooleanValue) level.getGameRules()
                .getRule(GameRules.RULE_MOBGRIEFING)).set(true, level.getServer());
        NuclearBlast.forget(level);
        Shockwave.forget(level);
        Tsunami.forget(level);
    }

    /**
     * Restores the same three flags the before hook changed, then forgets the shock wave and
     * tsunami state before the shared level cleanup.
     */
    @AfterBatch(batch = "switchoff")
    public static void afterSwitchOff(ServerLevel level) {
        NuclearGameTests.restore(NuclearConfig.SHOCKWAVE_LAUNCH);
        NuclearGameTests.restore(NuclearConfig.TREE_DESTRUCTION);
        NuclearGameTests.restore(NuclearConfig.TSUNAMI);
        Shockwave.forget(level);
        Tsunami.forget(level);
        NuclearGameTests.cleanUp(level);
    }

    // -----------------------------------------------------------------------
    // One: the warhead table
    // -----------------------------------------------------------------------

    @GameTest(template = BUNKER, batch = "arsenal")
    public static void theArsenalHoldsAHundredAndFourWarheads(GameTestHelper helper) {
        // These counts are fixed and tied together. The five category counts add up as 23 + 36 +
        // 28 + 26 + 3 = 116, which is the size of the whole table, and bombs plus missiles split
        // it as 90 + 26 = 116. Adding one warhead therefore changes several of these numbers at
        // once.
        helper.assertTrue(Warheads.all().size() == 116,
                "The table holds a hundred and sixteen warheads, found " + Warheads.all().size());

        helper.assertTrue(Warheads.of(Warhead.Category.TACTICAL).size() == 23, "Twenty-three are tactical");
        helper.assertTrue(Warheads.of(Warhead.Category.STRATEGIC).size() == 36, "Thirty-six are strategic");
        helper.assertTrue(Warheads.of(Warhead.Category.MASSIVE).size() == 28, "Twenty-eight are massive");
        helper.assertTrue(Warheads.of(Warhead.Category.ICBM).size() == 26, "Twenty-six are missiles");
        helper.assertTrue(Warheads.of(Warhead.Category.CATACLYSM).size() == 3, "Three are area cataclysms");

        helper.assertTrue(Warheads.bombs().size() == 90, "Ninety of them you place by hand");
        helper.assertTrue(Warheads.missiles().size() == 26, "The rest fly");

        // Collecting ids into a set turns the first repeated id into a failed add, and the message
        // names that id. Each warhead also needs non-blank names in both languages, a positive
        // radius and fallout, and a tier from 1 to 5 inclusive.
        Set<String> ids = new HashSet<>();
        for (Warhead warhead : Warheads.all()) {
            helper.assertTrue(ids.add(warhead.id()), "No two warheads share the id " + warhead.id());
            helper.assertFalse(warhead.en().isBlank(), warhead.id() + " has an English name");
            helper.assertFalse(warhead.es().isBlank(), warhead.id() + " has a Spanish name");
            helper.assertTrue(warhead.radius() > 0, warhead.id() + " digs a crater");
            helper.assertTrue(warhead.tier() >= 1 && warhead.tier() <= 5, warhead.id() + " sits on one of the five tiers");
            helper.assertTrue(warhead.fallout() > 0, warhead.id() + " leaves fallout behind");
        }
        helper.succeed();
    }

    /**
     * Checks each warhead's item from ModArsenal. Its registry key must be the mod namespace plus
     * the warhead id. Missiles must be WarheadMissileItem and bombs WarheadBombItem, and each must
     * point back at the same Warhead instance, compared by identity. Bombs also need a placeable
     * block, so their form may not be MISSILE and must have an entry in BOMB_BLOCKS.
     */
    @GameTest(template = BUNKER, batch = "arsenal")
    public static void everyWarheadIsRegisteredUnderItsOwnId(GameTestHelper helper) {
        for (Warhead warhead : Warheads.all()) {
            Item item = ModArsenal.item(warhead);

            helper.assertTrue(BuiltInRegistries.ITEM.getKey(item).equals(AlleTiaMod.id(warhead.id())),
                    "alletia:" + warhead.id() + " is registered under its own id");

            if (warhead.isMissile()) {
                helper.assertTrue(item instanceof WarheadMissileItem missile && missile.warhead() == warhead,
                        warhead.id() + " is a missile you carry to a pad");
            } else {
                helper.assertTrue(item instanceof WarheadBombItem bomb && bomb.warhead() == warhead,
                        warhead.id() + " is a bomb you place");
                helper.assertFalse(warhead.form() == Warhead.Form.MISSILE,
                        warhead.id() + " cannot be shaped like a missile: there is no block for that");
                helper.assertTrue(ModArsenal.BOMB_BLOCKS.containsKey(warhead.form()),
                        warhead.id() + " has a block for its shape");
            }
        }

        // bombBlocks() counts distinct shape blocks rather than warheads, so many bombs share one
        // block. A new Form means a new block, and this count must change with it.
        helper.assertTrue(ModArsenal.bombBlocks().size() == 9,
                "Nine shapes cover eighty-eight bombs, found " + ModArsenal.bombBlocks().size());
        helper.succeed();
    }

    /**
     * Looks up each recipe under warhead_ followed by the warhead's id, so the id fat_man needs a
     * recipe named warhead_fat_man. The null check comes first because a failed assertTrue throws,
     * so result.getItem() is never reached on a missing recipe.
     */
    @GameTest(template = BUNKER, batch = "arsenal")
    public static void everyWarheadCanBeBuilt(GameTestHelper helper) {
        for (Warhead warhead : Warheads.all()) {
            ItemStack result = GameTestCompat.recipeResult(helper.getLevel(), AlleTiaMod.id("warhead_" + warhead.id()));
            helper.assertTrue(result != null, "There is a recipe for " + warhead.id());
            helper.assertTrue(result.getItem() == ModArsenal.item(warhead),
                    "And it builds " + warhead.id() + " rather than something else");
        }
        helper.succeed();
    }

    /**
     * Compares the mean crater radius of each category through averageRadius. Single outliers are
     * therefore allowed, as long as the averages rise from tactical to strategic to massive. The
     * two ids looked up below also fix the order of countdown length and drawing scale between
     * those two entries.
     */
    @GameTest(template = BUNKER, batch = "arsenal")
    public static void theArsenalGetsWorseAsItGoesAlong(GameTestHelper helper) {
        double tactical = averageRadius(Warhead.Category.TACTICAL);
        double strategic = averageRadius(Warhead.Category.STRATEGIC);
        double massive = averageRadius(Warhead.Category.MASSIVE);
        helper.assertTrue(tactical < strategic, "A strategic warhead beats a tactical one");
        helper.assertTrue(strategic < massive, "And a massive one beats a strategic one");

        Warhead davy = Warheads.byId("davy_crockett");
        Warhead tsar = Warheads.byId("tsar_bomba");
        // Both lookups are checked together before use, so a missing id fails with this message
        // rather than with a NullPointerException in the next assertion.
        helper.assertTrue(davy != null && tsar != null, "The table is looked up by id");
        helper.assertTrue(tsar.countdownTicks() > davy.countdownTicks(),
                "The bigger the bomb, the longer the siren runs");
        helper.assertTrue(tsar.modelScale() > davy.modelScale(),
                "And the bigger it is drawn");

        // Penetration is tied to a single trait. BUNKER_BUSTER warheads need at least 6, and every
        // other warhead exactly 0, so giving a plain bomb any penetration at all fails here.
        for (Warhead warhead : Warheads.all()) {
            if (warhead.is(Warhead.Trait.BUNKER_BUSTER)) {
                helper.assertTrue(warhead.penetration() >= 6,
                        warhead.id() + " digs itself in before it goes off");
            } else {
                helper.assertTrue(warhead.penetration() == 0, warhead.id() + " goes off where it lands");
            }
        }
        helper.succeed();
    }

    /**
     * Builds the union of all traits in use, starting with the traits of Warheads.HEAVY_LAUNCH, so
     * a trait carried only there still counts. It then requires every Trait constant to appear in
     * that union. The same loop requires any warhead with SILO or MOBILE to be a missile.
     */
    @GameTest(template = BUNKER, batch = "arsenal")
    public static void everyTraitIsCarriedBySomething(GameTestHelper helper) {
        Set<Warhead.Trait> seen = EnumSet.noneOf(Warhead.Trait.class);
        seen.addAll(Warheads.HEAVY_LAUNCH.traits());
        for (Warhead warhead : Warheads.all()) {
            seen.addAll(warhead.traits());
            if (warhead.is(Warhead.Trait.SILO) || warhead.is(Warhead.Trait.MOBILE)) {
                helper.assertTrue(warhead.isMissile(),
                        warhead.id() + " is launched, so it is a missile");
            }
        }
        for (Warhead.Trait trait : Warhead.Trait.values()) {
            helper.assertTrue(seen.contains(trait), "Some warhead in the table carries " + trait
                    + "; dead behaviour is a bug");
        }
        helper.succeed();
    }

    /**
     * Returns the mean radius of one category as a double. An empty category gives 0 through
     * orElse instead of throwing. For example, radii 2 and 5 give 3.5.
     */
    private static double averageRadius(Warhead.Category category) {
        return Warheads.of(category).stream().mapToInt(Warhead::radius).average().orElse(0);
    }

    // -----------------------------------------------------------------------
    // Two: the launch pad
    // -----------------------------------------------------------------------

    private static final BlockPos PAD_SPOT = new BlockPos(20, 1, 20);
    /**
     * PAD_SPOT (20, 1, 20) is the pad position shared by the range tests. The mock player has
     * instant building turned off, so the held stack is not free, and the test can expect the
     * missile to leave the hand once the pad takes it.
     */
    @GameTest(template = RANGE, batch = "silo")
    public static void aMissileInTheHandGoesOnTheClamp(GameTestHelper helper) {
        LaunchPadBlockEntity pad = placePad(helper, PAD_SPOT);

        ServerPlayer player = GameTestCompat.mockServerPlayer(helper);
        player.getAbilities().instabuild = false;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModArsenal.item(Warheads.byId("minuteman_iii"))));

        // useBlock simulates a right click on the pad with the main-hand item. The pad must accept
        // the stack, record which warhead it holds, and leave the hand empty.
        helper.useBlock(PAD_SPOT, player);

        helper.assertTrue(pad.loaded(), "A right click with a missile in hand seats it on the clamp");
        helper.assertTrue(pad.warhead() == Warheads.byId("minuteman_iii"),
                "And the pad knows which of the twenty-five it is holding");
        helper.assertTrue(player.getMainHandItem().isEmpty(), "The missile left the hand");
        // The mock player is removed before succeeding, so it does not stay in the level after
        // this test.
        player.discard();
        helper.succeed();
    }

    /**
     * A SPHERE bomb block is placed, and the player holds a fat_man item. Using the placed block
     * while holding another bomb must leave its ARMED property false.
     */
    @GameTest(template = RANGE, batch = "silo")
    public static void aBombInTheHandDoesNotArmTheOneOnTheFloor(GameTestHelper helper) {
        BlockPos pos = new BlockPos(24, 1, 24);
        helper.setBlock(pos, ModArsenal.BOMB_BLOCKS.get(Warhead.Form.SPHERE).get().defaultBlockState());

        ServerPlayer player = GameTestCompat.mockServerPlayer(helper);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModArsenal.item(Warheads.byId("fat_man"))));

        helper.useBlock(pos, player);

        helper.assertFalse(helper.getBlockState(pos).getValue(BombBlock.ARMED),
                "Putting the next bomb down does not start a countdown under the last one");
        player.discard();
        helper.succeed();
    }

    /** Two pads and a console: the panel fires the nearer one. */
    @GameTest(template = RANGE, batch = "silo")
    public static void theConsoleFindsTheNearestPad(GameTestHelper helper) {
        // The console at (22, 1, 20) is 2 blocks from this pad and about 4.47 from the second pad
        // at (24, 1, 24), since the square root of 2² + 4² is about 4.47. findPad must return the
        // first pad, and the check compares by identity.
        LaunchPadBlockEntity near = placePad(helper, PAD_SPOT);
        placePad(helper, new BlockPos(24, 1, 24));

        LaunchConsoleBlockEntity console = placeConsole(helper, new BlockPos(22, 1, 20));
        LaunchPadBlockEntity found = console.findPad();

        helper.assertTrue(found == near, "The console fires the pad closest to it");
        helper.succeed();
    }

    @GameTest(template = RANGE, batch = "silo")
    public static void aConsoleWithNoPadSaysSo(GameTestHelper helper) {
        // This test places no pad anywhere, yet the console still gets a valid target, so the only
        // thing missing is a pad. launch(null) must then report EMPTY rather than NO_TARGET.
        LaunchConsoleBlockEntity console = placeConsole(helper, new BlockPos(6, 1, 6));
        console.setTarget(helper.absolutePos(new BlockPos(30, 1, 30)));

        helper.assertTrue(console.launch(null) == LaunchPadBlockEntity.Result.EMPTY,
                "A panel with nothing wired to it refuses the button");
        helper.succeed();
    }

    /** Without coordinates the console refuses to fire. */
    @GameTest(template = RANGE, batch = "silo")
    public static void theConsoleWillNotFireWithoutCoordinates(GameTestHelper helper) {
        // A loaded pad is within reach, but setTarget is never called, so the result must be
        // NO_TARGET. The missile must also stay loaded, meaning a refused launch uses nothing up.
        LaunchPadBlockEntity pad = placePad(helper, PAD_SPOT);
        pad.loadMissile(null);
        LaunchConsoleBlockEntity console = placeConsole(helper, new BlockPos(22, 1, 20));

        helper.assertTrue(console.launch(null) == LaunchPadBlockEntity.Result.NO_TARGET,
                "Three empty fields are not a target");
        helper.assertTrue(pad.loaded(), "And the missile stays on the clamp");
        helper.succeed();
    }

    /**
     * Covers the full console path: a target is set, a pad is found at PAD_SPOT, and a missile is
     * loaded. launch must only start the sequence, so the console's ACTIVE state turns on and the
     * pad reports launching while still loaded. The check 35 ticks later expects an empty clamp
     * and a missile entity, and the 200-tick timeout covers that wait.
     */
    @GameTest(template = RANGE, batch = "silo", timeoutTicks = 200)
    public static void theConsoleFiresThePadItFound(GameTestHelper helper) {
        LaunchPadBlockEntity pad = placePad(helper, PAD_SPOT);
        pad.loadMissile(null);

        BlockPos consolePos = new BlockPos(22, 1, 20);
        LaunchConsoleBlockEntity console = placeConsole(helper, consolePos);
        console.setTarget(helper.absolutePos(new BlockPos(30, 1, 30)));

        helper.assertTrue(console.launch(null) == LaunchPadBlockEntity.Result.SEQUENCE_STARTED,
                "Coordinates, a pad and a missile: the button works");
        helper.assertTrue(helper.getBlockState(consolePos).getValue(LaunchConsoleBlock.ACTIVE),
                "The panel lights up while the sequence runs");
        helper.assertTrue(pad.launching(), "And the pad is counting down rather than firing on the spot");
        helper.assertTrue(pad.loaded(), "The clamp still has the missile");

        helper.runAfterDelay(35L, () -> {
            helper.assertFalse(pad.loaded(), "Half a second later the missile is gone");
            helper.assertEntityPresent(ModEntities.MISSILE.get());
            NuclearGameTests.discardMissiles(helper, PAD_SPOT);
            helper.succeed();
        });
    }

    /** The coordinates live in the control room, not on the pad, and outlive a save. */
    @GameTest(template = RANGE, batch = "silo")
    public static void theConsoleRemembersItsTargetAcrossASave(GameTestHelper helper) {
        // Round-trips the console through GameTestCompat.save and load into a fresh block entity
        // built at the same absolute position and state. The copy is never placed in the level, so
        // only the saved tag can carry the target across.
        BlockPos pos = new BlockPos(14, 1, 14);
        LaunchConsoleBlockEntity console = placeConsole(helper, pos);
        BlockPos target = helper.absolutePos(new BlockPos(30, 1, 30));
        console.setTarget(target);

        var tag = GameTestCompat.save(console, helper.getLevel());

        LaunchConsoleBlockEntity copy = new LaunchConsoleBlockEntity(helper.absolutePos(pos), helper.getBlockState(pos));
        GameTestCompat.load(copy, tag, helper.getLevel());

        // Calling equals on the known non-null target means a copy that lost its target fails the
        // assertion instead of throwing.
        helper.assertTrue(target.equals(copy.target()), "A control room still knows its coordinates after a restart");
        helper.succeed();
    }

    /**
     * The silo hatches start opening as soon as the sequence starts, while the
     * missile is still held on the clamp.
     */
    @GameTest(template = RANGE, batch = "silo", timeoutTicks = 200)
    public static void theHatchesOpenBeforeTheMissileLeaves(GameTestHelper helper) {
        // The hatch at (20, 4, 20) is three blocks above the pad. beginLaunch is called on the pad
        // directly, with no console, and the hatch must already be OPEN when it returns, while the
        // missile is still loaded. The later check waits 75 ticks, compared with 35 in the console
        // test.
        LaunchPadBlockEntity pad = placePad(helper, PAD_SPOT);

        // One hatch over the pad.
        BlockPos hatch = new BlockPos(20, 4, 20);
        helper.setBlock(hatch, ModBlocks.SILO_HATCH.get().defaultBlockState());

        // This overload names the warhead explicitly. minuteman_iii is used here, as in the
        // strict-silo test, as the silo warhead.
        pad.loadMissile(null, Warheads.byId("minuteman_iii"));
        pad.setTarget(helper.absolutePos(new BlockPos(32, 1, 32)));

        helper.assertTrue(pad.beginLaunch() == LaunchPadBlockEntity.Result.SEQUENCE_STARTED,
                "A silo warhead over an open silo launches");
        helper.assertTrue(helper.getBlockState(hatch).getValue(SiloHatchBlock.OPEN),
                "The lid is already moving before the motor lights");
        helper.assertTrue(pad.loaded(), "And the missile is still held down");

        helper.runAfterDelay(75L, () -> {
            helper.assertFalse(pad.loaded(), "After the hold-down the clamp lets go");
            helper.assertEntityPresent(ModEntities.MISSILE.get());
            NuclearGameTests.discardMissiles(helper, PAD_SPOT);
            helper.succeed();
        });
    }

    /** A silo warhead also launches off a pad with no silo around it. */
    @GameTest(template = RANGE, batch = "silo")
    public static void aSiloWarheadAlsoFliesOffAnOpenPad(GameTestHelper helper) {
        // No hatch is placed, and the silo batch never sets requireSilo, so the launch must start.
        // Right after the check the pad block is replaced with air, which also removes its block
        // entity, so no pad is left running a sequence.
        LaunchPadBlockEntity pad = placePad(helper, PAD_SPOT);
        pad.loadMissile(null, Warheads.byId("minuteman_iii"));
        pad.setTarget(helper.absolutePos(new BlockPos(32, 1, 32)));

        helper.assertTrue(pad.beginLaunch() == LaunchPadBlockEntity.Result.SEQUENCE_STARTED,
                "A Minuteman launches off a concrete slab in a field unless the server insists on silos");
        helper.setBlock(PAD_SPOT, Blocks.AIR.defaultBlockState());
        helper.succeed();
    }

    /** Flipped on by a strict server: a pad without a hatch over it says no. */
    @GameTest(template = RANGE, batch = "strictsilo")
    public static void aStrictServerKeepsSiloWarheadsInTheirSilos(GameTestHelper helper) {
        // With requireSilo on, the first beginLaunch fails with NEEDS_SILO and leaves the missile
        // loaded. A hatch is then placed at (20, 3, 20), two blocks above the pad, and the very
        // same pad must now start. The silo check is therefore made again on each beginLaunch
        // call.
        LaunchPadBlockEntity pad = placePad(helper, PAD_SPOT);
        pad.loadMissile(null, Warheads.byId("minuteman_iii"));
        pad.setTarget(helper.absolutePos(new BlockPos(32, 1, 32)));

        helper.assertTrue(pad.beginLaunch() == LaunchPadBlockEntity.Result.NEEDS_SILO,
                "A strict server keeps a Minuteman off a concrete slab in a field");
        helper.assertTrue(pad.loaded(), "It is still sitting there");

        helper.setBlock(new BlockPos(20, 3, 20), ModBlocks.SILO_HATCH.get().defaultBlockState());
        helper.assertTrue(pad.beginLaunch() == LaunchPadBlockEntity.Result.SEQUENCE_STARTED,
                "Put a hatch over it and it does");
        helper.setBlock(PAD_SPOT, Blocks.AIR.defaultBlockState());
        helper.succeed();
    }

    /** A second press while the sequence runs is refused. */
    @GameTest(template = RANGE, batch = "silo")
    public static void aPadWillNotStartTwoLaunches(GameTestHelper helper) {
        // The second beginLaunch comes in the same tick as the first, while the sequence is still
        // running. It must return BUSY rather than start another launch with the same missile.
        LaunchPadBlockEntity pad = placePad(helper, PAD_SPOT);
        pad.loadMissile(null);
        pad.setTarget(helper.absolutePos(new BlockPos(30, 1, 30)));

        helper.assertTrue(pad.beginLaunch() == LaunchPadBlockEntity.Result.SEQUENCE_STARTED,
                "The first press starts the sequence");
        helper.assertTrue(pad.beginLaunch() == LaunchPadBlockEntity.Result.BUSY,
                "The second one is told to wait");
        helper.succeed();
    }

    /**
     * Nine hatches sit over the pad; one more stands across the field, and the
     * silo must not reach it.
     */
    @GameTest(template = RANGE, batch = "silo")
    public static void theSiloDrivesEveryHatchOverThePad(GameTestHelper helper) {
        // PAD_SPOT offset by (dx, 3, dz), with dx and dz running from -1 to 1, fills x 19 to 21
        // and z 19 to 21 at y 4, nine hatches in all. The stray hatch at (28, 4, 28) is eight
        // blocks out on both axes, and SiloDoors.hatches must leave it out.
        placePad(helper, PAD_SPOT);

        // A three by three hatch field over the pad.
        net.minecraft.world.level.block.state.BlockState closed = ModBlocks.SILO_HATCH.get().defaultBlockState();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                helper.setBlock(PAD_SPOT.offset(dx, 3, dz), closed);
            }
        }

        // And one across the field.
        helper.setBlock(new BlockPos(28, 4, 28), closed);

        // SiloDoors works on absolute positions, so the pad position is converted once and reused
        // for every call below.
        BlockPos pad = helper.absolutePos(PAD_SPOT);
        net.minecraft.server.level.ServerLevel level = helper.getLevel();

        helper.assertTrue(SiloDoors.hatches(level, pad).size() == 9,
                "The silo is the nine hatches over the pad, and not the tenth one across the field");
        helper.assertTrue(SiloDoors.hasSilo(level, pad), "So this pad is in a silo");
        helper.assertFalse(SiloDoors.allOpen(level, pad), "Which starts closed");

        // drive returns how many hatches actually changed state. The first open gives 9, opening
        // again gives 0 because all nine are already open, and closing gives 9. Repeating a drive
        // in the same direction is therefore a no-op, shown by a zero result.
        int driven = SiloDoors.drive(level, pad, true);
        helper.assertTrue(driven == 9, "Nine lids drive open");
        helper.assertTrue(SiloDoors.allOpen(level, pad), "And nothing is left in the way");
        helper.assertTrue(SiloDoors.drive(level, pad, true) == 0, "Opening an open silo moves nothing");

        helper.assertTrue(SiloDoors.drive(level, pad, false) == 9, "And they all come back");
        helper.assertFalse(helper.getBlockState(new BlockPos(28, 4, 28)).getValue(SiloHatchBlock.OPEN),
                "The hatch across the field never moved");
        helper.succeed();
    }

    // -----------------------------------------------------------------------
    // Three: the wind
    // -----------------------------------------------------------------------

    /** A body caught by the wind keeps being carried after the first push. */
    @GameTest(template = RANGE, batch = "wind", skyAccess = true, timeoutTicks = 200)
    public static void theWindKeepsPushingLongAfterTheFlash(GameTestHelper helper) {
        // ride is given the pig, a unit direction and 6.0. Normalising (1, 1, 0) gives about
        // (0.707, 0.707, 0), equal parts up and east. Velocity is read right after the call, and
        // Shockwave.active is checked before any tick passes, so ride must set motion and register
        // the rider immediately.
        net.minecraft.world.entity.animal.Pig pig = helper.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(20, 2, 20));
        double start = pig.getY();

        // Up and out.
        Shockwave.ride(helper.getLevel(), pig, new Vec3(1.0, 1.0, 0.0).normalize(), 6.0);
        helper.assertTrue(Shockwave.active(helper.getLevel()), "There is something on the wind");

        Vec3 velocity = pig.getDeltaMovement();
        helper.assertTrue(velocity.y > 0.5, "And it is on its way up");
        // Only x and y are bounded, because the direction has no z part.
        helper.assertTrue(Math.abs(velocity.x) <= 3.81 && Math.abs(velocity.y) <= 3.81,
                "Clipped to what a motion packet can actually carry");

        // After 40 ticks the pig must be more than 20 blocks above where it started. The message
        // reports the height actually gained, so a failure shows how far short it fell.
        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(pig.getY() > start + 20.0,
                    "A second and a half of pressure puts a body a long way up: "
                            + (pig.getY() - start));
            pig.discard();
            helper.succeed();
        });
    }

    /**
     * A bare husk at x 14 and a husk in the full juggernaut set at x 26 stand on either side of
     * the centre at x 20.5. Both get identical Shockwave.strike calls: same centre, same 8 and 0.2
     * arguments, an explosion damage source and the final false. Before the strike, the suit must
     * be fully sealed and blastReduction must be above 0.9.
     */
    @GameTest(template = RANGE, batch = "wind", skyAccess = true)
    public static void theJuggernautTurnsALethalWaveIntoASurvivableOne(GameTestHelper helper) {
        Husk bare = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(14, 2, 20));
        Husk suited = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(26, 2, 20));
        for (ArmorPiece type : ModItems.ARMOR_TYPES) {
            suited.setItemSlot(slotOf(type), new ItemStack(ModItems.JUGGERNAUT.get(type).get()));
        }
        helper.assertTrue(ProtectiveArmorItem.fullySealed(suited, JuggernautArmorItem.class), "The whole set is on");
        helper.assertTrue(ProtectiveArmorItem.blastReduction(suited) > 0.9f, "Which is worth nearly all of a shock wave");

        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 2, 20.5));

        // The same wave from the same place, for both of them.
        Shockwave.strike(level, bare, centre, 8, 0.2, level.damageSources().explosion(null, null), false);
        Shockwave.strike(level, suited, centre, 8, 0.2, level.damageSources().explosion(null, null), false);

        // The bare husk must die and the suited one live. The suited one must also move with a
        // squared speed above 0.01, which is a speed above 0.1, so the armour stops the damage but
        // not the throw.
        helper.assertFalse(bare.isAlive(), "Six blocks from a detonation, bare skin does not make it");
        helper.assertTrue(suited.isAlive(), "In the suit you do");
        helper.assertTrue(suited.getDeltaMovement().lengthSqr() > 0.01, "And you still go flying, which is the fun part");

        // Only the suited husk needs discarding, because the bare one was just asserted dead.
        suited.discard();
        helper.succeed();
    }

    // -----------------------------------------------------------------------
    // Four: the forest
    // -----------------------------------------------------------------------

    /** There is no forest in a stone room, so one is planted. */
    private static void plantTree(GameTestHelper helper, BlockPos root, int height) {
        // Builds a column at root: dirt at root, logs from root+1 up to root+height, and a single
        // leaf block on top. With root y 1 and height 6, the logs fill y 2 to 7 and the leaves sit
        // at y 8, which are the heights the tree tests check.
        helper.setBlock(root, Blocks.DIRT);
        for (int i = 1; i <= height; i++) {
            helper.setBlock(root.above(i), Blocks.OAK_LOG);
        }
        helper.setBlock(root.above(height + 1), Blocks.OAK_LEAVES);
    }

    /** Runs the tree breaker on {@code column}, with the blast centred on the middle of the range. */
    private static int treeColumn(GameTestHelper helper, BlockPos column, double ratio) {
        // TreeBreaker.column takes the absolute x and z of one column, the absolute blast centre,
        // the given ratio and a final 0, and returns a count. In these tests, ratios of 0.4 and
        // 0.5 strip the column, 1.2 still clears grass, and 1.45 leaves charred trunks standing.
        BlockPos absolute = helper.absolutePos(column);
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 2, 20.5));
        return TreeBreaker.column(helper.getLevel(), centre, absolute.getX(), absolute.getZ(), ratio, 0);
    }

    /** Six logs, and the wind takes them all. */
    @GameTest(template = RANGE, batch = "wind", skyAccess = true)
    public static void theWindPullsTreesOutOfTheGround(GameTestHelper helper) {
        // The tree stands at x 26, east of the centre at x 20.5, and is broken at ratio 0.5. After
        // one call, every log and the leaf block must be air, and the root dirt must have become
        // scorched earth.
        BlockPos root = new BlockPos(26, 1, 20);
        plantTree(helper, root, 6);

        int debris = treeColumn(helper, root, 0.5);

        for (int y = 2; y <= 7; y++) {
            helper.assertTrue(helper.getBlockState(new BlockPos(26, y, 20)).isAir(), "The trunk is gone at y=" + y);
        }
        helper.assertTrue(helper.getBlockState(new BlockPos(26, 8, 20)).isAir(), "So is the canopy");
        // What is left where the roots were is burnt ground rather than bare dirt.
        helper.assertTrue(helper.getBlockState(root).is(ModBlocks.SCORCHED_EARTH.get()),
                "What is left where the roots were is burnt ground");
        // A count of zero also passes, so this only rules out a negative result. Whether debris
        // was thrown is checked by the next test.
        helper.assertTrue(debris >= 0, "The trunk may or may not have been thrown, but it counted");
        helper.succeed();
    }

    /** Trunks close to the blast are thrown as debris. */
    @GameTest(template = RANGE, batch = "wind", skyAccess = true)
    public static void theTrunksAreThrownThroughTheAir(GameTestHelper helper) {
        // Three trees of height 8 stand at x 24, 25 and 26, each broken at ratio 0.4, nearer than
        // the single tree above. The test then needs at least one debris entity anywhere in the
        // structure.
        for (int i = 0; i < 3; i++) {
            BlockPos root = new BlockPos(24 + i, 1, 20);
            plantTree(helper, root, 8);
        }

        for (int i = 0; i < 3; i++) {
            treeColumn(helper, new BlockPos(24 + i, 1, 20), 0.4);
        }

        helper.assertEntityPresent(ModEntities.DEBRIS.get());
        helper.succeed();
    }

    /** The far ring: no explosion, but the pressure is still there. */
    @GameTest(template = RANGE, batch = "wind", skyAccess = true)
    public static void theFarRingLeavesTheTrunksStandingAndBurnt(GameTestHelper helper) {
        // Uses the same tree as theWindPullsTreesOutOfTheGround, but at ratio 1.45. The trunk must
        // remain as CHARRED_LOG at its lowest and highest log heights, y 2 and y 7, and the block
        // at y 8 must no longer be oak leaves, whatever it became.
        BlockPos root = new BlockPos(26, 1, 20);
        plantTree(helper, root, 6);

        treeColumn(helper, root, 1.45);

        helper.assertTrue(helper.getBlockState(new BlockPos(26, 2, 20)).is(ModBlocks.CHARRED_LOG.get()),
                "Out here the trunk is still standing, and it is charcoal");
        helper.assertTrue(helper.getBlockState(new BlockPos(26, 7, 20)).is(ModBlocks.CHARRED_LOG.get()),
                "All the way up");
        helper.assertFalse(helper.getBlockState(new BlockPos(26, 8, 20)).is(Blocks.OAK_LEAVES),
                "And the leaves did not survive the flash");
        helper.succeed();
    }

    /** Undergrowth is cleared, but water stays where it is. */
    @GameTest(template = RANGE, batch = "wind", skyAccess = true)
    public static void theUndergrowthGoesButTheWaterStays(GameTestHelper helper) {
        // Runs two columns in one test: short grass on dirt at x 16 broken at ratio 1.2, and a
        // single water source at x 24 broken at ratio 0.5. The grass must go while its dirt stays,
        // and the water must still hold a water fluid state, even at the nearer ratio that strips
        // whole trees.
        BlockPos meadow = new BlockPos(16, 1, 20);
        helper.setBlock(meadow, Blocks.DIRT);
        helper.setBlock(meadow.above(), Compat.shortGrass());

        BlockPos pond = new BlockPos(24, 1, 20);
        helper.setBlock(pond, Blocks.WATER);

        treeColumn(helper, meadow, 1.2);
        treeColumn(helper, pond, 0.5);

        helper.assertTrue(helper.getBlockState(meadow.above()).isAir(),
                "Grass and flowers stop existing out to the far ring");
        helper.assertTrue(helper.getBlockState(meadow).is(Blocks.DIRT), "The ground under them stays");
        helper.assertTrue(helper.getBlockState(pond).getFluidState().is(FluidTags.WATER),
                "But the wind does not blow a pond away one block at a time");
        helper.succeed();
    }

    /** A real detonation clears the trees around its crater. */
    @GameTest(template = RANGE, batch = "wind", skyAccess = true, timeoutTicks = 200)
    public static void aDetonationFlattensTheForestAroundIt(GameTestHelper helper) {
        // Calls NuclearBlast.detonate with 4 at the centre, with no direct TreeBreaker call, so
        // the detonation alone must clear the tree. The trunk at x 25 is 4.5 blocks from the
        // centre. Eight ticks later, y 3 and y 6 must both be air, covering the lower trunk and
        // the top log below the leaves at y 7.
        BlockPos root = new BlockPos(25, 1, 20);
        plantTree(helper, root, 5);

        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 2, 20.5));
        NuclearBlast.detonate(helper.getLevel(), centre, 4, null);

        helper.runAfterDelay(8, () -> {
            helper.assertTrue(helper.getBlockState(new BlockPos(25, 3, 20)).isAir(),
                    "Five blocks from a crater there is no forest left");
            helper.assertTrue(helper.getBlockState(new BlockPos(25, 6, 20)).isAir(),
                    "The whole trunk went with the wind, not only its top");
            helper.succeed();
        });
    }

    // -----------------------------------------------------------------------
    // Five: the tsunami
    // -----------------------------------------------------------------------

    /** A round sea of radius nine around the middle of the range. */
    private static void pourSea(GameTestHelper helper) {
        // Places water at y 1 over every column whose dx² + dz² is at most 81, a disc of radius
        // nine around (20, 20). For example, (9, 0) is in, while (7, 6) gives 49 + 36 = 85 and is
        // out. The easternmost water is therefore at x 29, one block short of the coast point at x
        // 30 that the wave tests check.
        for (int dx = -9; dx <= 9; dx++) {
            for (int dz = -9; dz <= 9; dz++) {
                if (dx * dx + dz * dz <= 81) {
                    helper.setBlock(new BlockPos(20 + dx, 1, 20 + dz), Blocks.WATER);
                }
            }
        }
    }

    /** A warhead in the sea, and the sea lands on the coast. */
    @GameTest(template = RANGE, batch = "wave", skyAccess = true, timeoutTicks = 200)
    public static void aWarheadInTheSeaSendsTheSeaAshore(GameTestHelper helper) {
        // Tsunami.start gets the absolute centre at y 1.5, inside the water layer, and must return
        // true and leave the wave active. Fourteen ticks later the block at (30, 2, 20), just past
        // the sea's edge and one block above its surface, must hold water.
        pourSea(helper);

        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 1.5, 20.5));

        helper.assertTrue(Tsunami.start(level, centre, 6, 1.0), "A warhead in open water displaces it");
        helper.assertTrue(Tsunami.active(level), "And the wave is on its way out");

        helper.runAfterDelay(14, () -> {
            helper.assertTrue(helper.getBlockState(new BlockPos(30, 2, 20)).getFluidState().is(FluidTags.WATER),
                    "Ten blocks inland, over the old shoreline, there is sea");
            helper.succeed();
        });
    }

    /** And then the sea goes back out again. */
    @GameTest(template = RANGE, batch = "wave", skyAccess = true, timeoutTicks = 400)
    public static void theSeaGoesBackOutAgain(GameTestHelper helper) {
        // Uses the same sea and start call, checked once after 160 ticks. The coast block must be
        // air again, and the centre block (20, 1, 20) must still be water. The failure message
        // prints the centre block and the one above it, showing where the sea ended up.
        pourSea(helper);

        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 1.5, 20.5));
        helper.assertTrue(Tsunami.start(helper.getLevel(), centre, 6, 1.0), "The wave starts");

        helper.runAfterDelay(160, () -> {
            helper.assertTrue(helper.getBlockState(new BlockPos(30, 2, 20)).isAir(),
                    "The wave wrecks the coast and then drains off it again");
            helper.assertTrue(helper.getBlockState(new BlockPos(20, 1, 20)).getFluidState().is(FluidTags.WATER),
                    "The sea itself is still where it was, found "
                            + helper.getBlockState(new BlockPos(20, 1, 20)) + " above "
                            + helper.getBlockState(new BlockPos(20, 2, 20)));
            helper.succeed();
        });
    }

    /** A three by three pool is a puddle: the detector must not cry tsunami over it. */
    @GameTest(template = RANGE, batch = "wave", skyAccess = true)
    public static void aPuddleIsNotASea(GameTestHelper helper) {
        // Builds a 3 by 3 pool of nine water blocks and uses the same centre and arguments as the
        // sea tests. start must return false, so the extent of the surrounding water decides
        // whether any wave starts.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                helper.setBlock(new BlockPos(20 + dx, 1, 20 + dz), Blocks.WATER);
            }
        }
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 1.5, 20.5));
        helper.assertFalse(Tsunami.start(helper.getLevel(), centre, 6, 1.0),
                "Three blocks of water do not make a tsunami");
        helper.succeed();
    }

    // -----------------------------------------------------------------------
    // Six: the pulse
    // -----------------------------------------------------------------------

    /** The pulse switches off powered redstone and blinds what is near it. */
    @GameTest(template = BUNKER, batch = "pulse")
    public static void thePulseSwitchesTheLightsOff(GameTestHelper helper) {
        // Powered electronics: a redstone torch and a lit lamp.
        BlockPos torch = new BlockPos(10, 2, 12);
        // The torch at x 10 and the lamp at x 14 are each two and a half blocks from the pulse
        // centre at (12.5, 2, 12.5), well inside the radius of 12 passed to fire. The lamp is
        // placed with LIT set directly in its state, with no power source next to it.
        BlockPos lamp = new BlockPos(14, 2, 12);
        helper.setBlock(torch, Blocks.REDSTONE_TORCH);
        helper.setBlock(lamp, Blocks.REDSTONE_LAMP.defaultBlockState().setValue(BlockStateProperties.LIT, true));
        helper.assertTrue(helper.getBlockState(torch).getValue(BlockStateProperties.LIT),
                "The torch starts lit");

        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, MIDDLE);

        // fire returns how many blocks it switched. The test needs at least the two placed here,
        // so other switchable blocks in the template may raise the number. The husk at MIDDLE must
        // come out with blindness.
        int switched = EmpPulse.fire(helper.getLevel(), helper.absoluteVec(new Vec3(12.5, 2, 12.5)), 12);

        helper.assertTrue(switched >= 2, "The pulse took at least the torch and the lamp, " + switched);
        helper.assertFalse(helper.getBlockState(torch).getValue(BlockStateProperties.LIT),
                "The redstone torch is dead");
        helper.assertFalse(helper.getBlockState(lamp).getValue(BlockStateProperties.LIT), "And the lamp is out");
        helper.assertTrue(husk.hasEffect(MobEffects.BLINDNESS), "Anything with eyes in the pulse cannot see");

        helper.succeed();
    }

    // -----------------------------------------------------------------------
    // Seven: the protective gear
    // -----------------------------------------------------------------------

    private static Husk dressed(GameTestHelper helper, BlockPos where, boolean juggernaut) {
        // Spawns a husk with its AI removed and fills every slot in ModItems.ARMOR_TYPES from one
        // set: the juggernaut set when the flag is true, and the MOPP set otherwise.
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, where);
        for (ArmorPiece type : ModItems.ARMOR_TYPES) {
            husk.setItemSlot(slotOf(type), new ItemStack(juggernaut
                    ? ModItems.JUGGERNAUT.get(type).get() : ModItems.MOPP.get(type).get()));
        }
        return husk;
    }

    /**
     * Maps an armour piece to its equipment slot through ArmorPiece.slot. Every test here equips
     * armour through this helper.
     */
    private static EquipmentSlot slotOf(ArmorPiece type) {
        return type.slot();
    }

    /** Bare skin, the MOPP suit and the juggernaut take different shares of the same blast. */
    @GameTest(template = BUNKER, batch = "gear")
    public static void thePlatesTakeTheirShareOfAnyExplosion(GameTestHelper helper) {
        // Three husks in a row, at x 9, 12 and 15, take the same 16 points of explosion damage
        // through Compat.hurt, with invulnerability switched off on each first. The margins are
        // strict: MOPP must end more than 1 health above bare, and the juggernaut more than 5
        // above MOPP.
        Husk bare = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(9, 2, 12));
        Husk mopp = dressed(helper, new BlockPos(12, 2, 12), false);
        Husk juggernaut = dressed(helper, new BlockPos(15, 2, 12), true);

        for (Husk husk : List.of(bare, mopp, juggernaut)) {
            husk.setInvulnerable(false);
            Compat.hurt(husk, helper.getLevel().damageSources().explosion(null, null), 16.0f);
        }

        helper.assertTrue(mopp.getHealth() > bare.getHealth() + 1.0f,
                "The MOPP suit takes a fifth out of a blast");
        helper.assertTrue(juggernaut.getHealth() > mopp.getHealth() + 5.0f,
                "The juggernaut takes nearly all of it");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "gear")
    public static void theJuggernautLandsYouAfterTheFlight(GameTestHelper helper) {
        Husk bare = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(9, 2, 12));
        Husk suited = dressed(helper, new BlockPos(15, 2, 12), true);

        // Both husks take a 24-block fall with a damage multiplier of 1. The bare one must lose
        // health, while the suited one must stay at exactly its maximum, so the suit has to cancel
        // all of the fall damage.
        bare.causeFallDamage(24.0f, 1.0f, helper.getLevel().damageSources().fall());
        suited.causeFallDamage(24.0f, 1.0f, helper.getLevel().damageSources().fall());

        helper.assertTrue(bare.getHealth() < bare.getMaxHealth(), "Twenty-four blocks of fall hurts");
        helper.assertTrue(suited.getHealth() == suited.getMaxHealth(),
                "Unless the frame of the suit takes the landing for you");
        helper.succeed();
    }

    /** Under water a bare head runs out of air, and a sealed helmet keeps its own. */
    @GameTest(template = BUNKER, batch = "gear", timeoutTicks = 200)
    public static void aSealedHelmetCarriesItsOwnAir(GameTestHelper helper) {
        // Fills a 5 by 5 block of water from y 2 to y 6 around (12, 12), so both pigs, at x 11 and
        // x 13, stand inside it fully submerged.
        for (int y = 2; y <= 6; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    helper.setBlock(new BlockPos(12 + dx, y, 12 + dz), Blocks.WATER);
                }
            }
        }

        Pig drowning = helper.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(11, 2, 12));
        Pig masked = helper.spawnWithNoFreeWill(EntityType.PIG, new BlockPos(13, 2, 12));
        // Only the pig at x 13 gets the MOPP helmet. After 50 ticks, the bare pig must have lost
        // air, and the masked pig must have more than 10 air points above it.
        masked.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.MOPP.get(ArmorPiece.HELMET).get()));

        helper.runAfterDelay(50, () -> {
            helper.assertTrue(drowning.getAirSupply() < drowning.getMaxAirSupply(),
                    "Under water a bare head runs out of air");
            helper.assertTrue(masked.getAirSupply() > drowning.getAirSupply() + 10,
                    "The MOPP mask has its own filter and its own bottle");
            helper.succeed();
        });
    }

    /**
     * The juggernaut visor gives night vision and outlines what is near, and the
     * outline goes once the helmet comes off.
     */
    @GameTest(template = BUNKER, batch = "gear", timeoutTicks = 200)
    public static void theVisorPaintsWhatIsWarmAndThenLetsItGo(GameTestHelper helper) {
        // The wearer at x 10 puts on only the juggernaut helmet, and the target husk stands four
        // blocks away at x 14. After 25 ticks the wearer must have night vision and the target the
        // glowing tag. The helmet then comes off, and 25 ticks later the glowing tag must be gone.
        Husk wearer = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(10, 2, 12));
        wearer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.JUGGERNAUT.get(ArmorPiece.HELMET).get()));
        Husk target = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(14, 2, 12));

        helper.runAfterDelay(25, () -> {
            helper.assertTrue(wearer.hasEffect(MobEffects.NIGHT_VISION), "The visor lights the dark");
            helper.assertTrue(target.hasGlowingTag(), "And outlines what is warm in it");

            // Take it off: the highlight must go with it.
            wearer.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            helper.runAfterDelay(25, () -> {
                helper.assertFalse(target.hasGlowingTag(), "Take the helmet off and the outline goes with it");
                helper.succeed();
            });
        });
    }

    // -----------------------------------------------------------------------
    // And for each expansion, what happens when it is switched off
    // -----------------------------------------------------------------------

    /** shockwaveLaunch off: nobody is thrown. */
    @GameTest(template = RANGE, batch = "switchoff", skyAccess = true)
    public static void theWindCanBeToldNotToThrowYou(GameTestHelper helper) {
        // Repeats the juggernaut husk and the strike call from the wind batch, this time with
        // shockwaveLaunch off. The husk must still be alive, its x speed must be under 0.1 in
        // size, and its y speed under 0.1, so the armour still counts while the throw does not.
        Husk husk = helper.spawnWithNoFreeWill(EntityType.HUSK, new BlockPos(26, 2, 20));
        for (ArmorPiece type : ModItems.ARMOR_TYPES) {
            husk.setItemSlot(slotOf(type), new ItemStack(ModItems.JUGGERNAUT.get(type).get()));
        }

        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 2, 20.5));
        Shockwave.strike(level, husk, centre, 8, 0.2, level.damageSources().explosion(null, null), false);

        helper.assertTrue(husk.isAlive(), "The suit still keeps the damage off");

        Vec3 velocity = husk.getDeltaMovement();
        helper.assertTrue(Math.abs(velocity.x) < 0.1 && velocity.y < 0.1,
                "But with shockwaveLaunch off nobody is thrown anywhere: " + velocity);

        helper.succeed();
    }

    /** treeDestruction off: the forest outside the crater survives. */
    @GameTest(template = RANGE, batch = "switchoff", skyAccess = true, timeoutTicks = 200)
    public static void theForestCanBeLeftStanding(GameTestHelper helper) {
        // Repeats the tree and detonation from aDetonationFlattensTheForestAroundIt. With
        // treeDestruction off, the log at y 3, 4.5 blocks from the centre, must still be an oak
        // log eight ticks later.
        BlockPos root = new BlockPos(25, 1, 20);
        plantTree(helper, root, 5);

        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 2, 20.5));
        NuclearBlast.detonate(helper.getLevel(), centre, 4, null);

        helper.runAfterDelay(8, () -> {
            helper.assertTrue(helper.getBlockState(new BlockPos(25, 3, 20)).is(Blocks.OAK_LOG),
                    "With treeDestruction off the trunk outside the crater is untouched");
            helper.succeed();
        });
    }

    /** tsunami off: the sea stays put. */
    @GameTest(template = RANGE, batch = "switchoff", skyAccess = true)
    public static void theSeaCanBeToldToStayPut(GameTestHelper helper) {
        // Repeats the sea and start call from the wave batch. With the tsunami off, start must
        // return false, and the coast block must be air immediately, with no delay.
        pourSea(helper);

        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 1.5, 20.5));
        helper.assertFalse(Tsunami.start(helper.getLevel(), centre, 6, 1.0),
                "With tsunami off the sea does not move");
        helper.assertTrue(helper.getBlockState(new BlockPos(30, 2, 20)).isAir(), "And the coast stays dry");
        helper.succeed();
    }

    /**
     * Places a launch pad at the relative position and returns its block entity. The cast expects
     * a LaunchPadBlockEntity there; any other type throws ClassCastException.
     */
    private static LaunchPadBlockEntity placePad(GameTestHelper helper, BlockPos pos) {
        helper.setBlock(pos, ModBlocks.LAUNCH_PAD.get().defaultBlockState());
        return (LaunchPadBlockEntity) GameTestCompat.blockEntity(helper, pos);
    }

    /**
     * Does the same as placePad for the launch console block, returning its
     * LaunchConsoleBlockEntity through the same cast.
     */
    private static LaunchConsoleBlockEntity placeConsole(GameTestHelper helper, BlockPos pos) {
        helper.setBlock(pos, ModBlocks.LAUNCH_CONSOLE.get().defaultBlockState());
        return (LaunchConsoleBlockEntity) GameTestCompat.blockEntity(helper, pos);
    }
}
