package com.alletia.gametest;

import com.alletia.NuclearConfig;
import com.alletia.block.entity.LaunchConsoleBlockEntity;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.registry.ModBlocks;
import com.alletia.system.NuclearBlast;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;
import com.alletia.warhead.Warheads;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Gametests for the nuclear overhaul: one missile per pad, missiles that are
 * drawn the size of their warhead, and area weapons that reshape the ground.
 */
public class NuclearOverhaulTests {

    private static final String RANGE = "range";
    private static final String BUNKER = "bunker";

    @BeforeBatch(batch = "area")
    public static void beforeArea(ServerLevel level) { NuclearGameTests.shrinkWarhead(4, 16);
        ((GameRules.BooleanValue)(Object)level.getGameRules().getRule(GameRules.RULE_MOBGRIEFING)).set(true, level.getServer());
        NuclearGameTests.setFlag(NuclearConfig.TERRAIN_DAMAGE, true);
        NuclearGameTests.setFlag(NuclearConfig.START_FIRES,
                                        false);
    }

    @AfterBatch(batch = "area")
    public static void afterArea(ServerLevel level) {
        // START_FIRES is restored before cleanUp runs on the level.
        NuclearGameTests.restore(NuclearConfig.START_FIRES);
        NuclearGameTests.cleanUp(level);
    }

    // --- Launching -------------------------------------------------------

    /**
     * Every missile goes on the clamp of its own pad and starts its launch
     * sequence towards a shared target.
     */
    @GameTest(template = RANGE, batch = "silo")
    public static void everyMissileLeavesAnOpenPad(GameTestHelper helper) {
        // One pad per missile, laid out in rows of six, six blocks apart.
        var missiles = Warheads.missiles();
        // The pad layout is built for this count; if the list changes, this assert fails before
        // any pad is placed.
        helper.assertTrue(missiles.size() == 26, "Twenty-six missiles to try, found " + missiles.size());

        // Targets are stored in world coordinates, so the aim is converted from template-relative
        // coordinates first.
        BlockPos aim = helper.absolutePos(new BlockPos(20, 1, 20));
        int row = 0;
        for (var w : missiles) {
            // Pads go six to a row, six blocks apart; missile 25 (the 26th) lands at x = 2 + 1*6 =
            // 8, z = 2 + 4*6 = 26.
            BlockPos pad = new BlockPos(2 + (row % 6) * 6, 1, 2 + (row / 6) * 6);
            row++;
            helper.setBlock(pad, ModBlocks.LAUNCH_PAD.get().defaultBlockState());
            var be = (LaunchPadBlockEntity) GameTestCompat.blockEntity(helper, pad);

            helper.assertTrue(be.loadMissile(null, w), w.id() + " goes on the clamp");
            be.setTarget(aim);

            var result = be.beginLaunch();
            helper.assertTrue(result == LaunchPadBlockEntity.Result.SEQUENCE_STARTED,
                    w.id() + " launches from an open pad, got " + result);
        }

        // Take the pads down again.
        row = 0;
        // This must repeat the layout formula above exactly, or some pads are left standing after
        // the test.
        for (int i = 0; i < missiles.size(); i++) {
            helper.setBlock(new BlockPos(2 + (i % 6) * 6, 1, 2 + (i / 6) * 6), Blocks.AIR.defaultBlockState());
        }
        // This clears the entities left in the test area before the test succeeds.
        helper.killAllEntities();
        helper.succeed();
    }

