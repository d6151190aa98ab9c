/*
 * Drives each craft end to end through the shared test game: a craft is placed, loaded by
 * right-clicking it with the item in hand, boarded by an empty-handed click, and then commanded
 * with client payloads sent through TestGame, while the level is ticked until shells, rockets,
 * missiles or bombs land. Loading happens before boarding in each test, because the same click
 * handler either loads the held item or seats the player. Every test uses its own spot in x
 * 6000..6999. The player is put back after each test, so one test's riding or held item does not
 * leak into the next.
 */
package com.alletia.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestGame;
import com.alletia.client.vehicle.VehicleInput;
import com.alletia.entity.FallingBombEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.entity.ShellEntity;
import com.alletia.network.VehicleActionPayload;
import com.alletia.network.VehicleStatePayload;
import com.alletia.network.VehicleTargetPayload;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModItems;
import com.alletia.system.EmpPulse;
import com.alletia.system.NuclearBlast;
import com.alletia.warhead.Warheads;

import java.util.List;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Riding and the crafts, driven through the network stand-in, in x 6000..6999. */
class VehicleJobsTest {

    /**
     * One game is shared by every test in the class, so all state here persists across tests
     * except what putThePlayerBack resets.
     */
    private static final StandInGame GAME = TestGame.game();

    /** Right-clicks the craft with this stack in the main hand, as the game's entity interaction does. */
    static InteractionResult click(AbstractVehicle vehicle, ItemStack held) {
        // The stack replaces whatever the main hand held; loading tests then read the same slot to
        // see how much was taken.
        ServerPlayer player = GAME.player();
        player.setItemSlot(EquipmentSlot.MAINHAND, held);
        // Vec3.ZERO is passed as the hit location on the craft.
        return vehicle.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
    }

    /**
     * Sends an action key as the client would; the server side handles it as the payload arrives,
     * which is why the asserts after it need no tick.
     */
    static void press(VehicleActionPayload.Action action) {
        TestGame.sendFromClient(new VehicleActionPayload(action));
    }

    @AfterEach
    void putThePlayerBack() {
        TestGame.putThePlayerBack();
    }

