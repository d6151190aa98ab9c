/*
 * Checks flying and falling entities end to end in one TestGame level: each test spawns its entity
 * by command, item use or factory call, ticks the game until a condition holds or a tick limit
 * runs out, and then reads positions, phases, drops and blocks. Warheads that go off leave a blast
 * that runs over several ticks, so tests drain it with tickUntilBlastsEnd before they read craters
 * and before the next test starts. The game, its level and its single player are held by all
 * tests; any test that moves the player puts it back in a finally block, and any test that places
 * blocks, a vehicle, mobs or drops removes them again.
 */
package com.alletia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestGame;
import com.alletia.registry.ModItems;
import com.alletia.rocket.RocketType;
import com.alletia.system.NuclearBlast;
import com.alletia.warhead.Warheads;

import java.util.List;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Missiles, bombs, shells, debris, heavy rockets, the strike satellite and the herald, in x 6000..6999. */
class FlyingEntitiesTest {

    /**
     * The one game every test here ticks and commands, created when the class loads.
     */
    private static final StandInGame GAME = TestGame.game();

    @Test
    void aMissileFiredByCommandFliesItsArcAndBlastsTheTarget() {
        ServerLevel level = GAME.level();
        BlockPos target = new BlockPos(6080, 63, 80);
        // The arguments are the warhead id, the launch block at 6020 64 80 and the target block at
        // 6080 63 80.
        List<String> out = GAME.command("/alletia fire w74 6020 64 80 6080 63 80");
        assertTrue(out.contains("Fired w74"), out.toString());
        List<MissileEntity> missiles = TestGame.around(MissileEntity.class, new Vec3(6020.5, 65, 80.5), 4);
        assertEquals(1, missiles.size());
        MissileEntity missile = missiles.get(0);
        // The target block's x of 6080 is read back at its centre, 6080.5.
        assertEquals(6080.5, missile.targetPoint().x, 1e-9);
        // The expected flight time bounds the loop below, so a missile that never arrives stops
        // the loop and fails the removal check, rather than ticking forever.
        int flight = missile.flightTicks();
        // After 20 ticks the missile is expected above 73, that is 65 + 8, and less than 20 blocks
        // east of the launch point.
        GAME.tick(20);
        // The boost lifts it up first; it is still over the near end.
        assertTrue(missile.getY() > 65 + 8 && missile.getX() - 6020.5 < 20, missile.position().toString());
        // The highest y seen over the flight has to exceed 80, which a straight line between the
        // ends at 64 and 63 would never reach.
        double peak = 0;
        for (int i = 0; i < flight && !missile.isRemoved(); i++) {
            GAME.tick(1);
            peak = Math.max(peak, missile.getY());
        }
        assertTrue(missile.isRemoved(), "the missile arrives within its flight time");
        assertTrue(peak > 80, "it flew an arc, peak " + peak);
        assertTrue(NuclearBlast.isActive(level), "its warhead went off");
        // The blast is still active once the missile is gone, so the target block is only read
        // after every blast has run out.
        TestGame.tickUntilBlastsEnd();
        assertTrue(level.getBlockState(target).isAir(), "the ground at the target is gone");
        // Grass 40 blocks along z from the target shows the crater has an edge.
        assertTrue(level.getBlockState(new BlockPos(6080, 63, 120)).is(Blocks.GRASS_BLOCK), "far ground untouched");
    }