    /**
     * A pad with no target of its own takes the target of a nearby launch
     * console and keeps it.
     */
    @GameTest(template = RANGE, batch = "silo")
    public static void aPadWithoutATargetBorrowsTheConsoles(GameTestHelper helper) {
        BlockPos pad = new BlockPos(20, 1, 20);
        helper.setBlock(pad, ModBlocks.LAUNCH_PAD.get().defaultBlockState());
        var padBe = (LaunchPadBlockEntity) GameTestCompat.blockEntity(helper, pad);
        padBe.loadMissile(null, Warheads.byId("topol_m"));

        // No target of the pad's own: the console supplies it.
        BlockPos console = new BlockPos(23, 1, 20);
        helper.setBlock(console, ModBlocks.LAUNCH_CONSOLE.get().defaultBlockState());
        var consoleBe = (LaunchConsoleBlockEntity) GameTestCompat.blockEntity(helper, console);
        BlockPos aim = new BlockPos(34, 1, 34);
        consoleBe.setTarget(helper.absolutePos(aim));

        // The pad has no target of its own at this point, so a started sequence shows that the
        // console's target was used.
        var result = padBe.beginLaunch();
        helper.assertTrue(result == LaunchPadBlockEntity.Result.SEQUENCE_STARTED,
                "Redstone on a pad with no target of its own uses the console's numbers");
        // Both sides are absolute positions, because the console was given the absolute aim.
        helper.assertTrue(helper.absolutePos(aim).equals(padBe.target()),
                "And the pad now remembers them");
        helper.setBlock(pad, Blocks.AIR.defaultBlockState());
        helper.killAllEntities();
        helper.succeed();
    }

    // --- The shape of the thing in the air -------------------------------

    /**
     * A freshly created missile starts centred on the missile drawn standing
     * on the clamp.
     */
    @GameTest(template = BUNKER, batch = "arsenal")
    public static void aMissileLiftsOffWhereItWasDrawn(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pad = helper.absolutePos(new BlockPos(12, 1, 12));
        for (var w : Warheads.missiles()) {
            MissileEntity m = MissileEntity.create(level, pad, pad.offset(200, 0, 0), null, w);
            // The expected height is the pad top plus half the drawn length. A length of 4.0 gives
            // pad.getY() + 2.5.
            double draw = pad.getY() + 0.5 + WarheadShape.displayLength(w) / 2.0;
            helper.assertTrue(Math.abs(m.getY() - draw) < 1.0e-6,
                    w.id() + " starts centred on the missile standing on the clamp");
            // Each test missile is discarded so it does not stay in the level.
            m.discard();
        }
        helper.succeed();
    }

    /**
     * Display lengths in blocks grow with the warhead, and every missile fits
     * in a silo.
     */
    @GameTest(template = BUNKER, batch = "arsenal")
    public static void biggerWarheadsAreDrawnBigger(GameTestHelper helper) {
        double davy = WarheadShape.displayLength(Warheads.byId("davy_crockett"));
        double fatMan = WarheadShape.displayLength(Warheads.byId("fat_man"));
        double tsar = WarheadShape.displayLength(Warheads.byId("tsar_bomba"));
        double doomsday = WarheadShape.displayLength(Warheads.byId("oblivion_g1000"));

        // In blocks: even the smallest is about a block long.
        helper.assertTrue(davy >= 0.95, "Even a hand charge is a block long, not a pebble: " + davy);
        helper.assertTrue(davy < fatMan && fatMan < tsar && tsar < doomsday,
                "Bigger craters are drawn bigger: " + davy + " < " + fatMan + " < " + tsar + " < " + doomsday);
        helper.assertTrue(tsar > 2.5, "A Tsar Bomba is a few blocks of bomb: " + tsar);

        // Whatever it is, it fits in the silo.
        for (var w : Warheads.missiles()) {
            double length = WarheadShape.displayLength(w);
            helper.assertTrue(length >= 3.4 && length <= 5.4,
                    w.id() + " stands in a silo under hatches six blocks up: " + length);
        }
        helper.succeed();
    }

