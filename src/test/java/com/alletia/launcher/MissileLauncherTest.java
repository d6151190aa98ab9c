/*
 * Drives a placed missile launcher through the player and through LauncherCommandPayload packets
 * sent as if from the client: placement of the body and its frame, loading a missile, the
 * terminal, aiming, the alarm and ignition sequence, abort, and breaking the launcher apart. The
 * other tests check the pure calculations behind this: FireSolution's statuses, ranges, accuracy
 * and scatter, and LauncherGeometry's directions and offsets, all from the fixed ORIGIN. The two
 * world tests use separate columns, x 5310 and x 5350, so their launchers don't touch.
 */
package com.alletia.launcher;

import com.alletia.TestGame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.alletia.block.LauncherFrameBlock;
import com.alletia.block.MissileLauncherBlock;
import com.alletia.block.entity.MissileLauncherBlockEntity;
import com.alletia.block.entity.MissileLauncherBlockEntity.Phase;
import com.alletia.client.launcher.LauncherTerminalScreen;
import com.alletia.entity.MissileEntity;
import com.alletia.launcher.FireSolution.Status;
import com.alletia.launcher.FireSolution.Trajectory;
import com.alletia.network.LauncherCommandPayload;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModItems;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The missile launcher in x 5300..5399, and the fire-control and geometry rules it rests on. */
@ExtendWith(TestGame.SurvivalPlayer.class)
class MissileLauncherTest {

    /**
     * Yaw and elevation are sent as 0 because only AIM commands read them.
     */
    private static void command(BlockPos launcher, LauncherCommandPayload.Action action, BlockPos target) {
        TestGame.sendFromClient(new LauncherCommandPayload(launcher, action, 0f, 0f, target));
    }

