/*
 * Checks the rules the vehicles rely on, two ways. Ballistics, Drivetrain, Handling, Airframe and
 * ImpactWatch are stepped by hand with no world, and their results are checked against fixed
 * numbers. Tanks and bombers are placed in the shared game at z 900 and fed client payloads, to
 * check falling, NaN recovery, crash damage, input clamping, driver-only control and cargo limits.
 * The fly helper replays shell motion tick by tick so a solution can be checked by where it lands.
 */
package com.alletia.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestGame;
import com.alletia.network.VehicleActionPayload;
import com.alletia.network.VehicleStatePayload;
import com.alletia.network.VehicleTargetPayload;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModItems;
import com.alletia.warhead.Warheads;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules the vehicle jobs (45-50) rest on: ballistics, drivetrain and handling, airframe, impact watch, pilot input. */
class VehicleRulesTest {

    /**
     * The same shared game as the other vehicle tests; each test removes the craft it placed.
     */
    private static final StandInGame GAME = TestGame.game();

    @AfterEach
    void putThePlayerBack() {
        TestGame.putThePlayerBack();
    }

    /** Flies a shell the way ShellEntity moves it, and returns where it is when it comes down to the target's height. */
    private static Vec3 fly(Vec3 from, Vec3 velocity, double targetY) {
        // Each tick moves by the velocity and then takes 0.05 of gravity off it. The extra -0.025
        // on the position is half that tick's gravity, so the step follows a constant-acceleration
        // path exactly.
        Vec3 pos = from;
        Vec3 v = velocity;
        for (int i = 0; i < 2000; i++) {
            Vec3 next = pos.add(v).add(0, -0.025, 0);
            v = v.subtract(0, 0.05, 0);
            // Only a descending shell can land, so a target above the muzzle is not hit on the way
            // up.
            if (v.y < 0 && next.y <= targetY) {
                // f is the fraction of the last step at which the path crosses targetY. For
                // example, pos.y 66 and next.y 62 with target 64 give f = 0.5, so the midpoint is
                // returned.
                double f = (pos.y - targetY) / (pos.y - next.y);
                return pos.add(next.subtract(pos).scale(f));
            }
            pos = next;
        }
        // 2000 ticks is the cap; a shell still up by then fails the test.
        throw new AssertionError("never came down");
    }

    @Test
    void ballisticsSolutionsLandOnTheTargetInsideTheEnvelope() {
        Vec3 muzzle = new Vec3(10, 70, -5);
        Vec3[] targets = {new Vec3(10, 64, 300), new Vec3(-200, 90, 150), new Vec3(400, 40, -300)};
        for (Vec3 target : targets) {
            for (boolean high : new boolean[] {false, true}) {
                // Muzzle speed 6, elevation limited to -10..89 degrees, with the last argument
                // choosing the high arc.
                Ballistics.Solution s = Ballistics.solve(muzzle, target, 6.0, -10f, 89f, high);
                assertNotNull(s, target + " high=" + high);
                // The solution's yaw and elevation are turned back into a velocity and flown;
                // landing within 0.5 blocks proves the aim.
                Vec3 landed = fly(muzzle, Ballistics.velocity(s.yaw(), s.elevation(), 6.0), target.y);
                assertTrue(landed.distanceTo(target) < 0.5, "aimed at " + target + " landed " + landed);
                // The solution's distance is the horizontal one only, ignoring the height
                // difference.
                assertEquals(muzzle.subtract(target).horizontalDistance(), s.distance(), 1e-9);
            }
            Ballistics.Solution low = Ballistics.solve(muzzle, target, 6.0, -10f, 89f, false);
            Ballistics.Solution high = Ballistics.solve(muzzle, target, 6.0, -10f, 89f, true);
            assertTrue(high.elevation() > low.elevation() && high.flightTicks() > low.flightTicks());
        }
        // This equals v²/g for the 0.05 gravity in fly: 36 / 0.05 = 720.
        assertEquals(720, Ballistics.maxRange(6.0), 1e-9);
        // Yaw: 0 faces +z, 90 faces -x.
        Vec3 west = Ballistics.velocity(90f, 0f, 2.0);
        assertEquals(-2.0, west.x, 1e-9);
        assertEquals(0.0, west.z, 1e-9);
        // Past the range: no solution.
        assertNull(Ballistics.solve(muzzle, muzzle.add(730, 0, 0), 6.0, 0f, 89f, false));
        // The preferred arc out of the envelope falls back to the other one; both out: none.
        Ballistics.Solution fallback = Ballistics.solve(muzzle, muzzle.add(0, 0, 300), 6.0, 0f, 45f, true);
        assertNotNull(fallback);
        assertTrue(fallback.elevation() < 45f);
        // An elevation window of 50..60 holds neither arc for 300 blocks, so the result is null.
        assertNull(Ballistics.solve(muzzle, muzzle.add(0, 0, 300), 6.0, 50f, 60f, false));
        // Straight up.
        assertEquals(90.0, Ballistics.elevation(6.0, 0, 10, false), 1e-9);
    }