    /**
     * The area weapons erase squares measured in hundreds of blocks. They are
     * placed rather than flown; only one ICBM carries an area warhead.
     */
    @GameTest(template = BUNKER, batch = "arsenal")
    public static void theCataclysmsAreMeasuredInHundredsOfBlocks(GameTestHelper helper) {
        var area = Warheads.of(Warhead.Category.CATACLYSM);
        helper.assertTrue(area.size() == 3, "Three area weapons");

        // The list is sorted so the assert does not depend on the order Warheads.of returns. Radii
        // of 250, 375 and 500 give these sides.
        int[] sides = area.stream().mapToInt(w -> w.radius() * 2).sorted().toArray();
        helper.assertTrue(sides[0] == 500 && sides[1] == 750 && sides[2] == 1000,
                "They erase 500x500, 750x750 and 1000x1000 squares");

        // Placement, not flight.
        for (var w : area) {
            helper.assertTrue(w.isCataclysmic() && !w.isMissile(), w.id() + " is placed, not flown");
        }

        // And there is one ICBM that carries an area warhead.
        var embarrass = Warheads.byId("doomsday_d600");
        // The null check comes first, so a missing id fails the assert instead of throwing.
        helper.assertTrue(embarrass != null && embarrass.isMissile() && embarrass.isCataclysmic(),
                "And one ICBM carries a 600x600 area warhead");
        helper.succeed();
    }

    /**
     * Ordinary bombs are capped by maxBlastRadius, area weapons by their own
     * maxCataclysmRadius.
     */
    @GameTest(template = BUNKER, batch = "arsenal")
    public static void cataclysmsHaveTheirOwnCeiling(GameTestHelper helper) {
        int ordinary = NuclearConfig.number(NuclearConfig.MAX_BLAST_RADIUS);
        int area = NuclearConfig.number(NuclearConfig.MAX_CATACLYSM_RADIUS);

        // An ordinary bomb is held to the normal ceiling...
        helper.assertTrue(NuclearBlast.cappedRadius(140) == Math.min(140, ordinary),
                "A Tsar Bomba is held to maxBlastRadius");
        // ...and an area weapon to its own.
        helper.assertTrue(NuclearBlast.cappedRadius(500) == Math.min(500, area),
                "A 1000x1000 bomb is held to maxCataclysmRadius instead");
        // The second condition lets the test pass when maxCataclysmRadius is configured below 160,
        // where the capped area bomb need not be the larger one.
        helper.assertTrue(NuclearBlast.cappedRadius(500) > NuclearBlast.cappedRadius(140)
                        || area < 160,
                "So it stays the bigger bomb");
        helper.succeed();
    }

    /**
     * A bowl, not a shaft. Ground zero is tens of blocks down, the middle is
     * level with ground zero, and the floor rises to a rim without ever
     * dipping on the way out.
     */
    @GameTest(template = BUNKER, batch = "arsenal")
    public static void anAreaCraterIsABowlNotAShaft(GameTestHelper helper) {
        // The first argument is a fraction of the radius, from 0 at ground zero out towards 1.
        // Results are heights relative to ground zero, and negative means below it.
        double centre = NuclearBlast.cataclysmFloor(0.0, 500);
        double inner = NuclearBlast.cataclysmFloor(0.5, 500);
        double plain = NuclearBlast.cataclysmFloor(0.74, 500);
        double rim = NuclearBlast.cataclysmFloor(0.99, 500);

        helper.assertTrue(centre < -40.0 && centre >= -70.0,
                "Ground zero is a bowl tens of blocks deep: " + centre);
        helper.assertTrue(inner > centre && inner < 0.0,
                "Shallower half way out: " + inner);
        helper.assertTrue(Math.abs(plain) < 1.0,
                "Level with ground zero across the middle: " + plain);
        helper.assertTrue(rim > 20.0,
                "And the rim rises instead of ending in a cliff: " + rim);

        // The floor only ever rises towards the edge; nowhere does it dip.
        double previous = centre;
        // This samples fractions 0.01 to 1.00. The 1e-9 slack accepts equal neighbours on the flat
        // middle.
        for (int step = 1; step <= 100; step++) {
            double at = NuclearBlast.cataclysmFloor(step / 100.0, 500);
            helper.assertTrue(at >= previous - 1.0e-9, "The floor never dips on the way out");
            previous = at;
        }
        helper.succeed();
    }

