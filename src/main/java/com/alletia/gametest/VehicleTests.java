/*
 * Game tests for the mod's vehicles, run in the "vehicles" and "ballistics" batches. Some tests
 * step pure simulations (Drivetrain.step, Airframe.step, ImpactWatch.tick, Ballistics.solve) on
 * plain state objects and never touch the world. Others spawn an entity in the range template,
 * call its methods directly, then find what it produced with bounding-box queries around it and
 * discard everything they spawned. Firing, salvos and launches play out over later ticks, so those
 * checks sit in runAfterDelay or onEachTick callbacks. Each test passes only by reaching
 * helper.succeed.
 */
package com.alletia.gametest;

import com.alletia.entity.FallingBombEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.entity.ShellEntity;
import com.alletia.registry.ModItems;
import com.alletia.vehicle.Airframe;
import com.alletia.vehicle.ArtilleryEntity;
import com.alletia.vehicle.Ballistics;
import com.alletia.vehicle.BomberEntity;
import com.alletia.vehicle.Drivetrain;
import com.alletia.vehicle.ImpactWatch;
import com.alletia.vehicle.RocketArtilleryEntity;
import com.alletia.vehicle.TankEntity;
import com.alletia.vehicle.TelTruckEntity;
import com.alletia.vehicle.VehicleGeometry;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The vehicles.
 *
 * A heavy vehicle accelerates and coasts to a stop; a skid-steered tank pivots
 * where a wheeled truck cannot turn standing still; the fire control
 * computer's solution hits where it says it will; a shell in flight follows
 * its arc onto the block; and a survival player can load and use the tank,
 * which fires only with a shell loaded.
 */
public class VehicleTests {

    /**
     * Tests on this template only step simulation objects and never place blocks or entities.
     */
    private static final String BUNKER = "bunker";
    /**
     * Tests on this template spawn entities or place blocks, at relative coordinates around (20,
     * 1, 20).
     */
    private static final String RANGE = "range";

