package com.alletia.gametest;

import com.alletia.block.LauncherFrameBlock;
import com.alletia.block.MissileLauncherBlock;
import com.alletia.block.entity.MissileLauncherBlockEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.launcher.FireSolution;
import com.alletia.launcher.LauncherGeometry;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModItems;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Launcher tests.</b>
 *
 * <p>Covers the launcher's multiblock deck, the fire-control maths, the
 * turret's slew and the release of the missile along the rail.
 */
public class LauncherTests {

    /**
     * Template names without a namespace are resolved under "alletia:" when the tests are
     * collected.
     */
    private static final String RANGE = "range";

    /** Where the launcher is placed inside the range template. */
    private static final BlockPos CENTRE = new BlockPos(20, 1, 20);

    /** Place a launcher facing south: a south target is yaw 0. */
    static MissileLauncherBlockEntity place(GameTestHelper helper, BlockPos local) {
        // Facing south puts the placed turret at yaw 0, which the slew and fire-control tests take
        // as their starting point.
        BlockState state = ModBlocks.MISSILE_LAUNCHER.get().defaultBlockState()
                .setValue(MissileLauncherBlock.FACING, Direction.SOUTH);
        helper.setBlock(local, state);
        BlockPos pos = helper.absolutePos(local);
        // Setting a block does not run the placement hook, so it is called here by hand; the frame
        // deck and the launcher's setup are checked right after this call. There is no placer, so
        // null is passed.
        state.getBlock().setPlacedBy(helper.getLevel(), pos, state, null,
                new ItemStack((ItemLike) ModItems.MISSILE_LAUNCHER.get()));
        return (MissileLauncherBlockEntity) GameTestCompat.blockEntity(helper, local);
    }

    private static Warhead minuteman() {
        // An unknown id falls back to the world breaker, so every test still gets a warhead, but
        // with different numbers.
        return Warheads.byIdOrDefault("minuteman_iii", Warheads.WORLD_BREAKER);
    }

    /**
     * Step the turret until it stops slewing, giving up after 600 ticks.
     */
    private static void settle(MissileLauncherBlockEntity launcher) {
        // The cap keeps a turret that never settles from hanging the test; the asserts after the
        // call then report the bad heading.
        for (int i = 0; i < 600 && launcher.slewing(); i++) launcher.tickTurret();
    }

    // ================================================================
    //  The deck: one multiblock
    // ================================================================