    /**
     * The chunks a blast touches are listed quickly, starting at ground zero's
     * chunk and walking outwards.
     */
    @GameTest(template = BUNKER, batch = "arsenal")
    public static void theBlastWorksOutwardsAChunkAtATime(GameTestHelper helper) {
        Vec3 centre = new Vec3(1000.5, 64.0, -2000.5);
        long started = System.nanoTime();
        long[] chunks = NuclearBlast.chunksWithin(centre, 650.0);
        // This is wall-clock time, so the 500 ms bound depends on the machine running the test.
        long millis = (System.nanoTime() - started) / 1_000_000L;

        helper.assertTrue(millis < 500L, "Ordering the chunks of a 1000-block blast is quick: " + millis + " ms");
        // pi * (650/16)^2 is about 5200.
        helper.assertTrue(chunks.length > 4000 && chunks.length < 6500,
                "About pi * 40^2 chunks for a 650-block reach, found " + chunks.length);

        ChunkPos first = new ChunkPos(chunks[0]);
        // BlockPos.containing floors each axis, giving (1000, 64, -2001), which is chunk (62,
        // -126).
        helper.assertTrue(first.equals(new ChunkPos(net.minecraft.core.BlockPos.containing(centre))),
                "Ground zero's chunk goes first");

        // And the order really is outwards: no chunk lies more than twelve
        // blocks nearer than the farthest one listed before it.
        double lastRing = -1.0;
        for (long packed : chunks) {
            ChunkPos at = new ChunkPos(packed);
            // getMiddleBlockX/Z return the chunk's centre block; adding 0.5 measures from that
            // block's centre in world blocks.
            double ring = Math.hypot(at.getMiddleBlockX() + 0.5 - centre.x, at.getMiddleBlockZ() + 0.5 - centre.z);
            helper.assertTrue(ring >= lastRing - 12.0, "And the order walks outwards");
            // lastRing holds the farthest distance seen so far, so a chunk may sit up to 12 blocks
            // nearer than it without failing.
            lastRing = Math.max(lastRing, ring);
        }
        helper.succeed();
    }

    /**
     * An area blast carves everything inside its radius down to the floor and
     * leaves what is outside standing.
     */
    @GameTest(template = RANGE, batch = "area", skyAccess = true, timeoutTicks = 200)
    public static void anAreaBlastSweepsEverythingDownToTheFloor(GameTestHelper helper) {
        // One stone pillar inside the crater, one outside it.
        for (int y = 1; y <= 8; y++) {
            // Block centre x = 26.5 is 6 blocks from the blast centre at 20.5, inside radius 12;
            // the pillar at 38.5 is 18 out.
            helper.setBlock(new BlockPos(26, y, 20), Blocks.STONE);
            helper.setBlock(new BlockPos(38, y, 20), Blocks.STONE);
        }
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 1.5, 20.5));
        var wave = NuclearBlast.detonateArea(helper.getLevel(), centre, 12, null);
        helper.assertTrue(wave.cataclysm(), "It carves like an area weapon");

        // succeedWhen retries every tick after the 20-tick delay until the checks pass or the
        // 200-tick timeout runs out, so the carve does not have to finish by tick 20.
        helper.runAfterDelay(20L, () -> helper.succeedWhen(() -> {
            // This is checked first, so the blocks are only inspected once carving has stopped.
            helper.assertFalse(wave.carving(), "A twelve-block area crater is finished within a second");
            for (int y = 2; y <= 8; y++) {
                helper.assertTrue(helper.getBlockState(new BlockPos(26, y, 20)).isAir(),
                        "The pillar inside the crater is gone at y=" + y);
            }
            helper.assertTrue(helper.getBlockState(new BlockPos(38, 4, 20)).is(Blocks.STONE),
                    "The pillar outside it still stands");
        }));
    }
}