    @Test
    void bombsShellsAndDebrisFallAndHit() {
        ServerLevel level = GAME.level();
        // A small warhead dropped 16 above the grass goes off on impact.
        FallingBombEntity bomb = FallingBombEntity.drop(level, new Vec3(6150.5, 80, 80.5), Warheads.byId("w74"),
                Vec3.ZERO, null);
        // The bomb starts at y 80, 16 blocks over the grass at 64, with zero velocity, so gravity
        // alone brings it down within the 60-tick limit.
        level.addFreshEntity(bomb);
        TestGame.tickUntil(bomb::isRemoved, 60, "the bomb lands");
        assertTrue(NuclearBlast.isActive(level), "the bomb detonated");
        TestGame.tickUntilBlastsEnd();
        assertTrue(level.getBlockState(new BlockPos(6150, 63, 80)).isAir(), "crater under the bomb");

        // A conventional shell falling on a glass block blows it away.
        BlockPos glass = new BlockPos(6200, 66, 80);
        level.setBlockAndUpdate(glass, Blocks.GLASS.defaultBlockState());
        // The shell starts 8.5 blocks above the glass at y 66 and falls 0.8 blocks a tick, so it
        // reaches the glass within the 40-tick limit.
        ShellEntity shell = ShellEntity.conventional(level, new Vec3(6200.5, 74.5, 80.5), new Vec3(0, -0.8, 0), null, 2f);
        level.addFreshEntity(shell);
        TestGame.tickUntil(shell::isRemoved, 40, "the shell hits");
        // The glass is only read two ticks after the shell is removed.
        GAME.tick(2);
        assertTrue(level.getBlockState(glass).isAir(), "the shell's explosion broke the glass");

        // Debris thrown at a wall shatters on it.
        BlockPos wall = new BlockPos(6250, 64, 80);
        // Builds a four-block stone wall at x 6250, y 64 to 67, four blocks east of the debris,
        // which moves 1 block east per tick.
        for (int y = 64; y < 68; y++) level.setBlockAndUpdate(new BlockPos(6250, y, 80), Blocks.STONE.defaultBlockState());
        DebrisEntity debris = DebrisEntity.launch(level, new BlockPos(6246, 65, 80), Blocks.STONE.defaultBlockState(),
                new Vec3(1, 0.1, 0));
        level.addFreshEntity(debris);
        TestGame.tickUntil(debris::isRemoved, 40, "the debris shatters");
        // The last x seen has to stay west of the wall, so the debris did not pass through it.
        assertTrue(debris.getX() < 6250, "stopped by the wall at " + debris.getX());
        // The wall is cleared again so it does not stand in the shared level.
        for (int y = 64; y < 68; y++) level.setBlockAndUpdate(new BlockPos(6250, y, 80), Blocks.AIR.defaultBlockState());
    }

    @Test
    void aHeavyRocketCountsDownClimbsDropsItsStageAndHandsOff() {
        ServerLevel level = GAME.level();
        // The arguments are the rocket type, its base at 6300 64 300 and the target 600 blocks
        // along z at 6300 64 900.
        List<String> out = GAME.command("/alletia rocket titan 6300 64 300 6300 64 900");
        assertTrue(out.contains("Rocket titan launching"), out.toString());
        HeavyRocketEntity rocket = TestGame.around(HeavyRocketEntity.class, new Vec3(6300.5, 64, 300.5), 2).get(0);
        assertEquals(RocketType.TITAN.height, rocket.getBbHeight(), 1e-6);
        // After 100 ticks the rocket is still counting down and has not left y 64; 170 ticks
        // later, 270 in all, it must be climbing.
        GAME.tick(100);
        assertEquals(HeavyRocketEntity.COUNTDOWN, rocket.phase());
        assertEquals(64, rocket.getY(), 1e-9, "it waits on its base");
        GAME.tick(170);
        assertEquals(HeavyRocketEntity.CLIMB, rocket.phase());
        // The dropped counter reaching 1 marks the first separation, and exactly one stage entity,
        // part 0, is then within 40 blocks.
        TestGame.tickUntil(() -> rocket.dropped() == 1, 100, "the first stage separates");
        List<RocketStageEntity> stages = TestGame.around(RocketStageEntity.class, rocket.position(), 40);
        assertEquals(1, stages.size());
        assertEquals(0, stages.get(0).part());
        assertTrue(rocket.getY() > 64 + 10, "climbing: " + rocket.getY());
        // The spent stage falls back and is removed when it lands.
        RocketStageEntity stage = stages.get(0);
        TestGame.tickUntil(stage::isRemoved, 300, "the stage lands");
        // At the end of the climb the rocket gives way to its missile, aimed at the target.
        TestGame.tickUntil(rocket::isRemoved, 200, "the rocket hands off");
        // The missile is looked for within 60 blocks of where the rocket was removed, and must
        // carry the target's z, 900 at its block centre 900.5.
        List<MissileEntity> missile = TestGame.around(MissileEntity.class, rocket.position(), 60);
        assertEquals(1, missile.size());
        assertEquals(900.5, missile.get(0).targetPoint().z, 1e-9);
        assertEquals("titan_iv", missile.get(0).warhead().id());
        // Its warhead is far too big for this test's region: it is taken out of the level.
        missile.get(0).discard();
        GAME.tick(1);
    }

