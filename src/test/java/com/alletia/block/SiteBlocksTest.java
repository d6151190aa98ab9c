/*
 * Tests the site blocks in the live test game: the launch complex and its heavy rocket, the air
 * raid siren with the missile defence battery, the assembly table and the blast door. Each test
 * builds at its own x column, acts as the survival player through clicks, client payloads or a
 * server command, and ticks the game. It then checks block-state properties, entities near a
 * position, inventory slots and the last chat message. The tests share no state beyond the level
 * and the player.
 */
package com.alletia.block;

import com.alletia.TestGame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alletia.block.entity.AssemblyTableBlockEntity;
import com.alletia.block.entity.AssemblyTableBlockEntity.State;
import com.alletia.block.entity.LaunchComplexBlockEntity;
import com.alletia.client.screen.AssemblyTableScreen;
import com.alletia.client.screen.LaunchConsoleScreen;
import com.alletia.crafting.AssemblyCost;
import com.alletia.entity.FallingBombEntity;
import com.alletia.item.CustomBombs;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.launcher.LaunchComplexBuilder;
import com.alletia.network.AssemblyActionPayload;
import com.alletia.network.ConsoleActionPayload;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModItems;
import com.alletia.rocket.RocketType;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The launch complex, the siren and missile defence, the assembly table and the blast door; x 5400..5799. */
@ExtendWith(TestGame.SurvivalPlayer.class)
class SiteBlocksTest {