    @GameTest(template = BUNKER, batch = "vehicles")
    public static void aHeavyVehicleTakesTimeToSpeedUpAndToStop(GameTestHelper helper) {
        // The first value is the speed the test expects the drivetrain to settle at; the final
        // true is the one setting that differs from the wheeled spec in the turning test.
        Drivetrain.Spec spec = new Drivetrain.Spec(0.42, 0.18, 0.012, 0.03, 2.6, true);
        Drivetrain.State state = new Drivetrain.State();

        // One tick of throttle gives barely anything.
        Drivetrain.step(state, spec, 1.0F, 0.0F, true, false);
        // After a single full-throttle tick from rest, the speed must lie strictly between 0 and
        // 0.05.
        helper.assertTrue(state.speed > 0.0 && state.speed < 0.05,
            "One tick of throttle is not full speed");

        // Flat out, it reaches the limit.
        for (int i = 0; i < 100; i++) {
            Drivetrain.step(state, spec, 1.0F, 0.0F, true, false);
        }
        // After 101 throttle ticks the speed must equal the spec's 0.42 to within 1e-6, so step
        // has to clamp at that value rather than approach it forever.
        helper.assertTrue(Math.abs(state.speed - 0.42) < 1.0e-6,
            "Flat out it reaches its top speed, found " + state.speed);

        // Letting go does not stop it instantly: it coasts.
        for (int i = 0; i < 5; i++) {
            Drivetrain.step(state, spec, 0.0F, 0.0F, true, false);
        }
        // Five idle ticks must leave more than 0.2 of the 0.42.
        helper.assertTrue(state.speed > 0.2, "Letting go it coasts rather than stopping dead");

        // And in the end it does stop.
        for (int i = 0; i < 200; i++) {
            Drivetrain.step(state, spec, 0.0F, 0.0F, true, false);
        }
        // Exact equality after 205 idle ticks in all: step has to snap a small speed to zero, not
        // just keep shrinking it.
        helper.assertTrue(state.speed == 0.0, "And in the end it rolls to a stop");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "vehicles")
    public static void aTankPivotsButATruckCannotTurnStandingStill(GameTestHelper helper) {
        // Both vehicles start from rest and get identical inputs: zero throttle, full steer.
        Drivetrain.State tank = new Drivetrain.State();
        Drivetrain.State truck = new Drivetrain.State();
        Drivetrain.Spec tracked = new Drivetrain.Spec(0.42, 0.18, 0.012, 0.03, 2.6, true);
        // Differs from the tracked spec in every number as well as in the final flag.
        Drivetrain.Spec wheeled = new Drivetrain.Spec(0.55, 0.20, 0.010, 0.035, 2.2, false);

        for (int i = 0; i < 20; i++) {
            Drivetrain.step(tank, tracked, 0, 1, true, false);
            Drivetrain.step(truck, wheeled, 0, 1, true, false);
        }
        helper.assertTrue(Math.abs(tank.yaw) > 20.0F,
            "Skid steering turns a standing tank, found " + tank.yaw);
        // An exact zero: with no speed, the wheeled drivetrain must not change yaw at all.
        helper.assertTrue(truck.yaw == 0.0F,
            "A standing truck does not turn however hard the wheel is turned");
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "vehicles")
    public static void theFireControlSolutionHitsWhereItSays(GameTestHelper helper) {
        // Horizontal speed of 6 blocks per tick, the same figure the howitzer test uses.
        Vec3 muzzle = new Vec3(0, 70, 0);
        double speed = 6.0;

        for (double range = 40; range <= 680; range += 40) {
            for (double dy : new double[] { -20, 0, 25 }) {
                // The 0.6 and 0.8 components make a 3-4-5 triangle, so the horizontal distance to
                // the target equals range exactly, e.g. range 200 gives (120, 160).
                Vec3 target = new Vec3(range * 0.6, 70 + dy, range * 0.8);
                // Ranges run from 40 to 680 in steps of 40, with the target 20 below, level with
                // or 25 above the muzzle.
                Ballistics.Solution solution = Ballistics.solve(muzzle, target, speed, -10, 70, false);
                // A missing solution is tolerated only for the 640 and 680 ranges or for the
                // target below the muzzle; anything else fails.
                if (solution == null) {
                    // Only beyond what the guns can reach, or below the muzzle.
                    helper.assertTrue(range > 600 || dy < 0,
                        "Out of reach at " + range + ", " + dy);
                    continue;
                }
                // Fly the shell the way the entity will and see where it lands.
                Vec3 velocity = Ballistics.velocity(solution.yaw(), solution.elevation(), speed);
                // Replays the flight by hand with gravity of 0.05 per tick and no drag.
                Vec3 position = muzzle;
                Vec3 delta = velocity;
                double miss = Double.MAX_VALUE;
                for (int tick = 0; tick < 600; tick++) {
                    // Moving by delta less 0.025 and then dropping 0.05 from delta moves the shell
                    // by the mean of this tick's and next tick's velocity.
                    Vec3 next = position.add(delta).add(0, -0.025, 0);
                    delta = delta.subtract(0, 0.05, 0);
                    // Closest approach to the target along this step.
                    Vec3 step = next.subtract(position);
                    // t projects the target onto this tick's segment and is clamped to [0, 1]; the
                    // 1e-9 floor keeps a zero-length step from dividing by zero.
                    double t = Math.max(0, Math.min(1, target.subtract(position).dot(step)
                        / Math.max(1.0e-9, step.lengthSqr())));
                    // Keeps the smallest distance from the target to any segment over 600 ticks,
                    // so a shell passing through the target counts even when no tick ends on it.
                    miss = Math.min(miss, position.add(step.scale(t)).distanceTo(target));
                    position = next;
                }
                // A solution is good if the flown shell passes within three blocks of the target.
                helper.assertTrue(miss < 3.0, "At " + range + " blocks and " + dy
                    + " up the shell passes within three blocks of the target, missed by " + miss);
            }
        }
        // The headline number: at 6 b/t the gun throws 720 blocks.
        helper.assertTrue(Math.abs(Ballistics.maxRange(speed) - 720.0) < 1.0,
            "A 203 mm throws seven hundred blocks");
        helper.succeed();
    }