    @Test
    void theOrbitalRemoteCallsASatelliteThatFiresItsSalvo() {
        ServerLevel level = GAME.level();
        ServerPlayer player = GAME.player();
        try {
            // Pitch 90 faces the player straight down, so the satellite's aim point is the block
            // under its feet, 6500 63 500.
            player.snapTo(6500.5, 64, 500.5, 0, 90);
            GAME.tick(1);
            ItemStack remote = new ItemStack(ModItems.ORBITAL_STRIKE_REMOTE.get());
            player.setItemSlot(EquipmentSlot.MAINHAND, remote);
            assertEquals(InteractionResult.CONSUME, TestGame.clickAir());
            List<StrikeSatelliteEntity> sats = TestGame.around(StrikeSatelliteEntity.class, new Vec3(6500.5, 200, 500.5), 60);
            assertEquals(1, sats.size());
            StrikeSatelliteEntity sat = sats.get(0);
            assertEquals(new BlockPos(6500, 63, 500), sat.target());
            assertTrue(player.getCooldowns().isOnCooldown(remote), "the remote goes on cooldown");
            // The player is moved far from the aim point before the salvo comes down.
            player.snapTo(0.5, 64, 48.5, 0, 0);
            GAME.tick(1);
            TestGame.tickUntil(() -> sat.phase() == StrikeSatelliteEntity.FIRE, 400, "the satellite takes aim");
            assertEquals(6500.5, sat.getX(), 0.01);
            // The first salvo missile must appear within 5 ticks of the FIRE phase.
            TestGame.tickUntil(() -> !TestGame.around(MissileEntity.class, sat.position(), 80).isEmpty(), 5, "the salvo starts");
            TestGame.tickUntil(sat::isRemoved, 600, "the satellite climbs away");
            TestGame.tickUntilBlastsEnd();
            assertTrue(level.getBlockState(new BlockPos(6500, 63, 500)).isAir(), "the strike hit the aim point");
        } finally {
            // Setting the remote's cooldown to zero ticks makes the item usable again for later
            // tests on the same player.
            player.getCooldowns().addCooldown(new ItemStack(ModItems.ORBITAL_STRIKE_REMOTE.get()), 0);
            TestGame.putThePlayerBack();
        }
    }

    @Test
    void theHeraldHuntsThePlayerAndDropsItsLootWhenKilled() {
        ServerLevel level = GAME.level();
        ServerPlayer player = GAME.player();
        try {
            player.snapTo(6600.5, 64, 600.5, 0, 0);
            // The herald starts 30 blocks east of and 26 above the player, about 39.7 blocks away,
            // and must close at least 5 of them in 40 ticks.
            CorruptHeraldEntity herald = CorruptHeraldEntity.spawn(level, new Vec3(6630.5, 90, 600.5), 0,
                    CorruptHeraldEntity.HERALD);
            double before = herald.distanceTo(player);
            GAME.tick(40);
            assertTrue(herald.distanceTo(player) < before - 5, "it closes in: " + herald.position());
            // Damage with no one behind it does nothing.
            assertFalse(herald.hurtServer(level, level.damageSources().magic(), 100));
            assertEquals(CorruptHeraldEntity.MAX_HEALTH, herald.health());
            assertTrue(herald.hurtServer(level, level.damageSources().mobAttack(player), 10_000));
            assertTrue(herald.isRemoved());
            List<ItemEntity> drops = TestGame.around(ItemEntity.class, herald.position(), 3);
            assertTrue(drops.stream().anyMatch(d -> d.getItem().is(Items.NETHER_STAR)), "nether star");
            assertTrue(drops.stream().anyMatch(d -> d.getItem().is(ModItems.CORRUPT_CRYSTAL.get())
                    && d.getItem().getCount() == 16), "crystals");
            // The drops are discarded so they do not stay in the level after the test.
            drops.forEach(Entity::discard);
        } finally {
            TestGame.putThePlayerBack();
        }
    }