    /**
     * Placed from its item the launcher lays its 3x3 deck facing the placer's way; a missile clicked onto a frame cell
     * goes on the rail; a bare-handed click opens the terminal; the terminal's target, auto-aim and launch run the
     * alarm with its beacon and release the missile along the rail; breaking a frame cell takes the whole launcher.
     */
    @Test
    void theLauncherIsPlacedLoadedAimedAndFired() {
        ServerLevel level = TestGame.level();
        // The launcher body goes on the block above this ground cell when the ground is clicked.
        BlockPos ground = TestGame.groundAt(5310, 50);
        BlockPos body = ground.above();
        TestGame.standAt(5318.5, 64, 50.5);
        TestGame.player().setYRot(0); // looking south, +z
        TestGame.hold(new ItemStack(ModItems.MISSILE_LAUNCHER.get()));
        TestGame.click(ground);
        assertEquals(Direction.SOUTH, level.getBlockState(body).getValue(MissileLauncherBlock.FACING));
        // Every one of the eight cells around the body must hold the frame part for its offset.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                assertEquals(LauncherFrameBlock.part(dx, dz), level.getBlockState(body.offset(dx, 0, dz)), dx + "," + dz);
            }
        }
        MissileLauncherBlockEntity launcher = (MissileLauncherBlockEntity) level.getBlockEntity(body);
        // Yaw 0 is the +z direction, matching the south facing set by the player's yaw.
        assertEquals(0f, launcher.yaw(), 1e-4, "the rail points the way the block faces");

        TestGame.hold(ModArsenal.stack(Warheads.byId("minuteman_iii")));
        // A corner cell of the frame, one west and one south of the body.
        BlockPos cell = body.offset(-1, 0, 1);
        TestGame.click(cell);
        assertTrue(launcher.loaded());
        assertEquals("minuteman_iii", launcher.warhead().id());
        assertEquals("LGM-30G Minuteman III loaded on the rail.", TestGame.lastMessage());

        TestGame.hold(ItemStack.EMPTY);
        TestGame.click(cell);
        // One tick lets the opened terminal reach the client.
        TestGame.game().tick(1);
        assertInstanceOf(LauncherTerminalScreen.class, Minecraft.getInstance().gui.screen(), "the frame opens the terminal");
        // Closes the terminal so later checks start with no screen open.
        Minecraft.getInstance().gui.setScreen(null);

        BlockPos target = new BlockPos(5310, 64, 350);
        command(body, LauncherCommandPayload.Action.TARGET, target);
        assertEquals(target, launcher.target());
        // Launching before aiming is refused and the status is reported in place of a launch.
        command(body, LauncherCommandPayload.Action.LAUNCH, target);
        assertEquals(Phase.IDLE, launcher.phase(), "a stowed rail is far off the arc");
        assertEquals("MISALIGNED", TestGame.lastMessage());

        command(body, LauncherCommandPayload.Action.AUTO_AIM, target);
        // Runs ticks until the turret stops slewing, up to 400 ticks.
        TestGame.tickUntil(() -> !launcher.slewing(), 400);
        assertEquals(Status.READY, launcher.solution().status());
        command(body, LauncherCommandPayload.Action.LAUNCH, target);
        assertEquals(Phase.ALARM, launcher.phase());
        // Twenty ticks into the alarm the beacon is expected to be lit.
        TestGame.game().tick(20);
        // The beacon block sits one above the point LauncherGeometry gives for the launcher's
        // current yaw.
        BlockPos beacon = BlockPos.containing(LauncherGeometry.beacon(body, launcher.yaw())).above();
        assertTrue(level.getBlockState(beacon).is(Blocks.LIGHT), "the beacon strobes during the alarm");

        // With the earlier 20 ticks, this brings the total since the launch command to ALARM_TICKS
        // + IGNITION_TICKS - 1.
        TestGame.game().tick(MissileLauncherBlockEntity.ALARM_TICKS + MissileLauncherBlockEntity.IGNITION_TICKS - 21);
        List<MissileEntity> missiles = level.getEntitiesOfClass(MissileEntity.class, new AABB(body).inflate(16));
        assertEquals(1, missiles.size(), "released on tick 140");
        MissileEntity missile = missiles.get(0);
        Vec3 rail = LauncherGeometry.forward(launcher.yaw(), launcher.elevation());
        Vec3 start = LauncherGeometry.missileCentre(body, launcher.yaw(), launcher.elevation(), Warheads.byId("minuteman_iii"));
        // Three ticks of flight give enough travel to measure a direction; a dot product above
        // 0.97 with the rail direction means it left along the rail.
        TestGame.game().tick(3);
        Vec3 travelled = missile.position().subtract(start);
        assertTrue(travelled.length() > 0.05 && travelled.normalize().dot(rail) > 0.97, "it leaves along the rail");
        // The missile is removed at once so it doesn't fly on into the rest of the test.
        missile.discard();
        assertFalse(launcher.loaded());

        // The beacon is checked again 58 ticks later, after the launch has finished.
        TestGame.game().tick(58);
        assertFalse(level.getBlockState(beacon).is(Blocks.LIGHT), "the beacon goes out after the launch");

        // Removing a single frame corner must take down the body, the rest of the frame and the
        // block entity.
        level.setBlockAndUpdate(body.offset(1, 0, 1), Blocks.AIR.defaultBlockState());
        assertTrue(level.getBlockState(body).isAir(), "the body went with its frame");
        assertTrue(level.getBlockState(body.offset(-1, 0, -1)).isAir(), "and the rest of the frame");
        assertNull(level.getBlockEntity(body));
    }

    /**
     * The turret slews at its rate and clamps its elevation; bad or far commands are dropped; a missile goes on the
     * rail through the body too, one at a time; a shot too close is refused with its status; a launch in its alarm
     * ignores aim commands and can be aborted; a launcher broken with a missile aboard hands the missile back.
     */
    @Test
    void theTurretObeysAndTheSequenceAborts() {
        ServerLevel level = TestGame.level();
        BlockPos ground = TestGame.groundAt(5350, 50);
        BlockPos body = ground.above();
        // Standing 8 blocks east of the body, near enough for commands to be heard.
        TestGame.standAt(5358.5, 64, 50.5);
        TestGame.hold(new ItemStack(ModItems.MISSILE_LAUNCHER.get()));
        TestGame.click(ground);
        MissileLauncherBlockEntity launcher = (MissileLauncherBlockEntity) level.getBlockEntity(body);

        // Asks for yaw 180 and elevation 140; the elevation is clamped to 90 and the yaw moves by
        // at most one step of YAW_RATE, with 1e-4 of slack.
        TestGame.sendFromClient(new LauncherCommandPayload(body, LauncherCommandPayload.Action.AIM, 180f, 140f, body));
        assertEquals(90f, launcher.commandElevation(), "elevation stops at straight up");
        assertTrue(Math.abs(launcher.yaw()) <= MissileLauncherBlockEntity.YAW_RATE + 1e-4, "one tick of slew: " + launcher.yaw());
        // A NaN yaw drops the whole command, so even its valid elevation of 10 is ignored.
        TestGame.sendFromClient(new LauncherCommandPayload(body, LauncherCommandPayload.Action.AIM, Float.NaN, 10f, body));
        assertEquals(90f, launcher.commandElevation(), "a NaN aim is dropped");
        // About 20 blocks from the body, where commands are ignored; the player is moved back
        // afterwards.
        TestGame.standAt(5370.5, 64, 50.5);
        TestGame.sendFromClient(new LauncherCommandPayload(body, LauncherCommandPayload.Action.AIM, 0f, 10f, body));
        assertEquals(90f, launcher.commandElevation(), "from 20 blocks away nothing is heard");
        TestGame.standAt(5358.5, 64, 50.5);
        TestGame.tickUntil(() -> !launcher.slewing(), 600);
        // The absolute value is compared because headings of 180 and -180 point the same way.
        assertEquals(180f, Math.abs(launcher.yaw()), 0.06f);
        assertEquals(90f, launcher.elevation(), 0.06f);

        // Two missiles in one stack so the refusal of the second can be seen in the count.
        ItemStack missiles = TestGame.hold(ModArsenal.stack(Warheads.byId("minuteman_iii")).copyWithCount(2));
        TestGame.click(body);
        assertTrue(launcher.loaded(), "the body takes a missile as the frame does");
        TestGame.click(body);
        assertEquals("The launcher already holds a missile.", TestGame.lastMessage());
        // The refused click leaves one missile in the stack.
        assertEquals(1, missiles.getCount(), "the second one is kept");
        TestGame.hold(ItemStack.EMPTY);

        // A target 20 blocks south is inside the minuteman's minimum range.
        command(body, LauncherCommandPayload.Action.TARGET, body.offset(0, 0, 20));
        command(body, LauncherCommandPayload.Action.LAUNCH, body);
        assertEquals(Phase.IDLE, launcher.phase());
        assertEquals("TARGET TOO CLOSE", TestGame.lastMessage());

        // A target 650 blocks south is in range and gives a launch that can be aimed and started.
        command(body, LauncherCommandPayload.Action.TARGET, new BlockPos(5350, 64, 700));
        command(body, LauncherCommandPayload.Action.AUTO_AIM, body);
        TestGame.tickUntil(() -> !launcher.slewing(), 600);
        command(body, LauncherCommandPayload.Action.LAUNCH, body);
        assertEquals(Phase.ALARM, launcher.phase());
        // The elevation is recorded so the ignored STOW can be compared against it.
        float aimed = launcher.commandElevation();
        command(body, LauncherCommandPayload.Action.STOW, body);
        assertEquals(aimed, launcher.commandElevation(), "the aim is locked during the launch");
        // Ten ticks into the alarm the beacon is already lit, before the abort.
        TestGame.game().tick(10);
        BlockPos beacon = BlockPos.containing(LauncherGeometry.beacon(body, launcher.yaw())).above();
        assertTrue(level.getBlockState(beacon).is(Blocks.LIGHT));
        command(body, LauncherCommandPayload.Action.ABORT, body);
        assertEquals(Phase.IDLE, launcher.phase());
        assertFalse(level.getBlockState(beacon).is(Blocks.LIGHT), "the beacon goes out");
        // Waiting the whole alarm and ignition time shows that the abort really stopped the
        // release.
        TestGame.game().tick(MissileLauncherBlockEntity.ALARM_TICKS + MissileLauncherBlockEntity.IGNITION_TICKS);
        assertTrue(launcher.loaded(), "nothing left the rail");
        assertTrue(level.getEntitiesOfClass(MissileEntity.class, new AABB(body).inflate(16)).isEmpty());

        level.setBlockAndUpdate(body, Blocks.AIR.defaultBlockState());
        assertTrue(level.getBlockState(body.offset(1, 0, -1)).isAir(), "the frame goes with the body");
        // Two ticks let the dropped item entity appear.
        TestGame.game().tick(2);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(body).inflate(3));
        // Exactly one item drops: the missile that was on the rail.
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).getItem().is(ModArsenal.item(Warheads.byId("minuteman_iii"))), "the missile comes back");
        drops.forEach(ItemEntity::discard);
    }

    /**
     * Targets below share this height, so the horizontal distance is the range.
     */
    private static final Vec3 ORIGIN = new Vec3(0, 64, 0);

    /**
     * Strike range 10,000 with all three flags off; tests that need the weather or the last flag
     * call compute directly.
     */
    private static FireSolution aim(Warhead warhead, Vec3 target, float yaw, float elevation) {
        return FireSolution.compute(warhead, ORIGIN, target, yaw, elevation, 10_000, false, false, false);
    }

    /** Statuses in their order of precedence, with the reachable band of each family. */
    @Test
    void theFireSolutionStatuses() {
        Warhead minuteman = Warheads.byId("minuteman_iii");
        // A null warhead gives NO_MISSILE even with the last flag set, so NO_MISSILE comes before
        // everything else.
        assertEquals(Status.NO_MISSILE, FireSolution.compute(null, ORIGIN, ORIGIN, 0, 0, 10_000, false, false, true).status());
        assertEquals(Status.NO_TARGET, aim(minuteman, null, 0, 0).status());
        // With a warhead, a null target and the last flag set, the result is SEQUENCE, so SEQUENCE
        // is checked before NO_TARGET.
        assertEquals(Status.SEQUENCE, FireSolution.compute(minuteman, ORIGIN, null, 0, 0, 10_000, false, false, true).status());

        Vec3 south = new Vec3(0, 64, 1000);
        FireSolution right = aim(minuteman, south, 0, 0);
        assertEquals(0f, right.requiredYaw(), 1e-3, "due south is yaw 0");
        // The ballistic elevation drops from 86 by 36 degrees across the 7,200-block range; at
        // 1,000 blocks that is 86 - 5 = 81.
        assertEquals(86.0 - 36.0 * 1000 / 7200, right.requiredElevation(), 1e-3);
        FireSolution ready = aim(minuteman, south, 0, right.requiredElevation());
        assertEquals(Status.READY, ready.status());
        // Being 13 degrees low is misaligned while 11 degrees low is ready, so the tolerance lies
        // between them.
        assertEquals(Status.MISALIGNED, aim(minuteman, south, 0, right.requiredElevation() - 13).status());
        assertEquals(Status.READY, aim(minuteman, south, 0, right.requiredElevation() - 11).status());
        // Yaw 90 points along -x, square to the southward target.
        assertEquals(Status.MISALIGNED, aim(minuteman, south, 90, right.requiredElevation()).status(), "pointing west");
        // The last flag gives SEQUENCE even when the launcher points the wrong way.
        assertEquals(Status.SEQUENCE, FireSolution.compute(minuteman, ORIGIN, south, 90, 0, 10_000, false, false, true).status());

        // 47 blocks is under the minuteman's minimum range.
        assertEquals(Status.TOO_CLOSE, aim(minuteman, new Vec3(0, 64, 47), 0, 85).status());
        // At 7,201 blocks, just past 7,200, the result is OUT_OF_RANGE even though yaw 90 is also
        // misaligned, so range is checked first.
        assertEquals(Status.OUT_OF_RANGE, aim(minuteman, new Vec3(0, 64, 7201), 90, 0).status(),
                "out of range before misaligned");
        assertEquals(0.0, aim(minuteman, new Vec3(0, 64, 7201), 0, 50).hitProbability());
        // 7,199 blocks is inside 72% of the 10,000 strike range.
        assertEquals(Status.READY, aim(minuteman, new Vec3(0, 64, 7199), 0, 50).status(), "72% of 10000");

        // Families: trait order decides the trajectory, each with its own band and arc.
        assertEquals(Trajectory.BALLISTIC, FireSolution.trajectoryOf(minuteman));
        assertEquals(Trajectory.MIRV, FireSolution.trajectoryOf(Warheads.byId("rs28_sarmat")));
        assertEquals(Trajectory.CRUISE, FireSolution.trajectoryOf(Warheads.byId("zircon")), "cruise beats hypersonic");
        assertEquals(Trajectory.HYPERSONIC, FireSolution.trajectoryOf(Warheads.byId("avangard")));
        assertEquals(Trajectory.ORBITAL, FireSolution.trajectoryOf(Warheads.byId("fobs_orbital")));
        // Minimum ranges in order: kh102 16, avangard 32, fobs_orbital 96, rs28_sarmat 48.
        assertEquals(List.of(16.0, 32.0, 96.0, 48.0), List.of(FireSolution.minRange(Warheads.byId("kh102")),
                FireSolution.minRange(Warheads.byId("avangard")), FireSolution.minRange(Warheads.byId("fobs_orbital")),
                FireSolution.minRange(Warheads.byId("rs28_sarmat"))));
        // 90 blocks is under the orbital minimum of 96, while the same distance suits kh102 on the
        // next line.
        assertEquals(Status.TOO_CLOSE, aim(Warheads.byId("fobs_orbital"), new Vec3(0, 64, 90), 0, 88).status());
        assertEquals(Status.READY, aim(Warheads.byId("kh102"), new Vec3(0, 64, 90), 0, 18).status());
        // Cruise, hypersonic and orbital weapons want fixed elevations of 18, 38 and 88 regardless
        // of distance, unlike the ballistic 81 at 1,000 blocks.
        assertEquals(18f, aim(Warheads.byId("kh102"), south, 0, 0).requiredElevation());
        assertEquals(38f, aim(Warheads.byId("avangard"), south, 0, 0).requiredElevation());
        assertEquals(88f, aim(Warheads.byId("fobs_orbital"), south, 0, 0).requiredElevation());
        // At 300 blocks the climbs come to 24, 420 and 180, that is 0.08, 1.4 and 0.6 times the
        // distance.
        assertEquals(24.0, FireSolution.climb(Warheads.byId("kh102"), 300));
        assertEquals(420.0, FireSolution.climb(Warheads.byId("fobs_orbital"), 300));
        assertEquals(180.0, FireSolution.climb(minuteman, 300));
        // Over 400 blocks the hypersonic avangard needs 84 ticks against the minuteman's 210.
        assertEquals(210, FireSolution.flightTicks(minuteman, 400));
        assertEquals(84, FireSolution.flightTicks(Warheads.byId("avangard"), 400));
    }

    /** Ranges, accuracy and the scatter a round is thrown out by. */
    @Test
    void rangesAndAccuracy() {
        Warhead minuteman = Warheads.byId("minuteman_iii");
        // The world breaker gets the whole strike range.
        assertEquals(10_000.0, FireSolution.maxRange(Warheads.WORLD_BREAKER, 10_000), "the world breaker takes it all");
        // The minuteman gets 0.72 of the strike range, 7,200 of 10,000.
        assertEquals(7_200.0, FireSolution.maxRange(minuteman, 10_000), 1e-6);
        assertEquals(0.7 * 10_000, FireSolution.maxRange(Warheads.byId("w78"), 10_000), 1e-6, "unlisted: 0.7");
        // At a strike range of 500, zircon's band is floored at 64 blocks.
        assertEquals(64.0, FireSolution.maxRange(Warheads.byId("zircon"), 500), "never under 64 blocks");
        // With a strike range of 500, a 400-block target is out of range, though at 10,000 it
        // would be well inside the minuteman's band.
        assertEquals(Status.OUT_OF_RANGE, FireSolution.compute(minuteman, ORIGIN, new Vec3(0, 64, 400), 0, 80,
                500, false, false, false).status(), "a smaller strike range shrinks the band");

        // The two flags are the weather inputs; for the ballistic minuteman they give 1, 1.25 and
        // 1.6.
        assertEquals(1.0, FireSolution.weatherFactor(minuteman, false, false));
        assertEquals(1.25, FireSolution.weatherFactor(minuteman, true, false));
        assertEquals(1.6, FireSolution.weatherFactor(minuteman, true, true));
        // The cruise kh102 is hit harder: 1.5 with the first flag alone and 2.2 with the second
        // flag alone.
        assertEquals(1.5, FireSolution.weatherFactor(Warheads.byId("kh102"), true, false), "rain hurts cruise most");
        assertEquals(2.2, FireSolution.weatherFactor(Warheads.byId("kh102"), false, true));
        // Pins the exact value for the inputs 3 and 4.
        assertEquals(2.5625, FireSolution.alignmentFactor(3, 4), 1e-9);
        // The minuteman's base CEP at 1,000 blocks is 5.5.
        assertEquals(5.5, FireSolution.baseCep(minuteman, 1000), 1e-9);

        // 86 - 5 = 81 is the aligned elevation at 1,000 blocks, so only the weather differs
        // between calm and storm.
        FireSolution calm = aim(minuteman, new Vec3(0, 64, 1000), 0, 86f - 5f);
        FireSolution storm = FireSolution.compute(minuteman, ORIGIN, new Vec3(0, 64, 1000), 0, 86f - 5f, 10_000,
                true, true, false);
        // The storm CEP is the calm CEP times the 1.6 weather factor for both flags.
        assertEquals(calm.cep() * 1.6, storm.cep(), 1e-9);
        assertTrue(storm.hitProbability() < calm.hitProbability());
        // The kill radius is a third of the warhead radius, never under 4.
        assertEquals(Math.max(4.0, minuteman.radius() * 0.33), calm.killRadius());

        // Both values fit 1 - 0.5^((r / cep)^2): r equal to the CEP gives 0.5, and twice the CEP
        // gives 1 - 0.5^4 = 0.9375.
        assertEquals(0.5, FireSolution.probabilityWithin(10, 10), 1e-12);
        assertEquals(0.9375, FireSolution.probabilityWithin(20, 10), 1e-12);
        // A fixed seed makes the scatter sample the same on every run.
        RandomSource random = RandomSource.create(42);
        // 4,001 samples make index 2000 the median after sorting.
        double[] miss = new double[4001];
        for (int i = 0; i < miss.length; i++) {
            Vec3 off = FireSolution.scatter(random, 10);
            // Scatter is horizontal only, so y is always 0.
            assertEquals(0.0, off.y);
            miss[i] = Math.sqrt(off.x * off.x + off.z * off.z);
        }
        Arrays.sort(miss);
        // The median miss distance must lie within 0.8 of the CEP of 10.
        assertEquals(10.0, miss[2000], 0.8, "half the rounds land inside the CEP");
    }

    /** Where the rail, the missile, the nozzle and the beacon are for a yaw and elevation. */
    @Test
    void theLauncherGeometry() {
        // Yaw 0 points along +z, yaw 90 along -x, and elevation 90 points straight up whatever the
        // yaw.
        assertVec(new Vec3(0, 0, 1), LauncherGeometry.forward(0, 0));
        assertVec(new Vec3(-1, 0, 0), LauncherGeometry.forward(90, 0));
        assertVec(new Vec3(0, 1, 0), LauncherGeometry.forward(37, 90));
        for (float yaw : new float[] {-170, -45, 0, 60, 179}) {
            Vec3 f = LauncherGeometry.forward(yaw, 30);
            // Each sampled yaw, including values near the -180/180 seam, must keep the rail normal
            // square to the rail and let yawTowards recover the yaw.
            assertEquals(0.0, f.dot(LauncherGeometry.railNormal(yaw, 30)), 1e-9, "the normal is square to the rail");
            assertEquals(yaw, LauncherGeometry.yawTowards(Vec3.ZERO, f), 1e-3, "yawTowards undoes forward");
        }
        // yawDelta gives the signed short way round: from 170 to -170 is +20 across the seam, and
        // the reverse is -20.
        assertEquals(20f, LauncherGeometry.yawDelta(170, -170), 1e-4, "the short way round");
        assertEquals(-20f, LauncherGeometry.yawDelta(-170, 170), 1e-4);

        BlockPos pos = new BlockPos(10, 64, 10);
        // At yaw 0 the pivot sits PIVOT_BACK behind the block centre along -z and PIVOT_Y up; at
        // yaw 90 the same offset turns to +x.
        assertVec(new Vec3(10.5, 64 + LauncherGeometry.PIVOT_Y, 10.5 - LauncherGeometry.PIVOT_BACK),
                LauncherGeometry.pivot(pos, 0));
        assertVec(new Vec3(10.5 + LauncherGeometry.PIVOT_BACK, 64 + LauncherGeometry.PIVOT_Y, 10.5),
                LauncherGeometry.pivot(pos, 90), "the pivot turns behind the turntable");
        // The missile centre lies along the rail direction from the nozzle, for the 45 degree
        // elevation used here.
        Vec3 nozzle = LauncherGeometry.nozzle(pos, 0, 45);
        Vec3 centre = LauncherGeometry.missileCentre(pos, 0, 45, Warheads.byId("minuteman_iii"));
        Vec3 along = centre.subtract(nozzle).normalize();
        assertEquals(1.0, along.dot(LauncherGeometry.forward(0, 45)), 1e-9, "the missile sits up the rail from the nozzle");
        // At yaw 0 the beacon offsets are added to the block centre unrotated.
        assertVec(new Vec3(10.5 + LauncherGeometry.BEACON_X, 64 + LauncherGeometry.BEACON_Y, 10.5 + LauncherGeometry.BEACON_Z),
                LauncherGeometry.beacon(pos, 0));
        // The frame cell at (-1, 0, 1) with its part leads back to the body's position.
        assertEquals(pos, LauncherFrameBlock.centre(pos.offset(-1, 0, 1), LauncherFrameBlock.part(-1, 1)));
    }

    private static void assertVec(Vec3 expected, Vec3 actual) {
        // Delegates with an empty label for calls that need no description.
        assertVec(expected, actual, "");
    }

    private static void assertVec(Vec3 expected, Vec3 actual, String what) {
        // Vectors count as equal within a distance of 1e-6, and the message prints both vectors.
        assertTrue(expected.distanceTo(actual) < 1e-6, what + ": expected " + expected + " but was " + actual);
    }
}
