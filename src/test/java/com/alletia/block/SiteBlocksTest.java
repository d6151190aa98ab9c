package com.alletia.block;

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

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 31 (launch complex), 32 (siren, missile defence), 33 (assembly table), 34 (blast door); x 5400..5799. */
class SiteBlocksTest {

    @BeforeEach
    void survival() {
        Play.begin();
    }

    @AfterEach
    void back() {
        Play.reset();
    }

    /**
     * Job 31: the core placed facing south builds its complex ahead on the first click and opens the panel; Launch
     * from the panel wants a rocket item, then stands a Titan on the pad, counts it down and pulls the arms back.
     */
    @Test
    void theLaunchComplexBuildsAndLaunchesAHeavyRocket() {
        ServerLevel level = Play.level();
        BlockPos ground = Play.site(5450, 100);
        BlockPos core = ground.above();
        Play.standAt(5452.5, 64, 98.5);
        Play.player().setYRot(0);
        Play.hold(new ItemStack(ModItems.LAUNCH_COMPLEX_CORE.get()));
        Play.click(ground);
        assertEquals(Direction.SOUTH, level.getBlockState(core).getValue(LaunchComplexCoreBlock.FACING));

        Play.hold(ItemStack.EMPTY);
        Play.click(core);
        assertEquals("Launch complex built.", Play.lastMessage());
        assertEquals(Blocks.CONCRETE.pick(net.minecraft.world.item.DyeColor.GRAY),
                level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.SOUTH, 5, -1, 23)).getBlock());
        assertTrue(level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.SOUTH, 0, -2, 15)).isAir(), "the pit");
        assertTrue(level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.SOUTH, 0, -5, 15)).is(Blocks.OBSIDIAN));
        Play.game().tick(1);
        assertInstanceOf(LaunchConsoleScreen.class, Minecraft.getInstance().gui.screen());
        Minecraft.getInstance().gui.setScreen(null);

        ConsoleActionPayload launch = new ConsoleActionPayload(core, 5450, 64, 700, true, RocketType.TITAN.ordinal());
        ClientPlayNetworking.send(launch);
        Play.game().tick(1);
        assertTrue(Play.lastMessage().startsWith("You need"), Play.lastMessage());
        LaunchComplexBlockEntity complex = (LaunchComplexBlockEntity) level.getBlockEntity(core);
        AABB pad = new AABB(complex.rocketBase(), complex.rocketBase()).inflate(2, 3, 2);
        assertTrue(level.getEntitiesOfClass(HeavyRocketEntity.class, pad).isEmpty());

        Play.player().getInventory().setItem(5, new ItemStack(ModItems.TITAN_ROCKET.get()));
        ClientPlayNetworking.send(launch);
        Play.game().tick(1);
        List<HeavyRocketEntity> rockets = level.getEntitiesOfClass(HeavyRocketEntity.class, pad);
        assertEquals(1, rockets.size());
        HeavyRocketEntity rocket = rockets.get(0);
        assertEquals(RocketType.TITAN, rocket.type());
        assertEquals(HeavyRocketEntity.COUNTDOWN, rocket.phase());
        assertTrue(Play.player().getInventory().getItem(5).isEmpty(), "the rocket item was used");
        List<BlockPos> arms = LaunchComplexBuilder.arms(RocketType.TITAN);
        assertFalse(arms.isEmpty());
        BlockPos firstArm = arms.get(0);
        assertTrue(level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.SOUTH,
                firstArm.getX(), firstArm.getY(), firstArm.getZ())).is(Blocks.IRON_BLOCK), "the arms reach the rocket");

        Play.game().tick(60 + 3 * arms.size() + 2);
        for (BlockPos arm : arms) {
            assertTrue(level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.SOUTH,
                    arm.getX(), arm.getY(), arm.getZ())).isAir(), "arm retracted " + arm);
        }
        assertEquals(HeavyRocketEntity.COUNTDOWN, rocket.phase(), "still counting down");
        rocket.discard(); // its flight is job 42's
    }

    /**
     * Job 32: power sounds a siren; a falling bomb inside the battery's reach is shot down within a sweep, the
     * battery reloads, and the alert sounds every siren near by for its three cycles.
     */
    @Test
    void theBatteryShootsDownABombAndTheSirensSound() {
        ServerLevel level = Play.level();
        BlockPos siren = Play.site(5500, 10).above();
        BlockPos battery = Play.site(5510, 10).above();
        level.setBlockAndUpdate(siren, ModBlocks.AIR_RAID_SIREN.get().defaultBlockState());
        level.setBlockAndUpdate(battery, ModBlocks.MISSILE_DEFENSE.get().defaultBlockState());
        assertTrue(level.getBlockState(battery).getValue(MissileDefenseBlock.READY));
        Play.standAt(5505.5, 64, 20.5);

        level.setBlockAndUpdate(siren.relative(Direction.WEST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(level.getBlockState(siren).getValue(AirRaidSirenBlock.POWERED));
        assertTrue(level.getBlockState(siren).getValue(AirRaidSirenBlock.SOUNDING));
        assertEquals(9, level.getBlockState(siren).getLightEmission());
        level.setBlockAndUpdate(siren.relative(Direction.WEST), Blocks.AIR.defaultBlockState());
        Play.game().tick(1);
        assertFalse(level.getBlockState(siren).getValue(AirRaidSirenBlock.SOUNDING), "quiet once the power goes");

        MissileEntity climbing = MissileEntity.create(level, Play.site(5530, 10).above(), new BlockPos(5900, 64, 900),
                null, Warheads.byId("minuteman_iii"));
        level.addFreshEntity(climbing);
        Play.game().tick(8);
        assertTrue(climbing.getY() > climbing.yo, "it climbs");
        assertTrue(climbing.isAlive(), "a climbing missile is no threat");
        assertTrue(level.getBlockState(battery).getValue(MissileDefenseBlock.READY));
        climbing.discard();

        FallingBombEntity bomb = FallingBombEntity.drop(level, new Vec3(5540.5, 140, 10.5), Warheads.byId("w74"),
                Vec3.ZERO, null);
        level.addFreshEntity(bomb);
        Play.game().tick(4);
        assertFalse(bomb.isAlive(), "shot down");
        assertFalse(level.getBlockState(battery).getValue(MissileDefenseBlock.READY), "reloading");
        assertEquals("Missile intercepted.", Play.lastMessage());
        assertTrue(level.getBlockState(siren).getValue(AirRaidSirenBlock.SOUNDING), "the detection sounded the siren");

        Play.game().tick(100);
        assertTrue(level.getBlockState(battery).getValue(MissileDefenseBlock.READY), "reloaded");
        Play.game().tick(380);
        assertFalse(level.getBlockState(siren).getValue(AirRaidSirenBlock.SOUNDING), "the alert ran its three cycles");
    }

    /**
     * Job 33: a click opens the bench on the client; the designer saves a design on a blueprint (paper needed); a
     * build of that design without the materials is refused with the list; with them it takes them, builds for its
     * time and hands the custom bomb over on the next click. An admin start at 100% leaves a finished warhead that
     * drops when the bench is broken.
     */
    @Test
    void theAssemblyTableBuildsAWarhead() {
        ServerLevel level = Play.level();
        BlockPos ground = Play.site(5600, 10);
        BlockPos at = ground.above();
        Play.standAt(5602.5, 64, 12.5);
        Play.hold(new ItemStack(ModItems.ASSEMBLY_TABLE.get()));
        Play.click(ground);
        AssemblyTableBlockEntity table = (AssemblyTableBlockEntity) level.getBlockEntity(at);

        Play.hold(ItemStack.EMPTY);
        Play.click(at);
        Play.game().tick(1);
        assertInstanceOf(AssemblyTableScreen.class, Minecraft.getInstance().gui.screen());
        Minecraft.getInstance().gui.setScreen(null);

        CustomDesign design = CustomDesign.starter().withPower(2).withName("T5 Bench");
        String code = design.encode();
        ClientPlayNetworking.send(new AssemblyActionPayload(at, AssemblyActionPayload.Action.BLUEPRINT, code));
        Play.game().tick(1);
        assertEquals("You need a sheet of paper.", Play.lastMessage());
        Play.player().getInventory().setItem(9, new ItemStack(Items.PAPER));
        ClientPlayNetworking.send(new AssemblyActionPayload(at, AssemblyActionPayload.Action.BLUEPRINT, code));
        Play.game().tick(1);
        assertEquals("Blueprint saved.", Play.lastMessage());
        assertEquals(0, AssemblyCost.count(Play.player().getInventory(), Items.PAPER));
        ItemStack blueprint = Play.player().getInventory().getItem(0);
        assertEquals(design, CustomBombs.design(blueprint));
        assertEquals("Blueprint: T5 Bench", blueprint.getHoverName().getString());

        ClientPlayNetworking.send(new AssemblyActionPayload(at, AssemblyActionPayload.Action.BUILD, code));
        Play.game().tick(1);
        assertEquals(State.MISSING, table.state());
        assertTrue(Play.lastMessage().startsWith("Missing materials: 2x "), Play.lastMessage());

        List<AssemblyCost.Line> bill = AssemblyCost.of(design);
        for (int i = 0; i < bill.size(); i++) {
            Play.player().getInventory().setItem(10 + i, new ItemStack(bill.get(i).item(), bill.get(i).count()));
        }
        ClientPlayNetworking.send(new AssemblyActionPayload(at, AssemblyActionPayload.Action.BUILD, code));
        Play.game().tick(1);
        assertEquals(State.WORKING, table.state());
        for (AssemblyCost.Line line : bill) {
            assertEquals(0, AssemblyCost.count(Play.player().getInventory(), line.item()), "taken: " + line);
        }

        Play.game().tick(AssemblyTableBlockEntity.buildTicks(design.toWarhead()));
        assertEquals(State.DONE, table.state());
        Play.click(at);
        assertEquals(State.IDLE, table.state());
        ItemStack built = Play.player().getInventory().getItem(1);
        assertTrue(built.is(ModArsenal.CUSTOM_BOMB.get()), "the bomb is handed over: " + built);
        assertEquals(design, CustomBombs.design(built));

        Warhead w74 = Warheads.byId("w74");
        List<String> out = Play.game().command("/alletia assemble 5600 64 10 100 w74");
        assertEquals(State.DONE, table.state(), out.toString());
        level.destroyBlock(at, true);
        Play.game().tick(2);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2),
                item -> item.getItem().is(ModArsenal.item(w74)));
        assertEquals(1, drops.size(), "a finished warhead survives the bench");
        level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2)).forEach(ItemEntity::discard);
    }

    /** Job 34: the blast door opens and shuts by hand, and follows a redstone signal, both halves together. */
    @Test
    void theBlastDoorOpensByHandAndByRedstone() {
        ServerLevel level = Play.level();
        BlockPos ground = Play.site(5700, 10);
        BlockPos lower = ground.above();
        BlockPos upper = lower.above();
        Play.hold(new ItemStack(ModItems.BLAST_DOOR.get()));
        Play.click(ground);
        assertEquals(DoubleBlockHalf.LOWER, level.getBlockState(lower).getValue(DoorBlock.HALF));
        assertEquals(DoubleBlockHalf.UPPER, level.getBlockState(upper).getValue(DoorBlock.HALF));

        Play.hold(ItemStack.EMPTY);
        Play.click(upper, Direction.NORTH);
        assertTrue(level.getBlockState(lower).getValue(DoorBlock.OPEN), "an iron door a hand can open");
        assertTrue(level.getBlockState(upper).getValue(DoorBlock.OPEN));
        Play.click(lower, Direction.NORTH);
        assertFalse(level.getBlockState(lower).getValue(DoorBlock.OPEN));
        assertFalse(level.getBlockState(upper).getValue(DoorBlock.OPEN));

        BlockPos wire = lower.relative(Direction.EAST);
        level.setBlockAndUpdate(wire, Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(level.getBlockState(lower).getValue(DoorBlock.OPEN), "power opens it");
        assertTrue(level.getBlockState(upper).getValue(DoorBlock.OPEN));
        Play.click(lower, Direction.NORTH);
        assertFalse(level.getBlockState(upper).getValue(DoorBlock.OPEN), "a hand still shuts a powered door");
        level.setBlockAndUpdate(wire, Blocks.AIR.defaultBlockState());
        assertFalse(level.getBlockState(lower).getValue(DoorBlock.OPEN));
        assertFalse(level.getBlockState(lower).getValue(DoorBlock.POWERED), "power gone");
        level.setBlockAndUpdate(wire, Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(level.getBlockState(upper).getValue(DoorBlock.OPEN), "power opens it again");
        level.setBlockAndUpdate(wire, Blocks.AIR.defaultBlockState());
        assertFalse(level.getBlockState(upper).getValue(DoorBlock.OPEN), "and shuts it when it goes");
    }
}