    /**
     * The core placed facing south builds its complex ahead on the first click and opens the panel; Launch
     * from the panel wants a rocket item, then stands a Titan on the pad, counts it down and pulls the arms back.
     */
    @Test
    void theLaunchComplexBuildsAndLaunchesAHeavyRocket() {
        ServerLevel level = TestGame.level();
        BlockPos ground = TestGame.groundAt(5450, 100);
        BlockPos core = ground.above();
        TestGame.standAt(5452.5, 64, 98.5);
        // A yaw of 0 looks toward positive z, which is south, and the core takes that facing when
        // it is placed.
        TestGame.player().setYRot(0);
        TestGame.hold(new ItemStack(ModItems.LAUNCH_COMPLEX_CORE.get()));
        // A click on the ground block puts the core on top of it, at core.
        TestGame.click(ground);
        assertEquals(Direction.SOUTH, level.getBlockState(core).getValue(LaunchComplexCoreBlock.FACING));

        TestGame.hold(ItemStack.EMPTY);
        TestGame.click(core);
        assertEquals("Launch complex built.", TestGame.lastMessage());
        // toWorld turns a local offset from the core into a world position rotated by the facing;
        // local (5, -1, 23) must be gray concrete once the complex is built.
        assertEquals(Blocks.CONCRETE.pick(net.minecraft.world.item.DyeColor.GRAY),
                level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.SOUTH, 5, -1, 23)).getBlock());
        // Local (0, -2, 15) is left as air for the pit, and three blocks lower, at (0, -5, 15),
        // the floor is obsidian.
        assertTrue(level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.SOUTH, 0, -2, 15)).isAir(), "the pit");
        assertTrue(level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.SOUTH, 0, -5, 15)).is(Blocks.OBSIDIAN));
        TestGame.game().tick(1);
        assertInstanceOf(LaunchConsoleScreen.class, Minecraft.getInstance().gui.screen());
        Minecraft.getInstance().gui.setScreen(null);

        ConsoleActionPayload launch = new ConsoleActionPayload(core, 5450, 64, 700, true, RocketType.TITAN.ordinal());
        TestGame.sendFromClient(launch);
        // With no rocket item anywhere in the inventory, the launch is refused with a "You need"
        // message and no rocket appears.
        assertTrue(TestGame.lastMessage().startsWith("You need"), TestGame.lastMessage());
        LaunchComplexBlockEntity complex = (LaunchComplexBlockEntity) level.getBlockEntity(core);
        // The search box spans 2 blocks on each side and 3 up and down around the rocket base,
        // where the rocket stands.
        AABB pad = new AABB(complex.rocketBase(), complex.rocketBase()).inflate(2, 3, 2);
        assertTrue(level.getEntitiesOfClass(HeavyRocketEntity.class, pad).isEmpty());

        // The Titan item goes into slot 5, not the hand, so the launch takes its rocket from
        // anywhere in the inventory.
        TestGame.player().getInventory().setItem(5, new ItemStack(ModItems.TITAN_ROCKET.get()));
        TestGame.sendFromClient(launch);
        List<HeavyRocketEntity> rockets = level.getEntitiesOfClass(HeavyRocketEntity.class, pad);
        assertEquals(1, rockets.size());
        HeavyRocketEntity rocket = rockets.get(0);
        assertEquals(RocketType.TITAN, rocket.type());
        // The rocket is in COUNTDOWN as soon as the payload is handled, with no tick in between.
        assertEquals(HeavyRocketEntity.COUNTDOWN, rocket.phase());
        assertTrue(TestGame.player().getInventory().getItem(5).isEmpty(), "the rocket item was used");
        List<BlockPos> arms = LaunchComplexBuilder.arms(RocketType.TITAN);
        assertFalse(arms.isEmpty());
        BlockPos firstArm = arms.get(0);
        // Arm positions are local offsets like the layout above, and the first one is an iron
        // block while the rocket stands ready.
        assertTrue(level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.SOUTH,
                firstArm.getX(), firstArm.getY(), firstArm.getZ())).is(Blocks.IRON_BLOCK), "the arms reach the rocket");

        // The wait is 60 ticks plus 3 per arm plus 2 spare; with four arms, for example, that is
        // 74 ticks, and by then every arm must be air.
        TestGame.game().tick(60 + 3 * arms.size() + 2);
        for (BlockPos arm : arms) {
            assertTrue(level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.SOUTH,
                    arm.getX(), arm.getY(), arm.getZ())).isAir(), "arm retracted " + arm);
        }
        // The countdown outlasts the arm retraction, so the rocket never leaves the pad during
        // this test.
        assertEquals(HeavyRocketEntity.COUNTDOWN, rocket.phase(), "still counting down");
        rocket.discard(); // its flight is FlyingEntitiesTest's
    }

    /**
     * Power sounds a siren; a falling bomb inside the battery's reach is shot down within a sweep, the
     * battery reloads, and the alert sounds every siren near by for its three cycles.
     */
    @Test
    void theBatteryShootsDownABombAndTheSirensSound() {
        ServerLevel level = TestGame.level();
        BlockPos siren = TestGame.groundAt(5500, 10).above();
        BlockPos battery = TestGame.groundAt(5510, 10).above();
        level.setBlockAndUpdate(siren, ModBlocks.AIR_RAID_SIREN.get().defaultBlockState());
        level.setBlockAndUpdate(battery, ModBlocks.MISSILE_DEFENSE.get().defaultBlockState());
        assertTrue(level.getBlockState(battery).getValue(MissileDefenseBlock.READY));
        TestGame.standAt(5505.5, 64, 20.5);

        // Power from the redstone block to the west sets POWERED and SOUNDING at once, with no
        // tick, and the siren gives light level 9.
        level.setBlockAndUpdate(siren.relative(Direction.WEST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(level.getBlockState(siren).getValue(AirRaidSirenBlock.POWERED));
        assertTrue(level.getBlockState(siren).getValue(AirRaidSirenBlock.SOUNDING));
        assertEquals(9, level.getBlockState(siren).getLightEmission());
        level.setBlockAndUpdate(siren.relative(Direction.WEST), Blocks.AIR.defaultBlockState());
        // Unlike switching on, falling silent needs a tick after the power goes.
        TestGame.game().tick(1);
        assertFalse(level.getBlockState(siren).getValue(AirRaidSirenBlock.SOUNDING), "quiet once the power goes");

        // The missile starts 20 blocks east of the battery and climbs toward a target far away.
        MissileEntity climbing = MissileEntity.create(level, TestGame.groundAt(5530, 10).above(), new BlockPos(5900, 64, 900),
                null, Warheads.byId("minuteman_iii"));
        level.addFreshEntity(climbing);
        TestGame.game().tick(8);
        // yo is the y of the previous tick, so a higher y now means it is still rising; the
        // battery leaves it alone and stays READY.
        assertTrue(climbing.getY() > climbing.yo, "it climbs");
        assertTrue(climbing.isAlive(), "a climbing missile is no threat");
        assertTrue(level.getBlockState(battery).getValue(MissileDefenseBlock.READY));
        climbing.discard();

        // The bomb is dropped with zero velocity, 30 blocks east of the battery and far above it,
        // and is gone within 4 ticks.
        FallingBombEntity bomb = FallingBombEntity.drop(level, new Vec3(5540.5, 140, 10.5), Warheads.byId("w74"),
                Vec3.ZERO, null);
        level.addFreshEntity(bomb);
        TestGame.game().tick(4);
        assertFalse(bomb.isAlive(), "shot down");
        assertFalse(level.getBlockState(battery).getValue(MissileDefenseBlock.READY), "reloading");
        assertEquals("Missile intercepted.", TestGame.lastMessage());
        // The siren is ten blocks from the battery and was silent, so the detection itself set it
        // sounding.
        assertTrue(level.getBlockState(siren).getValue(AirRaidSirenBlock.SOUNDING), "the detection sounded the siren");

        // The battery is READY again within 104 ticks of the bomb appearing.
        TestGame.game().tick(100);
        assertTrue(level.getBlockState(battery).getValue(MissileDefenseBlock.READY), "reloaded");
        // The alert is over by 484 ticks after the bomb was dropped, which bounds its three
        // cycles.
        TestGame.game().tick(380);
        assertFalse(level.getBlockState(siren).getValue(AirRaidSirenBlock.SOUNDING), "the alert ran its three cycles");
    }

    /**
     * A click opens the bench on the client; the designer saves a custom design (not a shipped warhead) on a
     * blueprint, paper needed; a build of that design without the materials is refused with the list; with them it
     * takes them, builds for its time and hands the custom bomb over on the next click. An admin start at 100% leaves
     * a finished warhead that drops when the bench is broken.
     */
    @Test
    void theAssemblyTableBuildsAWarhead() {
        ServerLevel level = TestGame.level();
        BlockPos ground = TestGame.groundAt(5600, 10);
        BlockPos at = ground.above();
        TestGame.standAt(5602.5, 64, 12.5);
        TestGame.hold(new ItemStack(ModItems.ASSEMBLY_TABLE.get()));
        // Clicking the ground places the table on top of it, at at.
        TestGame.click(ground);
        AssemblyTableBlockEntity table = (AssemblyTableBlockEntity) level.getBlockEntity(at);

        TestGame.hold(ItemStack.EMPTY);
        TestGame.click(at);
        TestGame.game().tick(1);
        assertInstanceOf(AssemblyTableScreen.class, Minecraft.getInstance().gui.screen());
        Minecraft.getInstance().gui.setScreen(null);

        CustomDesign design = CustomDesign.starter().withPower(2).withName("T5 Bench");
        // The design travels in the payload as this encoded string, and the blueprint must decode
        // back to the same design.
        String code = design.encode();
        TestGame.sendFromClient(new AssemblyActionPayload(at, AssemblyActionPayload.Action.BLUEPRINT, code));
        assertEquals("You need a sheet of paper.", TestGame.lastMessage());
        TestGame.player().getInventory().setItem(9, new ItemStack(Items.PAPER));
        // A shipped warhead id is refused, and the paper in slot 9 is still there afterward.
        TestGame.sendFromClient(new AssemblyActionPayload(at, AssemblyActionPayload.Action.BLUEPRINT, "w74"));
        assertEquals(1, AssemblyCost.count(TestGame.player().getInventory(), Items.PAPER), "no blueprint of a shipped warhead");
        TestGame.sendFromClient(new AssemblyActionPayload(at, AssemblyActionPayload.Action.BLUEPRINT, code));
        assertEquals("Blueprint saved.", TestGame.lastMessage());
        assertEquals(0, AssemblyCost.count(TestGame.player().getInventory(), Items.PAPER));
        // The blueprint lands in slot 0, which was emptied when the hand was cleared.
        ItemStack blueprint = TestGame.player().getInventory().getItem(0);
        assertEquals(design, CustomBombs.design(blueprint));
        assertEquals("Blueprint: T5 Bench", blueprint.getHoverName().getString());

        TestGame.sendFromClient(new AssemblyActionPayload(at, AssemblyActionPayload.Action.BUILD, code));
        assertEquals(State.MISSING, table.state());
        // The refusal lists each missing item with its count, starting at 2x, and names items by
        // readable text rather than raw translation keys.
        assertTrue(TestGame.lastMessage().startsWith("Missing materials: 2x ")
                && !TestGame.lastMessage().contains("item.minecraft."), TestGame.lastMessage());

        // Each line of the bill goes into its own slot from 10 on, in exactly the counts the
        // design needs.
        List<AssemblyCost.Line> bill = AssemblyCost.of(design);
        for (int i = 0; i < bill.size(); i++) {
            TestGame.player().getInventory().setItem(10 + i, new ItemStack(bill.get(i).item(), bill.get(i).count()));
        }
        TestGame.sendFromClient(new AssemblyActionPayload(at, AssemblyActionPayload.Action.BUILD, code));
        assertEquals(State.WORKING, table.state());
        // Starting the build removes every billed item, so each count falls to 0.
        for (AssemblyCost.Line line : bill) {
            assertEquals(0, AssemblyCost.count(TestGame.player().getInventory(), line.item()), "taken: " + line);
        }

        // Ticking exactly buildTicks for the design's warhead moves the table from WORKING to
        // DONE.
        TestGame.game().tick(AssemblyTableBlockEntity.buildTicks(design.toWarhead()));
        assertEquals(State.DONE, table.state());
        TestGame.click(at);
        assertEquals(State.IDLE, table.state());
        // The bomb goes into slot 1, because slot 0 holds the blueprint.
        ItemStack built = TestGame.player().getInventory().getItem(1);
        assertTrue(built.is(ModArsenal.CUSTOM_BOMB.get()), "the bomb is handed over: " + built);
        assertEquals(design, CustomBombs.design(built));

        Warhead w74 = Warheads.byId("w74");
        // The command names the table's position, a start at 100% and the w74 warhead; its output
        // is printed if the state check fails.
        List<String> out = TestGame.game().command("/alletia assemble 5600 64 10 100 w74");
        assertEquals(State.DONE, table.state(), out.toString());
        // Breaking the table with drops must leave exactly one w74 warhead item nearby, whatever
        // else falls.
        level.destroyBlock(at, true);
        TestGame.game().tick(2);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2),
                item -> item.getItem().is(ModArsenal.item(w74)));
        assertEquals(1, drops.size(), "a finished warhead survives the bench");
        // Every item nearby is discarded, including the table's own drop.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2)).forEach(ItemEntity::discard);
    }

    /** The blast door opens and shuts by hand, and follows a redstone signal, both halves together. */
    @Test
    void theBlastDoorOpensByHandAndByRedstone() {
        ServerLevel level = TestGame.level();
        BlockPos ground = TestGame.groundAt(5700, 10);
        BlockPos lower = ground.above();
        BlockPos upper = lower.above();
        TestGame.hold(new ItemStack(ModItems.BLAST_DOOR.get()));
        // A single click places both halves, the lower one on the ground and the upper one above
        // it.
        TestGame.click(ground);
        assertEquals(DoubleBlockHalf.LOWER, level.getBlockState(lower).getValue(DoorBlock.HALF));
        assertEquals(DoubleBlockHalf.UPPER, level.getBlockState(upper).getValue(DoorBlock.HALF));

        TestGame.hold(ItemStack.EMPTY);
        // Clicking either half by hand toggles both, here the upper one to open.
        TestGame.click(upper, Direction.NORTH);
        assertTrue(level.getBlockState(lower).getValue(DoorBlock.OPEN), "an iron door a hand can open");
        assertTrue(level.getBlockState(upper).getValue(DoorBlock.OPEN));
        TestGame.click(lower, Direction.NORTH);
        assertFalse(level.getBlockState(lower).getValue(DoorBlock.OPEN));
        assertFalse(level.getBlockState(upper).getValue(DoorBlock.OPEN));

        BlockPos wire = lower.relative(Direction.EAST);
        // A redstone block beside the lower half opens both halves at once.
        level.setBlockAndUpdate(wire, Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(level.getBlockState(lower).getValue(DoorBlock.OPEN), "power opens it");
        assertTrue(level.getBlockState(upper).getValue(DoorBlock.OPEN));
        // A hand still shuts the door while it is powered.
        TestGame.click(lower, Direction.NORTH);
        assertFalse(level.getBlockState(upper).getValue(DoorBlock.OPEN), "a hand still shuts a powered door");
        // With the power gone the door stays shut and POWERED clears, so a later signal counts as
        // a fresh change.
        level.setBlockAndUpdate(wire, Blocks.AIR.defaultBlockState());
        assertFalse(level.getBlockState(lower).getValue(DoorBlock.OPEN));
        assertFalse(level.getBlockState(lower).getValue(DoorBlock.POWERED), "power gone");
        // Power coming back opens it again, and losing it shuts the door without a tick in
        // between.
        level.setBlockAndUpdate(wire, Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(level.getBlockState(upper).getValue(DoorBlock.OPEN), "power opens it again");
        level.setBlockAndUpdate(wire, Blocks.AIR.defaultBlockState());
        assertFalse(level.getBlockState(upper).getValue(DoorBlock.OPEN), "and shuts it when it goes");
    }
}