    /**
     * Placing the launcher lays a 3x3 frame deck around it, and removing
     * any plate takes the whole multiblock down.
     */
    @GameTest(template = RANGE)
    public static void launcherLaysItsDeckAndGoesAsOne(GameTestHelper helper) {
        place(helper, CENTRE);

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The centre holds the launcher itself, not a plate.
                if (dx == 0 && dz == 0) continue;
                helper.assertBlockPresent(ModBlocks.LAUNCHER_FRAME.get(), CENTRE.offset(dx, 0, dz));

                // Each plate must find the launcher at the centre.
                BlockPos plate = helper.absolutePos(CENTRE.offset(dx, 0, dz));
                helper.assertTrue(LauncherFrameBlock.launcherAt(helper.getLevel(), plate)
                                .equals(helper.absolutePos(CENTRE)),
                        "Plate " + dx + "," + dz + " finds the centre");
            }
        }

        // Removing one plate removes the launcher.
        helper.getLevel().setBlock(helper.absolutePos(CENTRE.offset(1, 0, 1)),
                Blocks.AIR.defaultBlockState(), 3);
        helper.assertBlockNotPresent(ModBlocks.MISSILE_LAUNCHER.get(), CENTRE);
        // The other plates go with it.
        helper.assertBlockNotPresent(ModBlocks.LAUNCHER_FRAME.get(), CENTRE.offset(-1, 0, -1));
        // Breaking the multiblock can leave item entities behind in the range.
        helper.killAllEntities();

        helper.succeed();
    }

    // ================================================================
    //  Fire control
    // ================================================================

    /**
     * Properties of the fire-control solution that hold with no player at
     * the controller.
     */
    @GameTest(template = RANGE)
    public static void fireControlMathIsTheRealDistribution(GameTestHelper helper) {
        // P(within CEP) is one half.
        double half = FireSolution.probabilityWithin(10, 10);
        // The CEP is the radius holding half the shots, so asking for that same radius must give
        // exactly 0.5.
        helper.assertTrue(Math.abs(half - 0.5) < 1e-9, "P(within CEP) is one half, got " + half);

        // The median miss distance of the scatter is the CEP, to sampling error.
        RandomSource random = RandomSource.create(42L);
        // An odd count makes index 2000 the exact median. The fixed seed makes the sample, and so
        // the pass or fail, repeatable.
        double[] misses = new double[4001];
        for (int i = 0; i < misses.length; i++) misses[i] = FireSolution.scatter(random, 10).length();
        Arrays.sort(misses);
        double median = misses[misses.length / 2];
        // 0.8 is 8 % of a CEP of 10, which leaves room for sampling error over 4001 draws.
        helper.assertTrue(Math.abs(median - 10) < 0.8, "Scatter median is the CEP, got " + median);

        // A south shot at the required elevation is yaw 0 and ready.
        Warhead warhead = minuteman();
        Vec3 from = Vec3.ZERO;
        Vec3 to = new Vec3(0, 0, 400);
        float elevation = FireSolution.requiredElevation(warhead, 400, FireSolution.maxRange(warhead, 10_000));
        // This is the baseline solution with all three flags off. The storm case below sets the
        // first two.
        FireSolution good = FireSolution.compute(warhead, from, to, 0, elevation, 10_000, false, false, false);

        helper.assertTrue(good.status() == FireSolution.Status.READY,
                "Aligned rail is ready, got " + good.status());
        helper.assertTrue(Math.abs(good.requiredYaw()) < 0.01F,
                "Due south is yaw 0, got " + good.requiredYaw());

        // Eight degrees off the required elevation scatters wider and hits
        // less often.
        FireSolution off = FireSolution.compute(warhead, from, to, 0, good.requiredElevation() - 8, 10_000, false, false, false);
        // A CEP more than four times wider is the required cost of an eight-degree elevation
        // error.
        helper.assertTrue(off.cep() > good.cep() * 4, "Eight degrees off scatters wider");
        helper.assertTrue(off.hitProbability() < good.hitProbability(), "and hits less often");

        // A thunderstorm widens the scatter.
        FireSolution storm = FireSolution.compute(warhead, from, to, 0, good.requiredElevation(), 10_000, true, true, false);
        helper.assertTrue(storm.cep() > good.cep(), "A thunderstorm costs accuracy");

        // A target beyond reach is refused.
        FireSolution far = FireSolution.compute(warhead, from, new Vec3(0, 0, 9_000), 0, 60, 10_000, false, false, false);
        helper.assertTrue(far.status() == FireSolution.Status.OUT_OF_RANGE,
                "9000 m is past a Minuteman's reach here");

        // The solution uses the same flight time model.
        helper.assertTrue(good.flightTicks() == FireSolution.flightTicks(warhead, 400),
                "Same flight model");
        helper.succeed();
    }

    // ================================================================
    //  The turret: it slews slowly and refuses a misaligned shot
    // ================================================================

    /**
     * The turret turns at a limited rate and a missile does not fire
     * off-solution.
     *
     * <p>The turret is stepped by hand with {@code tickTurret}.
     */
    @GameTest(template = RANGE)
    public static void turretSlewsAndRefusesAMisalignedShot(GameTestHelper helper) {
        MissileLauncherBlockEntity launcher = place(helper, CENTRE);
        helper.assertTrue(Math.abs(launcher.yaw()) < 0.01F, "Placed facing south, yaw 0");
        helper.assertTrue(!launcher.solution().status().launchable(), "Nothing on the rail yet");

        helper.assertTrue(launcher.loadMissile(null, minuteman()), "Missile goes on the rail");
        // The rail holds one missile, so a second load fails and changes nothing.
        helper.assertTrue(!launcher.loadMissile(null, minuteman()), "Only one at a time");

        // Aim it due north: a 180 degree swing.
        BlockPos target = helper.absolutePos(CENTRE).north(400);
        launcher.setTarget(target);
        // Still pointing south, so the solution is misaligned and the
        // launch is refused.
        helper.assertTrue(launcher.solution().status() == FireSolution.Status.MISALIGNED,
                "Pointing away from the target is refused, got " + launcher.solution().status());
        helper.assertTrue(launcher.beginLaunch(null) == MissileLauncherBlockEntity.Result.REFUSED,
                "The key does nothing while misaligned");

        // One tick is not enough to turn a heavy turret round.
        launcher.autoAim();
        launcher.tickTurret();
        // After one tick the turret is still more than 170 degrees off, so it cannot turn more
        // than 10 degrees in a tick.
        helper.assertTrue(Math.abs(LauncherGeometry.yawDelta(launcher.yaw(), 180)) > 170,
                "A heavy turret does not snap round, yaw " + launcher.yaw());

        settle(launcher);
        // yawDelta wraps the angle, so a heading of -180 counts as on target as well.
        helper.assertTrue(Math.abs(LauncherGeometry.yawDelta(launcher.yaw(), 180)) < 0.1F,
                "Auto-aim turns it north, yaw " + launcher.yaw());
        helper.assertTrue(launcher.solution().status() == FireSolution.Status.READY,
                "Slaved to the solution it is ready, got " + launcher.solution().status());

        // Elevation stops at vertical.
        launcher.command(0, 140);
        settle(launcher);
        helper.assertTrue(launcher.elevation() <= 90, "Rail stops at vertical");

        helper.killAllEntities();
        helper.succeed();
    }

    // ================================================================
    //  The release
    // ================================================================

    /**
     * The launch sequence releases the missile, and it leaves along the
     * rail.
     */
    @GameTest(template = RANGE,timeoutTicks = 400)
    public static void fullSequenceReleasesAlongTheRail(GameTestHelper helper) {
        MissileLauncherBlockEntity launcher = place(helper, CENTRE);
        ServerLevel level = helper.getLevel();

        launcher.loadMissile(null, minuteman());
        launcher.setTarget(helper.absolutePos(CENTRE).south(300));
        launcher.autoAim();
        settle(launcher);
        // Yaw and elevation are taken once the turret has settled, to build the rail direction and
        // the missile's start point.
        float yaw = launcher.yaw();
        float elevation = launcher.elevation();

        helper.assertTrue(launcher.beginLaunch(null) == MissileLauncherBlockEntity.Result.STARTED,
                "Aligned and loaded, the sequence starts");
        // A second press mid-sequence does not start another.
        helper.assertTrue(launcher.beginLaunch(null) == MissileLauncherBlockEntity.Result.BUSY,
                "A second key press during the sequence is ignored");
        // Commands are ignored during the sequence.
        launcher.command(yaw + 90, 10);
        // Exact float equality: the command must leave the commanded yaw completely untouched
        // during the sequence.
        helper.assertTrue(launcher.commandYaw() == yaw, "No slewing under a lit motor");

        // The beacon lights the site during the alarm.
        BlockPos light = BlockPos.containing(
                LauncherGeometry.beacon(helper.absolutePos(CENTRE), yaw)).above();
        Vec3 rail = LauncherGeometry.forward(yaw, elevation);
        // Tick 20 is well inside the alarm and before the release.
        helper.runAfterDelay(20, () -> helper.assertTrue(level.getBlockState(light).is(Blocks.LIGHT),
                "The beacon lights the site during the alarm"));

        // This must match the launcher's own sequence timing. The +3 lets the missile move a
        // little before it is measured.
        int release = 140; // ticks from the start of the sequence to release
        helper.runAfterDelay(release + 3, () -> {
            helper.assertTrue(!launcher.loaded(), "The rail is empty after release");
            List<MissileEntity> missiles = level.getEntitiesOfClass(MissileEntity.class,
                    new AABB(helper.absolutePos(CENTRE)).inflate(40));
            // A 40-block box around the centre catches the missile a few ticks after release.
            helper.assertTrue(missiles.size() == 1, "Exactly one missile left, found " + missiles.size());

            // The missile leaves along the rail.
            MissileEntity missile = missiles.get(0);
            Vec3 start = LauncherGeometry.missileCentre(helper.absolutePos(CENTRE), yaw, elevation, minuteman());
            Vec3 travelled = missile.position().subtract(start);
            // The missile must have moved at least 0.05 so the normalised direction below is
            // meaningful.
            helper.assertTrue(travelled.length() > 0.05, "It is moving");
            double along = travelled.normalize().dot(rail);
            // A cosine above 0.97 allows roughly 14 degrees off the rail axis.
            helper.assertTrue(along > 0.97, "It leaves along the rail, cos " + along);
            // Remove the fired missiles so they do not outlive the test.
            missiles.forEach(Entity::discard);
        });

        // Tick 220 is still inside the 400-tick timeout.
        helper.runAfterDelay(release + 80, () -> {
            // The beacon light is removed after the launch.
            helper.assertTrue(!level.getBlockState(light).is(Blocks.LIGHT),
                    "The beacon's light goes out again");
            helper.killAllEntities();
            helper.succeed();
        });
    }
}