    @GameTest(template = RANGE, batch = "ballistics", skyAccess = true, timeoutTicks = 200)
    public static void aShellFlysItsArcOntoTheTarget(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A glass block below the muzzle for the shell to smash.
        BlockPos target = new BlockPos(34, 1, 20);
        // The glass sits directly below the muzzle, which starts 8 blocks higher at relative y 9.
        helper.setBlock(target, Blocks.GLASS);

        Vec3 muzzle = helper.absoluteVec(new Vec3(34.5, 9, 20.5));
        Vec3 ground = helper.absoluteVec(new Vec3(34.5, 1.5, 20.5));
        // Aimed straight down at 0.8 blocks per tick.
        ShellEntity shell = ShellEntity.conventional(level, muzzle, new Vec3(0, -0.8, 0), null, 2.0F);
        level.addFreshEntity(shell);

        // Ticks the shell by hand, at most 40 times, and stops once it is removed; covering 7.5
        // blocks at 0.8 per tick or faster takes about ten ticks.
        for (int tick = 0; tick < 40 && !shell.isRemoved(); tick++) {
            shell.tick();
        }
        // Fails at once if the shell outlives its 40 hand-driven ticks.
        helper.assertTrue(shell.isRemoved(), "The shell struck something and went off");
        // Give the hit a couple of ticks to land before checking.
        helper.runAfterDelay(2, () -> {
            // On failure the message lists the relative positions of any ShellEntity still within
            // 20 blocks of the flight path.
            helper.assertTrue(!helper.getBlockState(target).is(Blocks.GLASS),
                "The glass is gone; shells still flying: " + level.getEntitiesOfClass(
                    ShellEntity.class, new net.minecraft.world.phys.AABB(muzzle, ground).inflate(20)
                    ).stream().map(s -> helper.relativeVec(s.position()).toString()).toList());
            helper.succeed();
        });
    }