    @Test
    void shellRulesArmingDistanceAndWhatAShellMayHit() {
        ServerLevel level = GAME.level();
        ServerPlayer player = GAME.player();
        // A nuclear round that lands short of its arming distance is a plain burst.
        ShellEntity close = ShellEntity.nuclear(level, new Vec3(6700.5, 68, 500.5), new Vec3(0, -1, 0), null,
                Warheads.byId("davy_crockett"));
        // This round starts at y 68 and falls about 5 blocks to the grass, far short of the 40
        // blocks named in the message, so it bursts without a nuclear blast.
        level.addFreshEntity(close);
        TestGame.tickUntil(close::isRemoved, 20, "the close round lands");
        assertFalse(NuclearBlast.isActive(level), "no nuclear blast under 40 blocks");
        GAME.tick(2);
        assertTrue(level.getBlockState(new BlockPos(6700, 63, 500)).isAir(), "but a plain crater");
        // Beyond it, the warhead goes off.
        ShellEntity far = ShellEntity.nuclear(level, new Vec3(6750.5, 110, 500.5), new Vec3(0, -2, 0), null,
                Warheads.byId("davy_crockett"));
        // The far round falls from 110 to the grass at 64, about 46 blocks, past that 40.
        level.addFreshEntity(far);
        TestGame.tickUntil(far::isRemoved, 40, "the far round lands");
        assertTrue(NuclearBlast.isActive(level), "armed: a nuclear blast");
        TestGame.tickUntilBlastsEnd();

        // A shell passes through the vehicle its shooter rides and strikes the body beyond it;
        // someone else's shell stops at the hull.
        com.alletia.vehicle.TankEntity tank = com.alletia.vehicle.TankEntity.create(level,
                new Vec3(6800.5, 64, 500.5), 0f);
        // The tank sits at z 500.5 with the zombie 6 blocks behind it at z 506.5; both shells
        // start at z 495.5 and move 1.5 blocks along z per tick, so they meet the hull first.
        level.addFreshEntity(tank);
        TestGame.spawnZombie(6800.5, 64, 506.5);
        try {
            assertTrue(player.startRiding(tank));
            Vec3 velocity = new Vec3(0, 0.2, 1.5);
            ShellEntity own = ShellEntity.conventional(level, new Vec3(6800.5, 65, 495.5), velocity, player, 1f);
            level.addFreshEntity(own);
            // The one-element array lets the lambda record the last z seen before removal, since a
            // plain local captured by the lambda cannot be reassigned.
            double[] z = {own.getZ()};
            TestGame.tickUntil(() -> {
                if (!own.isRemoved()) z[0] = own.getZ();
                return own.isRemoved();
            }, 20, "the shell strikes");
            // The player's own shell passes the hull and ends between z 504 and 507, at the
            // zombie.
            assertTrue(z[0] > 504 && z[0] < 507, "past the hull, at the zombie: " + z[0]);
            float health = tank.health();
            // With no owner, this shell is nobody's, so the hull of the tank the player rides
            // stops it.
            ShellEntity stranger = ShellEntity.conventional(level, new Vec3(6800.5, 65, 495.5), velocity, null, 3f);
            level.addFreshEntity(stranger);
            // The recorded z is reset to the new shell's start before it is tracked.
            z[0] = stranger.getZ();
            TestGame.tickUntil(() -> {
                if (!stranger.isRemoved()) z[0] = stranger.getZ();
                return stranger.isRemoved();
            }, 20, "the shell strikes");
            // This shell ends before z 499, at the hull, and the tank's health must fall below the
            // value read just before it was fired.
            assertTrue(z[0] < 499, "stopped at the hull: " + z[0]);
            assertTrue(tank.health() < health, "and hurt it");
        } finally {
            TestGame.putThePlayerBack();
            tank.discard();
            // The vehicle, the player's ride and the zombie are all undone even when an assertion
            // fails.
            TestGame.discardSpawnedZombies();
        }
    }