    @Test
    void ridingSeatsControlPayloadsDamageBreakUpAndEmp() {
        ServerLevel level = GAME.level();
        ServerPlayer player = GAME.player();
        // Placed at y 64 and given 5 ticks to settle before the height is checked.
        TankEntity tank = TestGame.placeVehicle("tank", TankEntity.class, 6050, 64, 400);
        GAME.tick(5);
        assertEquals(64, tank.getY(), 1e-6, "the hull rests on the ground");

        // Boarding: an empty-handed click seats the player as driver, and the client follows.
        assertEquals(InteractionResult.CONSUME, click(tank, ItemStack.EMPTY));
        assertSame(tank, player.getVehicle());
        assertSame(player, tank.getControllingPassenger());
        GAME.tick(2);
        // The client copy is looked up by the server entity's id after 2 ticks, once the mirror
        // has caught up.
        Entity clientTank = GAME.client().mirror().clientCopy(tank.getId());
        assertSame(clientTank, GAME.client().mirror().player().getVehicle(), "the client rides too");

        // The driver's pilot state reaches the server: speed, handling mode.
        TestGame.sendFromClient(new VehicleStatePayload(0.3f, 0.5f, 0f, 0f, 0, Handling.Mode.EASY.ordinal()));
        assertEquals(0.3f, tank.speed(), 1e-6);
        assertEquals(0.5f, tank.steer(), 1e-6);
        assertEquals(Handling.Mode.EASY, tank.handling().mode());
        // The driving client reports its own state every tick: W held on the client drives the hull.
        net.minecraft.client.player.LocalPlayer local = GAME.client().mirror().player();
        // Forward on the client's movement input; it is cleared after 20 ticks so the hull can
        // coast.
        local.input.setMoveVector(new net.minecraft.world.phys.Vec2(0f, 1f));
        GAME.tick(20);
        local.input.setMoveVector(new net.minecraft.world.phys.Vec2(0f, 0f));
        // The EASY mode sent above is overwritten by the state the driving client reports each
        // tick.
        assertEquals(Handling.Mode.NORMAL, tank.handling().mode(), "the client's own mode");
        assertTrue(tank.speed() > 0.05, "the client's throttle reached the server: " + tank.speed());
        assertTrue(clientTank.getZ() > 400.5 + 0.5, "the client moved its hull: " + clientTank.position());
        // Waits up to 200 ticks for the drivetrain to bring speed down to exactly zero.
        TestGame.tickUntil(() -> tank.speed() == 0f, 200, "it coasts to a stop");
        assertTrue(tank.getZ() > 400.5 + 0.5, "the server has the hull where the client drove it: " + tank.position());

        // Keys: SECONDARY with no warhead is refused with a message.
        press(VehicleActionPayload.Action.SECONDARY);
        assertFalse(tank.nuclearMode());
        assertEquals("No nuclear round loaded.", TestGame.lastMessage());

        // A driver can't hurt his own craft; an explosion goes through the armour (x0.35).
        assertFalse(tank.hurtServer(level, level.damageSources().mobAttack(player), 50));
        // Health stays at its full 300 because the driver's own hit is refused.
        assertEquals(300f, tank.health());
        assertTrue(tank.hurtServer(level, level.damageSources().explosion(null, null), 100));
        // 100 explosion damage through the 0.35 armour factor is 35, so 300 - 35 = 265.
        assertEquals(265f, tank.health(), 1e-3);

        // EMP: the pulse knocks the engine out.
        EmpPulse.fire(level, tank.position().add(6, 0, 0), 8);
        // The pulse is fired 6 blocks from the hull with radius 8, so the tank lies inside it.
        assertTrue(tank.empTicks() > 100, "emp " + tank.empTicks());
        int emp = tank.empTicks();
        GAME.tick(3);
        // Exactly one EMP tick is taken per game tick: after 3 ticks the count is 3 lower.
        assertEquals(emp - 3, tank.empTicks(), "the server counts the EMP down");

        // Break-up: the item drops, the rider is put off, the craft is gone.
        tank.addShells(20);
        // 1000 damage is well past the 265 left, which triggers the break-up.
        tank.damage(1000);
        assertTrue(tank.isRemoved());
        assertNull(player.getVehicle());
        List<ItemEntity> drops = TestGame.around(ItemEntity.class, tank.position(), 3);
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(ModItems.TANK.get())), "the tank item");
        // All 20 racked shells must come back as items, summed over however many stacks they drop
        // in.
        assertEquals(20, drops.stream().filter(d -> d.getItem().is(ModItems.HEAVY_SHELL.get()))
                .mapToInt(d -> d.getItem().getCount()).sum(), "the racked shells");
        drops.forEach(Entity::discard);
        // Waits up to 400 ticks for any blast still running.
        TestGame.tickUntil(() -> !NuclearBlast.isActive(level), 400, "effects end");
    }

    @Test
    void aTankPlacedFromItsItemLoadsShellsAndFiresOnTheKey() {
        ServerLevel level = GAME.level();
        ServerPlayer player = GAME.player();
        player.snapTo(6100.5, 64, 396.5, 0, 0);
        TestGame.hold(new ItemStack(ModItems.TANK.get()));
        // The tank is placed on top of the clicked grass block at y 63, so it is looked for at y
        // 64.05 within half a block.
        assertEquals(InteractionResult.CONSUME, TestGame.click(new BlockPos(6100, 63, 400)));
        List<TankEntity> tanks = TestGame.around(TankEntity.class, new Vec3(6100.5, 64.05, 400.5), 0.5);
        assertEquals(1, tanks.size());
        TankEntity tank = tanks.get(0);

        // Five shells from the hand go into the rack.
        click(tank, new ItemStack(ModItems.HEAVY_SHELL.get(), 5));
        assertEquals(5, tank.shells());
        // The rack had room for all 5, so the whole stack is taken from the hand.
        assertTrue(player.getMainHandItem().isEmpty());
        click(tank, ItemStack.EMPTY);
        assertSame(tank, player.getVehicle());

        press(VehicleActionPayload.Action.FIRE);
        assertEquals(4, tank.shells());
        // One FIRE starts a reload of 60 ticks, give or take 1.
        assertEquals(60, tank.reload(), 1);
        List<ShellEntity> shells = TestGame.around(ShellEntity.class, tank.position(), 12);
        assertEquals(1, shells.size());
        ShellEntity shell = shells.get(0);
        // Reloading: a second press does nothing.
        press(VehicleActionPayload.Action.FIRE);
        assertEquals(4, tank.shells());

        // A one-element array lets the lambda keep the shell's last position from before it was
        // removed.
        Vec3[] last = {shell.position()};
        TestGame.tickUntil(() -> {
            if (!shell.isRemoved()) last[0] = shell.position();
            return shell.isRemoved();
        }, 60, "the shell lands");
        // More than about 10 blocks past the tank's spot at z 400.5.
        assertTrue(last[0].z > 410, "it flew ahead of the gun: " + last[0]);
        BlockPos hit = BlockPos.containing(last[0]);
        boolean crater = false;
        // Looks through a 3x3x3 box from the landing block down 2; any air at or below the ground
        // level of 63 counts as a crater.
        for (BlockPos p : BlockPos.betweenClosed(hit.offset(-1, -2, -1), hit.offset(1, 0, 1))) {
            crater |= p.getY() <= 63 && level.getBlockState(p).isAir();
        }
        assertTrue(crater, "the shell blew a hole near " + hit);
        player.stopRiding();
        tank.discard();
    }

    @Test
    void theHowitzerDeploysLaysOnItsTargetAndShellsIt() {
        ServerLevel level = GAME.level();
        ServerPlayer player = GAME.player();
        ArtilleryEntity gun = TestGame.placeVehicle("artillery", ArtilleryEntity.class, 6700, 64, 100);
        click(gun, new ItemStack(ModItems.HEAVY_SHELL.get(), 3));
        assertEquals(3, gun.shells());
        click(gun, ItemStack.EMPTY);
        assertSame(gun, player.getVehicle());

        BlockPos target = new BlockPos(6700, 63, 300);
        // Sets the gun's target as the client's targeting screen would.
        TestGame.sendFromClient(new VehicleTargetPayload(target, false));
        assertEquals(target, gun.target());
        // Firing before deploying is refused.
        press(VehicleActionPayload.Action.FIRE);
        // The count is still 3, so the refused FIRE took no shell.
        assertEquals(3, gun.shells());
        // PRIMARY starts deploying; laying on the target follows deployment, so the two waits run
        // in that order.
        press(VehicleActionPayload.Action.PRIMARY);
        TestGame.tickUntil(gun::deployed, 60, "the gun deploys");
        TestGame.tickUntil(gun::laid, 200, "the gun lays itself on the target");
        press(VehicleActionPayload.Action.FIRE);
        assertEquals(2, gun.shells());
        ShellEntity shell = TestGame.around(ShellEntity.class, gun.position(), 12).get(0);
        Vec3[] last = {shell.position()};
        TestGame.tickUntil(() -> {
            if (!shell.isRemoved()) last[0] = shell.position();
            return shell.isRemoved();
        }, 200, "the shell lands");
        // Landing within 4 blocks of the target block's centre counts as on target.
        assertTrue(last[0].distanceTo(Vec3.atCenterOf(target)) < 4, "on target: " + last[0]);
        assertTrue(level.getBlockState(target).isAir(), "the target is blown away");
        player.stopRiding();
        gun.discard();
    }

    @Test
    void theRocketArtilleryFiresASalvoOfTwelve() {
        ServerPlayer player = GAME.player();
        RocketArtilleryEntity mlrs = TestGame.placeVehicle("mlrs", RocketArtilleryEntity.class, 6800, 64, 100);
        click(mlrs, new ItemStack(ModItems.HEAVY_SHELL.get(), 16));
        assertEquals(16, mlrs.shells());
        click(mlrs, ItemStack.EMPTY);
        TestGame.sendFromClient(new VehicleTargetPayload(new BlockPos(6800, 63, 260), false));
        press(VehicleActionPayload.Action.PRIMARY);
        TestGame.tickUntil(mlrs::deployed, 60, "the launcher deploys");
        TestGame.tickUntil(mlrs::laid, 200, "the pod lays on the target");
        // Rocket ids go into a set, so a rocket seen on several ticks is counted once.
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        press(VehicleActionPayload.Action.FIRE);
        // Scans a 20-block radius before each of 45 ticks, long enough for the salvo's rockets to
        // leave the launcher one after another.
        for (int i = 0; i < 45; i++) {
            for (ShellEntity s : TestGame.around(ShellEntity.class, mlrs.position(), 20)) {
                if (s.kind() == ShellEntity.ROCKET) ids.add(s.getId());
            }
            GAME.tick(1);
        }
        assertEquals(12, ids.size(), "rockets launched");
        // 16 loaded minus 12 fired leaves 4.
        assertEquals(4, mlrs.shells());
        assertEquals(0, mlrs.salvoLeft());
        assertTrue(mlrs.reload() > 0);
        // Waits until no shell is left within 150 blocks of the midpoint of the path toward z 260.
        TestGame.tickUntil(() -> TestGame.around(ShellEntity.class, new Vec3(6800, 64, 180), 150).isEmpty(), 200, "the rockets land");
        player.stopRiding();
        mlrs.discard();
    }

    @Test
    void theTelTruckRaisesItsRailCountsDownAndLaunches() {
        ServerPlayer player = GAME.player();
        TelTruckEntity tel = TestGame.placeVehicle("tel", TelTruckEntity.class, 6900, 64, 100);
        ItemStack missileItem = new ItemStack(ModArsenal.item(Warheads.byId("tomahawk_nuclear")));
        click(tel, missileItem);
        assertEquals("tomahawk_nuclear", tel.missile().id());
        assertTrue(player.getMainHandItem().isEmpty());
        click(tel, ItemStack.EMPTY);
        assertSame(tel, player.getVehicle());
        TestGame.sendFromClient(new VehicleTargetPayload(new BlockPos(6900, 63, 700), false));
        // The rail is still down: no countdown.
        press(VehicleActionPayload.Action.FIRE);
        // With the rail down, FIRE starts no countdown and records the refusal key instead.
        assertEquals(0, tel.countdown());
        assertEquals("message.alletia.tel_not_erect", tel.refusal());
        press(VehicleActionPayload.Action.PRIMARY);
        TestGame.tickUntil(tel::vertical, 120, "the rail stands up");
        press(VehicleActionPayload.Action.FIRE);
        assertTrue(tel.countdown() > 0);
        // The loaded missile is cleared when it ignites, within 70 ticks of FIRE.
        TestGame.tickUntil(() -> tel.missile() == null, 70, "ignition");
        List<MissileEntity> missiles = TestGame.around(MissileEntity.class, tel.position(), 40);
        assertEquals(1, missiles.size());
        MissileEntity missile = missiles.get(0);
        // The target block z 700 is taken at its centre, 700.5.
        assertEquals(700.5, missile.targetPoint().z, 1e-9);
        assertEquals("tomahawk_nuclear", missile.warhead().id());
        GAME.tick(10);
        assertTrue(missile.getY() > tel.getY() + 5, "it climbs off the rail");
        // Its radius-40 blast is not this test's business.
        missile.discard();
        player.stopRiding();
        tel.discard();
    }

    @Test
    void theBomberOpensItsBayAndDropsItsBomb() {
        ServerLevel level = GAME.level();
        ServerPlayer player = GAME.player();
        BomberEntity bomber = TestGame.placeVehicle("bomber", BomberEntity.class, 6400, 100, 700);
        click(bomber, new ItemStack(ModArsenal.item(Warheads.byId("w74"))));
        assertEquals(1, bomber.bombCount());
        click(bomber, ItemStack.EMPTY);
        assertSame(bomber, player.getVehicle());
        // The game holds the pointer since the player joined: the mouse moves the stick.
        GAME.tick(1);
        // A 100-unit move to the right tilts the stick to positive roll.
        Minecraft.getInstance().mouseHandler.onMove(100, 0);
        GAME.tick(2);
        assertTrue(VehicleInput.stickRoll() > 0.2F, "stick " + VehicleInput.stickRoll());
        // Doors shut: nothing falls.
        press(VehicleActionPayload.Action.FIRE);
        assertEquals(1, bomber.bombCount());
        // SECONDARY opens the bomb bay; FIRE drops nothing while it is shut.
        press(VehicleActionPayload.Action.SECONDARY);
        assertTrue(bomber.bayOpen());
        press(VehicleActionPayload.Action.FIRE);
        assertEquals(0, bomber.bombCount());
        List<FallingBombEntity> bombs = TestGame.around(FallingBombEntity.class, bomber.position(), 8);
        assertEquals(1, bombs.size());
        FallingBombEntity bomb = bombs.get(0);
        assertEquals("w74", bomb.warhead().id());
        TestGame.tickUntil(bomb::isRemoved, 100, "the bomb falls");
        assertTrue(NuclearBlast.isActive(level));
        // The W74 blast is given up to 1200 ticks to finish before the crater is checked.
        TestGame.tickUntil(() -> !NuclearBlast.isActive(level), 1200, "the blast ends");
        // The block below the bomber's spawn point, at ground level 63.
        assertTrue(level.getBlockState(new BlockPos(6400, 63, 700)).isAir(), "crater under the bomber");
        player.stopRiding();
        bomber.discard();
    }
}