    @Test
    void drivetrainAndHandlingRules() {
        // Top forward speed 0.42, reverse 0.18, acceleration 0.012 and braking 0.03 per tick; the
        // final true marks tracks (the truck below has false).
        Drivetrain.Spec tank = new Drivetrain.Spec(0.42, 0.18, 0.012, 0.03, 2.6, true);
        Drivetrain.State s = new Drivetrain.State();
        Drivetrain.step(s, tank, 1, 0, true, false);
        // The arguments after the spec are throttle, steer, on-ground and in-water; one grounded
        // tick at full throttle adds one acceleration step.
        assertEquals(0.012, s.speed, 1e-12);
        for (int i = 0; i < 40; i++) Drivetrain.step(s, tank, 1, 0, true, false);
        // 41 steps of 0.012 would be 0.492, so the speed must be clamped to 0.42 with no float
        // drift.
        assertEquals(0.42, s.speed, 1e-12, "top speed is held exactly");
        // Airborne: no acceleration, the speed is held and the hull falls.
        Drivetrain.State air = new Drivetrain.State();
        air.speed = 0.2;
        Drivetrain.step(air, tank, 1, 0, false, false);
        assertEquals(0.2, air.speed, 1e-12);
        // Gravity of 0.08 is applied, then a 0.98 drag factor.
        assertEquals(-0.08 * 0.98, air.verticalSpeed, 1e-12);
        // Reverse input brakes first, then backs up; reverse speed limit.
        Drivetrain.step(s, tank, -1, 0, true, false);
        // Reverse from 0.42 first brakes by 0.03, giving 0.39.
        assertEquals(0.39, s.speed, 1e-12);
        for (int i = 0; i < 100; i++) Drivetrain.step(s, tank, -1, 0, true, false);
        assertEquals(-0.18, s.speed, 1e-12);
        // Coasting ends at exactly zero; in water the target shrinks.
        for (int i = 0; i < 200; i++) Drivetrain.step(s, tank, 0, 0, true, false);
        assertEquals(0.0, s.speed);
        Drivetrain.State wet = new Drivetrain.State();
        for (int i = 0; i < 100; i++) Drivetrain.step(wet, tank, 1, 0, false, true);
        // In water the top speed is 0.42 x 0.4 = 0.168.
        assertEquals(0.42 * 0.4, wet.speed, 1e-12);
        // Sinking in water stays no faster than 0.12 a tick.
        assertTrue(wet.verticalSpeed >= -0.12);
        // Tracks pivot on the spot, wheels need speed; left input lowers the yaw.
        Drivetrain.Spec truck = new Drivetrain.Spec(0.55, 0.20, 0.010, 0.035, 2.2, false);
        Drivetrain.State pivot = new Drivetrain.State();
        Drivetrain.State wheels = new Drivetrain.State();
        for (int i = 0; i < 20; i++) {
            Drivetrain.step(pivot, tank, 0, 1, true, false);
            Drivetrain.step(wheels, truck, 0, 1, true, false);
        }
        assertTrue(pivot.yaw < -20, "tracked yaw " + pivot.yaw);
        // The wheeled truck at standstill does not turn at all.
        assertEquals(0f, wheels.yaw);

        // Handling modes scale the spec; a negative wire ordinal falls back to NORMAL (too high: the pilot payload test).
        Drivetrain.Spec easy = Handling.EASY.apply(tank);
        assertEquals(0.012 * 1.4, easy.accel(), 1e-12);
        assertEquals(0.03 * 1.6, easy.brake(), 1e-12);
        assertEquals(0.42, easy.maxForward());
        // NORMAL hands back a spec equal to the one given.
        assertEquals(tank, Handling.NORMAL.apply(tank));
        assertEquals(Handling.Mode.NORMAL, Handling.Mode.byOrdinal(-1));
        // Low stability bleeds speed while steering.
        Drivetrain.State steady = new Drivetrain.State();
        Drivetrain.State loose = new Drivetrain.State();
        steady.speed = loose.speed = 0.3;
        for (int i = 0; i < 10; i++) {
            // 0.71428 x 0.42 ≈ 0.3, the speed both states start with, so any difference comes from
            // steering at low stability.
            Drivetrain.step(steady, tank, 0.71428f, 1, true, false);
            Drivetrain.step(loose, Handling.REALISTIC.apply(tank), 0.71428f, 1, true, false);
        }
        assertTrue(loose.speed < steady.speed, loose.speed + " vs " + steady.speed);
    }