    /**
     * Builds a small high-explosive design at power 1 with the given fuse, looks up the warhead by
     * the design's encoded id, and adds the bomb at rest at z 700.5.
     */
    private static FallingBombEntity dropDesign(com.alletia.warhead.CustomDesign.Fuse fuse, double x, double y,
            ServerPlayer owner) {
        com.alletia.warhead.CustomDesign design = new com.alletia.warhead.CustomDesign(
                com.alletia.warhead.CustomDesign.Casing.SMALL, com.alletia.warhead.CustomDesign.Payload.HIGH_EXPLOSIVE,
                null, 1, fuse, 0, com.alletia.warhead.CustomDesign.Marking.NONE, 0, "t6");
        FallingBombEntity bomb = FallingBombEntity.drop(GAME.level(), new Vec3(x, y, 700.5),
                Warheads.byId(design.encode()), Vec3.ZERO, owner);
        GAME.level().addFreshEntity(bomb);
        return bomb;
    }

    @Test
    void bombFusesAirburstTimerAndRemote() {
        ServerLevel level = GAME.level();
        ServerPlayer player = GAME.player();
        // Fall physics: gravity then drag.
        assertEquals(-0.055, FallingBombEntity.step(Vec3.ZERO).y, 1e-4);
        Vec3 v = Vec3.ZERO;
        for (int i = 0; i < 400; i++) v = FallingBombEntity.step(v);
        assertTrue(v.y < -2.4 && v.y > -2.7, "terminal " + v.y);

        // Airburst: goes off in the air, under 9 blocks above the ground.
        FallingBombEntity air = dropDesign(com.alletia.warhead.CustomDesign.Fuse.AIRBURST, 6100.5, 100, null);
        // A radius of 3 shows the bomb carries the design's own warhead, decoded from its id.
        assertEquals(3, air.warhead().radius(), "the design's own warhead");
        double[] y = {air.getY()};
        TestGame.tickUntil(() -> {
            if (!air.isRemoved()) y[0] = air.getY();
            return air.isRemoved();
        }, 100, "the airburst goes off");
        // The last y seen has to lie between 64 and 73, that is in the air and under 9 blocks
        // above the grass.
        assertTrue(y[0] > 64 && y[0] < 64 + 9, "burst height " + y[0]);
        TestGame.tickUntilBlastsEnd();

        // Timer: lands, rests, and goes off at 200 ticks of age.
        FallingBombEntity timer = dropDesign(com.alletia.warhead.CustomDesign.Fuse.TIMER, 6130.5, 70, null);
        // Dropped from y 70, the bomb has settled on the grass at y 64 after 60 ticks and is still
        // there; the further 160-tick limit takes it past 200 ticks of age.
        GAME.tick(60);
        assertFalse(timer.isRemoved(), "resting on the ground");
        assertEquals(64, timer.getY(), 0.01);
        TestGame.tickUntil(timer::isRemoved, 160, "the timer fires");
        assertTrue(NuclearBlast.isActive(level));
        TestGame.tickUntilBlastsEnd();

        // Remote: rests until its owner pulls the trigger.
        try {
            // The player stands near the drop point, since the bomb waits for the owner's UUID and
            // the detonator is used by that same player.
            player.snapTo(6160.5, 64, 680.5, 0, 0);
            FallingBombEntity remote = dropDesign(com.alletia.warhead.CustomDesign.Fuse.REMOTE, 6160.5, 70, player);
            GAME.tick(100);
            assertFalse(remote.isRemoved(), "waiting for its trigger");
            assertTrue(remote.waitingForRemote(player.getUUID()));
            TestGame.hold(new ItemStack(ModItems.REMOTE_DETONATOR.get()));
            assertEquals(InteractionResult.CONSUME, TestGame.clickAir());
            // Two ticks after the detonator is used, the remote-fused bomb must be gone.
            GAME.tick(2);
            assertTrue(remote.isRemoved(), "fired by the detonator");
            TestGame.tickUntilBlastsEnd();
        } finally {
            TestGame.putThePlayerBack();
        }
    }
}