    @GameTest(template = RANGE, batch = "vehicles")
    public static void theTankLoadsShellsAndANuclearRound(GameTestHelper helper) {
        // The tank stands at relative (20.5, 1, 20.5).
        TankEntity tank = TankEntity.create(helper.getLevel(),
            helper.absoluteVec(new Vec3(20.5, 1, 20.5)), 0);
        helper.getLevel().addFreshEntity(tank);
        // A real player is needed because interact reads and empties the player's main hand.
        Player player = GameTestCompat.survivalPlayer(helper);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HEAVY_SHELL.get(), 5));
        // One interact takes all five shells and empties the stack, not just one item.
        tank.interact(player, InteractionHand.MAIN_HAND);
        helper.assertTrue(tank.shells() == 5, "Five shells go into the rack, found " + tank.shells());
        helper.assertTrue(player.getMainHandItem().isEmpty(), "And leave the hand");

        // A strategic warhead does not fit.
        player.setItemInHand(InteractionHand.MAIN_HAND,
            new ItemStack(com.alletia.registry.ModArsenal.item(Warheads.byId("fat_man"))));
        // Rejecting fat_man leaves nuke() at null.
        tank.interact(player, InteractionHand.MAIN_HAND);
        helper.assertTrue(tank.nuke() == null, "A strategic warhead does not fit a tank's breech");

        // A tactical one does, and the selector goes to NUC.
        player.setItemInHand(InteractionHand.MAIN_HAND,
            new ItemStack(com.alletia.registry.ModArsenal.item(Warheads.byId("davy_crockett"))));
        // Accepting davy_crockett stores that same Warhead instance and sets nuclear mode in one
        // call.
        tank.interact(player, InteractionHand.MAIN_HAND);
        helper.assertTrue(tank.nuke() == Warheads.byId("davy_crockett") && tank.nuclearMode(),
            "A tactical one does, and the selector goes to NUC");
        // Discarded so the tank does not linger in the level after the test.
        tank.discard();
        helper.succeed();
    }

    @GameTest(template = RANGE, batch = "vehicles")
    public static void theTankFiresThenHasToReload(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        TankEntity tank = TankEntity.create(level, helper.absoluteVec(new Vec3(20.5, 1, 20.5)), 0);
        level.addFreshEntity(tank);

        // An empty rack makes fire return false.
        helper.assertFalse(tank.fire(null), "No shells, no shot");
        // Two shells, so one remains after the shot.
        tank.addShells(2);
        helper.assertTrue(tank.fire(null), "With shells it fires");
        helper.assertTrue(tank.shells() == 1, "Using one of them");
        // Reload reads exactly 60 straight after firing.
        helper.assertTrue(tank.reload() == 60, "And the loader starts on the next");
        // While reloading, fire returns false even with a shell in the rack.
        helper.assertFalse(tank.fire(null), "It cannot fire again until it is loaded");

        // And there is now a round in the air.
        List<ShellEntity> shells = level.getEntitiesOfClass(ShellEntity.class,
            new net.minecraft.world.phys.AABB(tank.blockPosition()).inflate(12));
        // Exactly one ShellEntity within 12 blocks of the tank.
        helper.assertTrue(shells.size() == 1, "A round has left the muzzle");
        // The expected muzzle is the geometry's local muzzle point for the current turret and
        // barrel angles, turned into world space by the tank; the round must start within half a
        // block of it.
        Vec3 muzzle = tank.localToWorld(VehicleGeometry.tankMuzzle(tank.turret(), tank.barrel()));
        helper.assertTrue(shells.get(0).position().distanceTo(muzzle) < 0.5,
            "From the muzzle the player sees");
        // Discard the rounds so they do not land and explode while other tests run.
        shells.forEach(net.minecraft.world.entity.Entity::discard);
        tank.discard();
        helper.succeed();
    }

    @GameTest(template = RANGE, batch = "vehicles")
    public static void theHowitzerLaysItselfAndFiresOnlyWhenLaid(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ArtilleryEntity gun = ArtilleryEntity.create(level,
            helper.absoluteVec(new Vec3(20.5, 1, 20.5)), 0);
        level.addFreshEntity(gun);
        gun.addShells(3);

        // The target is 250 by 180 blocks away, about 308 blocks horizontally, and 30 blocks above
        // the gun's position.
        BlockPos target = helper.absolutePos(new BlockPos(20, 1, 20)).offset(250, 30, 180);
        gun.setTarget(target);
        // Even with shells and a target, fire returns false until deployNow.
        helper.assertFalse(gun.fire(null), "Not before the spade is in");
        gun.deployNow();

        // Deploying computes a solution, but the gun is not laid until layNow.
        helper.assertTrue(gun.solution() != null, "Three hundred blocks are within the howitzer's reach");
        helper.assertFalse(gun.laid(), "Just deployed, the gun is not yet on the target");
        // Having a solution is not enough; fire also needs laid() to be true.
        helper.assertFalse(gun.fire(null), "And it will not fire off the solution");

        gun.layNow();
        helper.assertTrue(gun.laid(), "Laid, the computer says ON");
        helper.assertTrue(gun.fire(null), "And the gun fires");

        List<ShellEntity> shells = level.getEntitiesOfClass(ShellEntity.class,
            new net.minecraft.world.phys.AABB(gun.blockPosition()).inflate(16));
        helper.assertTrue(shells.size() == 1, "One round away");
        Ballistics.Solution solution = gun.solution();
        Vec3 expected = Ballistics.velocity(solution.yaw(), solution.elevation(), 6.0);
        // Accepts the round's velocity as the solution velocity at 6 blocks per tick either as
        // spawned or after one tick's 0.05 of gravity, each to within 0.05.
        helper.assertTrue(shells.get(0).getDeltaMovement().add(0, 0.05, 0).distanceTo(expected) < 0.05
                || shells.get(0).getDeltaMovement().distanceTo(expected) < 0.05,
            "On the solution's bearing and elevation");
        shells.forEach(net.minecraft.world.entity.Entity::discard);
        gun.discard();
        helper.succeed();
    }

    @GameTest(template = RANGE, batch = "vehicles", timeoutTicks = 120)
    public static void theRocketLauncherEmptiesItsPodInOneSalvo(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RocketArtilleryEntity mlrs = RocketArtilleryEntity.create(level,
            helper.absoluteVec(new Vec3(20.5, 1, 20.5)), 0);
        level.addFreshEntity(mlrs);
        // Twenty rounds loaded; a full twelve-rocket salvo should leave eight.
        mlrs.addShells(20);
        // About 250 blocks horizontally and 20 up from the launcher.
        mlrs.setTarget(helper.absolutePos(new BlockPos(20, 1, 20)).offset(200, 20, 150));
        mlrs.deployNow();
        mlrs.layNow();
        helper.assertTrue(mlrs.laid(), "Laid on the target");

        helper.assertTrue(mlrs.fire(null), "The first rocket leaves the pod");
        List<ShellEntity> first = level.getEntitiesOfClass(ShellEntity.class,
            new net.minecraft.world.phys.AABB(mlrs.blockPosition()).inflate(16));
        // Right after the first fire exactly one round exists, so the rest of the salvo must leave
        // on later ticks.
        helper.assertTrue(first.size() == 1 && first.get(0).kind() == 3,
            "One rocket, not a shell");
        // While a salvo is under way, fire returns false.
        helper.assertFalse(mlrs.fire(null), "A salvo under way cannot be fired again");

        // Count and clear away the rest of the salvo as it is fired.
        java.util.Set<java.util.UUID> seen = new java.util.HashSet<>();
        // Each tick, records the UUID of every round within 40 blocks and discards it, so the set
        // also holds the first rocket and counts each round once.
        helper.onEachTick(() -> level.getEntitiesOfClass(ShellEntity.class,
                new net.minecraft.world.phys.AABB(mlrs.blockPosition()).inflate(40))
            .forEach(s -> {
                seen.add(s.getUUID());
                s.discard();
            }));
        // After 42 ticks all twelve rockets must have been seen, 20 minus 12 leaves 8 rounds, and
        // the reload must have started.
        helper.runAfterDelay(42, () -> {
            helper.assertTrue(seen.size() == 12, "Twelve rockets in the salvo, found " + seen.size());
            helper.assertTrue(mlrs.shells() == 8 && mlrs.salvoLeft() == 0,
                "One heavy shell per rocket, " + mlrs.shells() + " left");
            helper.assertTrue(mlrs.reload() > 0, "And the crew is reloading");
            mlrs.discard();
            helper.succeed();
        });
    }

    @GameTest(template = RANGE, batch = "vehicles", timeoutTicks = 200)
    public static void theTelRaisesItsMissileAndLaunchesIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        TelTruckEntity truck = TelTruckEntity.create(level,
            helper.absoluteVec(new Vec3(20.5, 1, 20.5)), 0);
        level.addFreshEntity(truck);

        Warhead missile = Warheads.byId("minuteman_iii");
        truck.loadMissile(missile);
        // The target is 800 blocks along x from the truck, at the same height.
        truck.setTarget(truck.blockPosition().offset(800, 0, 0));

        // Loaded and set, and yet it refuses: the erector is down.
        helper.assertTrue("message.alletia.tel_not_erect".equals(truck.refusal()),
            "Loaded and aimed, it still refuses until the erector is up, found " + truck.refusal());
        // refusal() gives a message key while launching is blocked and null once it is allowed,
        // and beginLaunch returns false in the blocked state.
        helper.assertFalse(truck.beginLaunch(null), "So the trigger does nothing yet");

        // Raises the erector at once instead of waiting for it to rise.
        truck.erectNow();
        helper.assertTrue(truck.refusal() == null, "Erected, it is ready to fire");
        // beginLaunch starts the alert; the missile leaves later rather than on this call.
        helper.assertTrue(truck.beginLaunch(null), "The trigger starts the alert");

        // Wait out the alert, then look for the missile.
        helper.runAfterDelay(64, () -> {
            // After 64 ticks exactly one MissileEntity lies within 40 blocks, carrying the very
            // Warhead instance that was loaded (compared with ==), and the truck holds none.
            List<MissileEntity> rockets = level.getEntitiesOfClass(MissileEntity.class,
                new net.minecraft.world.phys.AABB(truck.blockPosition()).inflate(40));
            helper.assertTrue(rockets.size() == 1,
                "After the alert a missile leaves the erector, found " + rockets.size());
            helper.assertTrue(rockets.get(0).warhead() == missile,
                "The very missile that was loaded");
            helper.assertTrue(truck.missile() == null, "And the truck is empty");
            rockets.forEach(net.minecraft.world.entity.Entity::discard);
            truck.discard();
            helper.succeed();
        });
    }

    @GameTest(template = BUNKER, batch = "vehicles")
    public static void theBomberTakesOffOnFullThrottle(GameTestHelper helper) {
        // Airframe.State is given no position here, so the test tracks height and ground contact
        // itself.
        Airframe.State state = new Airframe.State();
        Airframe.Input input = new Airframe.Input(0, 0, 0, true, false);
        double height = 0;
        double run = 0;
        int liftOff = -1;

        state.onGround = true;
        // Runs until 30 blocks up or for 1200 ticks, whichever comes first.
        for (int tick = 0; tick < 1200 && height < 30; tick++) {
            Airframe.step(state, input);
            height += state.velocity.y;
            // The runway roll counts horizontal distance only until the first airborne tick.
            if (liftOff < 0) {
                run += state.velocity.horizontalDistance();
            }
            // The test plays the ground: height is clamped at zero and onGround is set again, so
            // the airframe cannot sink below the runway.
            if (height <= 0) {
                height = 0;
                state.onGround = true;
            } else {
                state.onGround = false;
                // liftOff is the first tick that ends above the ground; since the check is liftOff
                // > 0, leaving the ground on tick 0 also fails.
                if (liftOff < 0) {
                    liftOff = tick;
                }
            }
        }
        helper.assertTrue(liftOff > 0, "Flat out down the runway the wheels leave the ground, top speed "
            + state.speed() + " pitch " + Math.toDegrees(Airframe.pitchRadians(state.orientation)));
        // 600 ticks is thirty seconds at the server's 20 ticks per second.
        helper.assertTrue(liftOff < 600, "Within thirty seconds, took " + liftOff + " ticks");
        helper.assertTrue(height >= 30, "And it climbs away, reached " + height);
        helper.assertTrue(run < 250, "On a runway of sensible length, rolled " + run);
        helper.succeed();
    }

    @GameTest(template = BUNKER, batch = "vehicles")
    public static void aLaggyConnectionIsNotACrashButAWallIs(GameTestHelper helper) {
        // tick takes the position seen each tick and returns 0, or a positive amount once it
        // judges an impact.
        ImpactWatch watch = new ImpactWatch();
        double x = 0;

        // Ordinary play at a respectable ground speed: nothing reported, ever.
        double sent = 0;
        // The craft really moves 1.2 per tick, but the position seen changes only on ticks 3, 7,
        // 11, and so on, jumping 4.8 at a time and standing still for three ticks in between; none
        // of this may be reported.
        for (int tick = 0; tick < 200; tick++) {
            x += 1.2;
            // Simulated batched position updates: the position seen jumps
            // every fourth tick and stays put in between.
            if (tick % 4 == 3) {
                sent = x;
            }
            helper.assertTrue(watch.tick(new Vec3(0, 80, sent)) == 0,
                "Jitter at tick " + tick + " is not a crash");
        }

        // Stopping dead from that speed is.
        double lost = 0;
        // The last update came on tick 199, at 240; from then on the position never changes, and
        // within 20 ticks tick must report more than 0.9.
        for (int tick = 0; tick < 20 && lost == 0; tick++) {
            lost = watch.tick(new Vec3(0, 80, sent));
        }
        helper.assertTrue(lost > 0.9, "Stopping dead from 1.2 b/t is a crash, lost " + lost);

        // A landing that bleeds speed smoothly is also not a crash.
        ImpactWatch taxi = new ImpactWatch();
        double position = 0;
        double speed = 1.0;
        // Speed falls by 6 percent a tick, from 1.0 to 0.94 to about 0.884, down to roughly 0.025
        // by tick 60; a slowdown this smooth must report 0 every tick.
        for (int tick = 0; tick < 60; tick++) {
            position += speed;
            speed *= 0.94;
            helper.assertTrue(taxi.tick(new Vec3(0, 64, position)) == 0,
                "Braking on the runway after landing is not a crash");
        }
        helper.succeed();
    }

    @GameTest(template = RANGE, batch = "vehicles")
    public static void theBomberOnlyDropsThroughOpenDoors(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The bomber spawns 8 blocks above the floor at relative (20.5, 8, 20.5).
        BomberEntity bomber = BomberEntity.create(level,
            helper.absoluteVec(new Vec3(20.5, 8, 20.5)).x, helper.absoluteVec(new Vec3(20.5, 8, 20.5)).y,
            helper.absoluteVec(new Vec3(20.5, 8, 20.5)).z, 0);
        level.addFreshEntity(bomber);

        // loadBomb returns true when the bomb is accepted.
        helper.assertTrue(bomber.loadBomb(Warheads.byId("davy_crockett")), "A bomb goes into the bay");
        // release returns the dropped warhead, or null when nothing falls.
        helper.assertTrue(bomber.release() == null, "With the doors shut nothing falls out");

        bomber.setBayOpen(true);
        // Once the doors are open, release returns the loaded warhead instance.
        helper.assertTrue(bomber.release() == Warheads.byId("davy_crockett"), "With them open it drops");

        List<FallingBombEntity> bombs = level.getEntitiesOfClass(FallingBombEntity.class,
            new net.minecraft.world.phys.AABB(bomber.blockPosition()).inflate(8));
        // The release must have spawned exactly one FallingBombEntity within 8 blocks.
        helper.assertTrue(bombs.size() == 1, "And there it is, falling");
        bombs.forEach(net.minecraft.world.entity.Entity::discard);
        bomber.discard();
        helper.succeed();
    }

    @GameTest(template = RANGE, batch = "vehicles")
    public static void anEmpKillsTheEngines(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        TankEntity tank = TankEntity.create(level, helper.absoluteVec(new Vec3(26.5, 1, 20.5)), 0);
        level.addFreshEntity(tank);

        helper.assertTrue(tank.empTicks() == 0, "Running normally");
        // The pulse is centred six blocks along x from the tank; the last argument is 8.
        com.alletia.system.EmpPulse.fire(level,
            helper.absoluteVec(new Vec3(20.5, 1.5, 20.5)), 8);
        // The engine kill shows up in empTicks right after the call, with no tick run in between.
        helper.assertTrue(tank.empTicks() > 100,
            "An EMP nearby kills the engine for a good while, found " + tank.empTicks());
        tank.discard();
        helper.succeed();
    }
}