    @Test
    void aDriverlessTankFallsAndRestsOnTheGround() {
        ServerLevel level = GAME.level();
        // Spawned 3 blocks above the ground at y 64 with no driver, then given 30 ticks to fall
        // and land.
        TankEntity tank = TankEntity.create(level, new Vec3(6050.5, 67, 900.5), 0f);
        level.addFreshEntity(tank);
        GAME.tick(30);
        for (int i = 0; i < 10; i++) {
            GAME.tick(1);
            // Checked on each of 10 ticks so a bounce or a creep into the ground also fails.
            assertEquals(64, tank.getY(), 1e-6, "it landed and stays on the grass");
        }
        assertEquals(0f, tank.speed());
        tank.discard();
    }

    @Test
    void airframeTakesOffAndTheBomberResetsABrokenOrientation() {
        Airframe.State state = new Airframe.State();
        Airframe.Input full = new Airframe.Input(0, 0, 0, true, false);
        double height = 0;
        double run = 0;
        int liftOff = -1;
        state.onGround = true;
        for (int tick = 0; tick < 1200 && height < 30; tick++) {
            Airframe.step(state, full, Handling.NORMAL);
            // The height is summed by hand from vertical velocity, and the ground contact is faked
            // below, because Airframe has no world.
            height += state.velocity.y;
            // The ground run is summed only until the first tick above ground.
            if (liftOff < 0) run += state.velocity.horizontalDistance();
            if (height <= 0) {
                height = 0;
                state.onGround = true;
            } else {
                state.onGround = false;
                if (liftOff < 0) liftOff = tick;
            }
        }
        assertTrue(liftOff > 0 && liftOff < 600, "lift-off at " + liftOff);
        assertTrue(height >= 30, "climbs to " + height);
        assertTrue(run < 250, "runway " + run);
        // The held throttle input has raised the state's throttle to nearly 1.
        assertTrue(state.throttle > 0.99f);
        // Without throttle on the ground it stays put.
        Airframe.State parked = new Airframe.State();
        parked.onGround = true;
        for (int i = 0; i < 100; i++) Airframe.step(parked, Airframe.Input.NONE, Handling.NORMAL);
        assertTrue(parked.velocity.horizontalDistance() < 1e-6);

        // A bomber whose orientation went NaN is set level on its next tick.
        ServerLevel level = GAME.level();
        BomberEntity bomber = BomberEntity.create(level, 6150.5, 64, 900.5, 0f);
        level.addFreshEntity(bomber);
        GAME.tick(2);
        // Puts NaN in the orientation's x component.
        bomber.orientation().set(Float.NaN, 0, 0, 1);
        GAME.tick(1);
        assertTrue(Float.isFinite(bomber.orientation().x) && Float.isFinite(bomber.getYRot()));
        bomber.discard();
    }

    @Test
    void impactWatchTellsAWallFromLagAndTheBomberTakesCrashDamage() {
        ImpactWatch watch = new ImpactWatch();
        double x = 0;
        double sent = 0;
        for (int tick = 0; tick < 200; tick++) {
            x += 1.2;
            // The position is sent every fourth tick only, so the watch sees three ticks without
            // motion and then a 4.8-block jump, which must not count as a crash.
            if (tick % 4 == 3) sent = x;
            assertEquals(0, watch.tick(new Vec3(0, 80, sent)), "jitter is not a crash");
        }
        double lost = 0;
        // Once the position stops changing, the watch has up to 20 ticks to report the loss; the
        // loop stops at the first nonzero result.
        for (int tick = 0; tick < 20 && lost == 0; tick++) lost = watch.tick(new Vec3(0, 80, sent));
        assertTrue(lost > 0.9, "stopping dead is: " + lost);
        ImpactWatch taxi = new ImpactWatch();
        double pos = 0;
        double speed = 1.0;
        for (int tick = 0; tick < 60; tick++) {
            pos += speed;
            // Speed falls by 6 % a tick, a smooth slowdown that must not count as a crash.
            speed *= 0.94;
            assertEquals(0, taxi.tick(new Vec3(0, 64, pos)), "braking is not a crash");
        }
        ImpactWatch teleport = new ImpactWatch();
        // Twenty ticks of 10-block jumps, then one tick on the last spot at 190, must return 0.
        for (int tick = 0; tick < 20; tick++) teleport.tick(new Vec3(tick * 10.0, 64, 0));
        assertEquals(0, teleport.tick(new Vec3(190, 64, 0)), "a teleport is not a crash");

        // A driven bomber: its client moves it; the server sees it stop dead and charges the crash.
        ServerLevel level = GAME.level();
        ServerPlayer player = GAME.player();
        BomberEntity bomber = BomberEntity.create(level, 6250.5, 120, 900.5, 0f);
        level.addFreshEntity(bomber);
        player.startRiding(bomber);
        GAME.tick(2);
        // The client copy is moved by hand, as the pilot's client would move it.
        net.minecraft.world.entity.Entity flown = GAME.client().mirror().clientCopy(bomber.getId());
        for (int i = 0; i < 30; i++) {
            // 1.5 blocks a tick along +z for 30 ticks.
            flown.setPos(6250.5, 120, 900.5 - 60 + i * 1.5);
            GAME.tick(1);
        }
        for (int i = 0; i < 12; i++) {
            // Then held at the last position for 12 ticks, a dead stop.
            flown.setPos(6250.5, 120, 900.5 - 60 + 29 * 1.5);
            GAME.tick(1);
        }
        // The watch fires once the speed kept falls under 30 %: 40 per b/t lost, at most the 1.5 it had.
        float health = bomber.health();
        assertTrue(health >= BomberEntity.MAX_HEALTH - 40 * 1.5 && health <= BomberEntity.MAX_HEALTH - 40, "crash: " + health);
        player.stopRiding();
        bomber.discard();
    }

    @Test
    void pilotPayloadsAreSanitisedAndOnlyTheDriverCommands() {
        ServerLevel level = GAME.level();
        ServerPlayer player = GAME.player();
        TankEntity tank = TestGame.placeVehicle("tank", TankEntity.class, 6350, 64, 900);
        GAME.tick(3);
        VehicleJobsTest.click(tank, ItemStack.EMPTY);
        assertSame(player, tank.getControllingPassenger());
        // Every value is bad: NaN speed, infinite steer, 400 in the fourth slot and a mode ordinal
        // of 7, beyond the last mode. Speed and steer become 0, and the mode falls back to NORMAL.
        TestGame.sendFromClient(new VehicleStatePayload(Float.NaN, Float.POSITIVE_INFINITY, Float.NaN, 400f, 0, 7));
        assertEquals(0f, tank.speed());
        assertEquals(0f, tank.steer());
        assertEquals(Handling.Mode.NORMAL, tank.handling().mode());
        TestGame.sendFromClient(new VehicleStatePayload(9f, -3f, 0f, 0f, 0, Handling.Mode.REALISTIC.ordinal()));
        // A speed of 9 is cut to 0.63.
        assertEquals(0.63f, tank.speed(), 1e-6);
        // Steer is clamped to -1..1.
        assertEquals(-1f, tank.steer());
        assertEquals(Handling.Mode.REALISTIC, tank.handling().mode());

        // Ramming: at 0.5 a body touching the hull takes 15 and is shoved; below 0.15 nothing.
        Zombie zombie = TestGame.spawnZombie(tank.getX() + 2.0, 64, tank.getZ());
        float full = zombie.getHealth();
        // 0.1 is below the 0.15 ramming threshold.
        TestGame.sendFromClient(new VehicleStatePayload(0.1f, 0f, 0f, 0f, 0, 1));
        GAME.tick(1);
        assertEquals(full, zombie.getHealth(), "too slow to hurt");
        // Sent every tick, as a driving client does.
        TestGame.sendFromClient(new VehicleStatePayload(0.5f, 0f, 0f, 0f, 0, 1));
        // Sent twice in a row, so the ram hits after the second state report.
        TestGame.sendFromClient(new VehicleStatePayload(0.5f, 0f, 0f, 0f, 0, 1));
        assertEquals(full - 15f, zombie.getHealth(), 1e-3, "rammed");
        zombie.discard();

        // Targets off the wire are clamped to the world.
        TestGame.sendFromClient(new VehicleTargetPayload(new BlockPos(32_000_000, 500, -32_000_000), false));
        // ±32,000,000 is clamped to ±30,000,000, and y 500 to the level's top.
        assertEquals(new BlockPos(30_000_000, level.getMaxY(), -30_000_000), tank.target());
        // The flag set to true clears the target, whatever position comes with it.
        TestGame.sendFromClient(new VehicleTargetPayload(BlockPos.ZERO, true));
        assertNull(tank.target());

        // A second rider is not the driver: his actions and targets are ignored; a third seat doesn't exist.
        player.stopRiding();
        Zombie driver = TestGame.spawnZombie(tank.getX(), 64, tank.getZ());
        // The zombie takes the first seat and so becomes the driver; the player's click then fills
        // the second seat.
        assertTrue(driver.startRiding(tank));
        VehicleJobsTest.click(tank, ItemStack.EMPTY);
        assertSame(driver, tank.getControllingPassenger());
        assertSame(tank, player.getVehicle());
        tank.addShells(3);
        VehicleJobsTest.press(VehicleActionPayload.Action.FIRE);
        assertEquals(3, tank.shells(), "a passenger can't fire");
        TestGame.sendFromClient(new VehicleTargetPayload(new BlockPos(6350, 63, 950), false));
        // The passenger's target is ignored, so the target stays null.
        assertNull(tank.target());
        Zombie third = TestGame.spawnZombie(tank.getX(), 64, tank.getZ());
        assertFalse(third.startRiding(tank), "two seats");
        VehicleJobsTest.click(tank, ItemStack.EMPTY);
        assertEquals("This vehicle is full.", TestGame.lastMessage());
        player.stopRiding();
        TestGame.discardSpawnedZombies();
        tank.discard();
    }

    @Test
    void cargoRulesOfTheCrafts() {
        ServerPlayer player = GAME.player();
        TankEntity tank = TestGame.placeVehicle("tank", TankEntity.class, 6450, 64, 900);
        // The rack takes what fits: 35 racked, 16 in hand -> 5 taken, 11 left.
        tank.addShells(35);
        ItemStack shells = new ItemStack(ModItems.HEAVY_SHELL.get(), 16);
        VehicleJobsTest.click(tank, shells);
        assertEquals(40, tank.shells());
        assertEquals("Shells loaded: 40/40.", TestGame.lastMessage());
        assertEquals(11, player.getMainHandItem().getCount());
        VehicleJobsTest.click(tank, player.getMainHandItem());
        // A full rack takes nothing.
        assertEquals(11, player.getMainHandItem().getCount(), "rack full");
        // Only tactical rounds in the tank's breech; one at a time.
        VehicleJobsTest.click(tank, new ItemStack(ModArsenal.item(Warheads.byId("little_boy"))));
        // The tank's breech refuses this round and stays empty.
        assertNull(tank.nuke());
        VehicleJobsTest.click(tank, new ItemStack(ModArsenal.item(Warheads.byId("davy_crockett"))));
        assertEquals("davy_crockett", tank.nuke().id());
        assertTrue(tank.nuclearMode());
        ItemStack second = new ItemStack(ModArsenal.item(Warheads.byId("w54")));
        VehicleJobsTest.click(tank, second);
        assertEquals("davy_crockett", tank.nuke().id());
        // The w54 stack is left untouched because the breech already holds a round.
        assertEquals(1, second.getCount());

        // The howitzer's breech takes strategic rounds but nothing bigger.
        ArtilleryEntity gun = TestGame.placeVehicle("artillery", ArtilleryEntity.class, 6500, 64, 900);
        VehicleJobsTest.click(gun, new ItemStack(ModArsenal.item(Warheads.byId("tsar_bomba"))));
        assertNull(gun.nuke());
        VehicleJobsTest.click(gun, new ItemStack(ModArsenal.item(Warheads.byId("little_boy"))));
        assertEquals("little_boy", gun.nuke().id());

        // The bomber's bay holds eight.
        BomberEntity bomber = TestGame.placeVehicle("bomber", BomberEntity.class, 6550, 64, 900);
        ItemStack bombs = new ItemStack(ModArsenal.item(Warheads.byId("w74")), 9);
        // Nine clicks with a stack of 9: the bay fills at 8 and the ninth bomb stays in the stack.
        for (int i = 0; i < 9; i++) VehicleJobsTest.click(bomber, bombs);
        assertEquals(BomberEntity.BAY_SIZE, bomber.bombCount());
        assertEquals(1, bombs.getCount());

        // The TEL loads only with the rail down, and one missile at a time.
        TelTruckEntity tel = TestGame.placeVehicle("tel", TelTruckEntity.class, 6600, 64, 900);
        // The rail is raised first, so the click with a missile must be refused.
        tel.erectNow();
        ItemStack missile = new ItemStack(ModArsenal.item(Warheads.byId("tomahawk_nuclear")));
        VehicleJobsTest.click(tel, missile);
        assertNull(tel.missile());
        assertEquals(1, missile.getCount());
        // A missile is put in directly; the click after it is then refused because one is already
        // loaded.
        tel.loadMissile(Warheads.byId("kh102"));
        VehicleJobsTest.click(tel, missile);
        assertEquals("kh102", tel.missile().id());
        // Range rules: too close, too far.
        tel.setTarget(new BlockPos(6600, 63, 905));
        assertEquals("message.alletia.target_too_close", tel.refusal());
        // 100,000 blocks away is out of range.
        tel.setTarget(new BlockPos(6600 + 100_000, 63, 900));
        assertEquals("message.alletia.target_out_of_range", tel.refusal());
        tel.setTarget(null);
        assertEquals("message.alletia.no_target", tel.refusal());

        tank.discard();
        gun.discard();
        bomber.discard();
        tel.discard();
    }
}
