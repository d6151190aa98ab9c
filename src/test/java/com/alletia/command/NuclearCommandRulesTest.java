/*
 * Checks the /alletia command's refusals and the integer results its branches return, using the
 * shared GAME and the load helper from NuclearCommandTest. Most tests call GAME.command and
 * compare the feedback lines it returns. The two helpers below build a source with a chosen
 * position, permission level and entity, then run a line straight through the server's dispatcher,
 * so a test can read the returned int or catch the thrown syntax exception. The level, player and
 * radiation and corruption data are shared by all tests, so each test snapshots counts first and
 * removes what it placed in a finally block.
 */
package com.alletia.command;

import static com.alletia.command.NuclearCommandTest.GAME;
import static com.alletia.command.NuclearCommandTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alletia.TestGame;
import com.alletia.block.entity.AssemblyTableBlockEntity;
import com.alletia.block.entity.LaunchComplexBlockEntity;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.registry.ModBlocks;
import com.alletia.system.CorruptionData;
import com.alletia.system.NuclearBlast;
import com.alletia.system.RadiationData;
import com.alletia.system.RadiationEvents;
import com.alletia.system.RadsHolder;
import com.alletia.warhead.Warheads;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The rules the /alletia branches rest on: argument bounds, unknown ids, who sees the gamemaster
 * branches, the missing parts a branch reports, and the results the branches return
 * (region x 2000..2999, z 0..999).
 */
class NuclearCommandRulesTest {

    /** A source at a position with a permission level, for an entity (null: the console). */
    static CommandSourceStack source(List<String> out, Vec3 at, int permission, Entity entity) {
        // Feedback sent to this source is collected into out as plain strings. Rotation is zero,
        // and the permission number goes through PermissionLevel.byId; the tests here pass 4. A
        // null entity gives a console source, which is what radsNeedsAPlayer relies on.
        return new CommandSourceStack(message -> out.add(message.getString()), at, new Vec2(0F, 0F), GAME.level(),
                LevelBasedPermissionSet.forLevel(PermissionLevel.byId(permission)), entity);
    }

    /** Runs a line through the server's dispatcher and returns the command's result. */
    static int run(CommandSourceStack source, String line) throws CommandSyntaxException {
        CommandDispatcher<CommandSourceStack> dispatcher = GAME.server().getCommandDispatcher();
        // Parsing and executing directly means a failing branch throws a CommandSyntaxException
        // here instead of turning into a feedback line, and a branch that succeeds returns its
        // handler's int, which is the value execute store would record.
        return dispatcher.execute(dispatcher.parse(line, source));
    }

    @Test
    void outOfRangeIntegersAreRefusedBeforeAnythingHappens() {
        ServerLevel level = GAME.level();
        // Loads the chunks within 16 blocks so the table placed below lands in a loaded chunk.
        load(level, 2100, 600, 16);
        level.setBlock(new BlockPos(2150, 64, 600), ModBlocks.ASSEMBLY_TABLE.get().defaultBlockState(), 3);
        // The counts are taken first so the checks still hold if earlier tests left waves or zones
        // behind.
        int waves = NuclearBlast.active(level).size();
        int zones = RadiationData.get(level).zones().size();
        try {
            // Each line pushes one bounded argument just past its limit: detonate's radius above
            // 1000, phased's radius below 8, zone's radius above 512, and assemble's amount above
            // 100. The amount 50 sets progress 0.5 in assembleStartsAJobOnTheTable. Brigadier
            // rejects these during parsing, so no branch body runs.
            assertTrue(GAME.command("/alletia detonate 2100 64 600 1001").get(0)
                    .startsWith("Integer must not be more than 1000, found 1001"));
            assertTrue(GAME.command("/alletia phased 2100 64 600 7").get(0)
                    .startsWith("Integer must not be less than 8, found 7"));
            assertTrue(GAME.command("/alletia zone 2100 64 600 513").get(0)
                    .startsWith("Integer must not be more than 512, found 513"));
            assertTrue(GAME.command("/alletia assemble 2150 64 600 101 davy_crockett").get(0)
                    .startsWith("Integer must not be more than 100, found 101"));
            // Nothing the branches would touch has changed: no new wave, no new zone, and the
            // table is still idle.
            assertEquals(waves, NuclearBlast.active(level).size());
            assertEquals(zones, RadiationData.get(level).zones().size());
            assertEquals(AssemblyTableBlockEntity.State.IDLE,
                    ((AssemblyTableBlockEntity) level.getBlockEntity(new BlockPos(2150, 64, 600))).state());
        } finally {
            // Air goes back even if an assertion failed, so the table never lingers in the shared
            // level.
            level.setBlock(new BlockPos(2150, 64, 600), Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void unknownWarheadRocketAndVehicleIdsFailWithoutEffect() {
        ServerLevel level = GAME.level();
        load(level, 2200, 600, 16);
        BlockPos table = new BlockPos(2210, 64, 600);
        BlockPos core = new BlockPos(2230, 64, 600);
        level.setBlock(table, ModBlocks.ASSEMBLY_TABLE.get().defaultBlockState(), 3);
        level.setBlock(core, ModBlocks.LAUNCH_COMPLEX_CORE.get().defaultBlockState(), 3);
        int waves = NuclearBlast.active(level).size();
        try {
            // After each unknown id, the test also checks that the branch left no trace: no wave,
            // no missile, an idle table, an unbuilt complex, and no spawned vehicle.
            assertEquals(List.of("Unknown warhead: foo"), GAME.command("/alletia warhead foo 2200 64 600"));
            assertEquals(waves, NuclearBlast.active(level).size());
            assertEquals(List.of("Unknown warhead: foo"), GAME.command("/alletia fire foo 2200 64 600 2200 64 620"));
            assertTrue(TestGame.around(MissileEntity.class, new Vec3(2200, 64, 600), 8).isEmpty());
            // The heavy-launch payload resolves by id but no table builds it.
            assertEquals(List.of("Unknown warhead: foo"), GAME.command("/alletia assemble 2210 64 600 50 foo"));
            // The heavy-launch id is the warhead phased detonates, yet assemble answers it with
            // the same message as a made-up id.
            assertEquals(List.of("Unknown warhead: " + Warheads.HEAVY_LAUNCH.id()),
                    GAME.command("/alletia assemble 2210 64 600 50 " + Warheads.HEAVY_LAUNCH.id()));
            assertEquals(AssemblyTableBlockEntity.State.IDLE, ((AssemblyTableBlockEntity) level.getBlockEntity(table)).state());
            // Both the rocket and vehicle refusals list the accepted ids in brackets after the
            // unknown one.
            assertEquals(List.of("Unknown rocket: foo (titan, colossus, spear)"), GAME.command("/alletia rocket foo 2200 64 600"));
            assertTrue(TestGame.around(HeavyRocketEntity.class, new Vec3(2200, 64, 600), 8).isEmpty());
            assertEquals(List.of("Unknown rocket: foo (titan, colossus, spear)"), GAME.command("/alletia complex 2230 64 600 foo"));
            LaunchComplexBlockEntity complex = (LaunchComplexBlockEntity) level.getBlockEntity(core);
            assertFalse(complex.built());
            // The refused complex call neither built the tower nor set a target.
            assertNull(complex.target());
            assertEquals(List.of("Unknown vehicle: foo (tank, artillery, mlrs, tel, bomber)"),
                    GAME.command("/alletia vehicle foo 2200 64 600"));
            // Vehicle placement tags its entity alletia_spawned, so finding no tagged entity near
            // the position shows nothing was placed.
            assertTrue(level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(2190, 60, 590, 2210, 70, 610),
                    e -> e.entityTags().contains("alletia_spawned")).isEmpty());
        } finally {
            level.setBlock(table, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(core, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void warheadTakesAQuotedCustomDesign() {
        ServerLevel level = GAME.level();
        load(level, 2700, 600, 24);
        // The id contains '~' characters, which Brigadier's unquoted word reader does not accept,
        // so the id only parses as a quoted string.
        String id = "custom~10_40014~Custom_Bomb";
        // Unquoted, '~' ends the word.
        List<String> bare = GAME.command("/alletia warhead " + id + " 2700 64 600");
        assertTrue(bare.get(0).startsWith("Expected whitespace to end one argument"), bare.toString());
        // Quoted, the whole id reaches the warhead lookup, and the command detonates a design
        // built from it.
        List<String> out = GAME.command("/alletia warhead \"" + id + "\" 2700 64 600");
        assertEquals(1, out.size(), out.toString());
        // The radius in the message comes from the design, since this branch takes no radius
        // argument. The wave found below must carry the same id and radius.
        assertTrue(out.get(0).startsWith("Detonated ") && out.get(0).endsWith(": radius 9 at 2700, 64, 600."), out.toString());
        assertTrue(NuclearBlast.active(level).stream().anyMatch(w -> w.warhead().id().equals(id) && w.radius() == 9));
        TestGame.tickUntilBlastsEnd();
        // Once the waves finish, the block under the centre is air, which shows the custom wave
        // really carved a crater.
        assertTrue(level.getBlockState(new BlockPos(2700, 63, 600)).isAir());
    }

    @Test
    void onlyGamemastersSeeTheGamemasterBranches() {
        ServerPlayer player = GAME.player();
        ServerLevel level = GAME.level();
        load(level, 2300, 600, 16);
        ((RadsHolder) player).alletia$setRads(20F);
        int waves = NuclearBlast.active(level).size();
        try {
            // Level 1 is below the gamemaster level, so only the branches without a permission
            // requirement stay in this player's command tree.
            player.setPermissionLevel(1);
            // The open branches answer.
            assertTrue(GAME.command("/alletia rads").get(0).contains("20.0 rad"));
            assertTrue(GAME.command("/alletia fallout").get(0).startsWith("Fallout: "));
            String status = GAME.command("/alletia status").get(0);
            // Either answer is accepted because waves started by other tests may still be running.
            assertTrue(status.startsWith("No blast in progress") || status.startsWith("Blast radius"), status);
            // The gamemaster ones do not exist for this player.
            for (String line : List.of("rads clear", "fallout clear", "detonate 2300 64 600 3", "phased 2300 64 600 8",
                    "warhead davy_crockett 2300 64 600", "fire davy_crockett 2300 64 600 2300 64 610",
                    "assemble 2300 64 600 50 davy_crockett", "launch 2300 64 600 2300 64 610", "rocket titan 2300 64 600",
                    "complex 2300 64 600 titan", "vehicle tank 2300 64 600", "showcase 2300 64 600",
                    "corruption", "corruption clear", "zone 2300 64 600 3")) {
                List<String> out = GAME.command("/alletia " + line);
                assertEquals(1, out.size(), line + " " + out);
                // A branch the player may not use is not offered at all, so the dispatcher reports
                // the word after /alletia as an incorrect argument rather than giving a permission
                // message.
                assertTrue(out.get(0).startsWith("Incorrect argument for command"), line + " " + out);
            }
            // None of the refused lines had any effect: the dose, the wave count and the empty
            // area around the position are unchanged.
            assertEquals(20F, RadiationEvents.rads(player));
            assertEquals(waves, NuclearBlast.active(level).size());
            assertTrue(TestGame.around(Entity.class, new Vec3(2300, 64, 600), 16).isEmpty());
            // Level 2 (gamemaster) is enough.
            player.setPermissionLevel(2);
            assertEquals(List.of("Radiation cleared."), GAME.command("/alletia rads clear"));
            assertEquals(0F, RadiationEvents.rads(player));
        } finally {
            // Restores the operator level and a zero dose so later tests start from the state they
            // expect.
            player.setPermissionLevel(StandInGame.OPERATOR_LEVEL);
            ((RadsHolder) player).alletia$setRads(0F);
        }
    }

    @Test
    void radsNeedsAPlayer() {
        List<String> out = new ArrayList<>();
        // A console source at full permission shows that the player check, not permission, is what
        // stops both rads lines.
        CommandSourceStack console = source(out, new Vec3(2300.5, 64, 650.5), 4, null);
        CommandSyntaxException e = org.junit.jupiter.api.Assertions.assertThrows(CommandSyntaxException.class,
                () -> run(console, "alletia rads"));
        assertEquals("A player is required to run this command here", e.getMessage());
        e = org.junit.jupiter.api.Assertions.assertThrows(CommandSyntaxException.class,
                () -> run(console, "alletia rads clear"));
        assertEquals("A player is required to run this command here", e.getMessage());
        // Both failures were thrown, so nothing was sent to the console's feedback.
        assertTrue(out.isEmpty());
    }

    @Test
    void missingPartsAndUnloadedPositionsAreReported() {
        ServerLevel level = GAME.level();
        // Loads only a small area around the point, and nothing is placed there, so each branch
        // finds its block missing.
        load(level, 2400, 600, 4);
        assertEquals(List.of("No assembly table at 2400, 64, 600"), GAME.command("/alletia assemble 2400 64 600 50 davy_crockett"));
        assertEquals(List.of("No launch pad found nearby."), GAME.command("/alletia launch 2400 64 600 2400 64 620"));
        assertEquals(List.of("No Launch Complex Core at 2400, 64, 600"), GAME.command("/alletia complex 2400 64 600 titan"));
        // Nothing has loaded the chunk at 2960, 960.
        for (String line : List.of("assemble 2960 64 960 50 davy_crockett", "launch 2960 64 960 2400 64 600",
                "complex 2960 64 960 titan", "zone 2960 64 960 4")) {
            // Every branch that takes a block position reports an unloaded position the same way
            // before it looks for a table, pad or core.
            assertEquals(List.of("That position is not loaded"), GAME.command("/alletia " + line), line);
        }
        // None of the refusals placed a block at the loaded position.
        assertTrue(level.getBlockState(new BlockPos(2400, 64, 600)).isAir());
    }

    @Test
    void launchRefusalsLeaveThePadLoaded() {
        ServerLevel level = GAME.level();
        BlockPos pos = new BlockPos(2450, 64, 600);
        load(level, 2450, 600, 4);
        level.setBlock(pos, ModBlocks.LAUNCH_PAD.get().defaultBlockState(), 3);
        LaunchPadBlockEntity pad = (LaunchPadBlockEntity) level.getBlockEntity(pos);
        try {
            // With no missile on the pad, launch refuses and the pad's sequence does not start.
            assertEquals(List.of("The launch pad is empty."), GAME.command("/alletia launch 2450 64 600 2460 64 600"));
            assertFalse(pad.launching());
            // Loads a warhead without a player, which is enough for the pad to count as loaded.
            pad.loadMissile(null, Warheads.byId("davy_crockett"));
            // Out of range: the failure names the maximum range; the target stays set.
            assertEquals(List.of("Target out of range (max 10000 blocks)."),
                    GAME.command("/alletia launch 2450 64 600 12451 64 600"));
            assertEquals(new BlockPos(12451, 64, 600), pad.target());
            assertFalse(pad.launching());
            assertTrue(pad.loaded());
            // Forty ticks later the pad still holds its missile and none has been spawned, so the
            // refusal never started a launch.
            GAME.tick(40);
            assertTrue(pad.loaded());
            assertTrue(TestGame.around(MissileEntity.class, new Vec3(2450, 64, 600), 16).isEmpty());
        } finally {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void rocketWithoutTargetStandsIdleAndAssembleAtFullIsDone() {
        ServerLevel level = GAME.level();
        load(level, 2500, 600, 4);
        // Without a target position the rocket branch reports the rocket as placed rather than
        // launching.
        assertEquals(List.of("Rocket titan placed"), GAME.command("/alletia rocket titan 2500 64 600"));
        List<HeavyRocketEntity> rockets = TestGame.around(HeavyRocketEntity.class, new Vec3(2500.5, 64, 600.5), 2);
        BlockPos table = new BlockPos(2510, 64, 600);
        try {
            assertEquals(1, rockets.size());
            assertFalse(rockets.get(0).launching());
            // A few ticks pass to show the untargeted rocket stays idle and does not start a
            // launch on its own.
            GAME.tick(5);
            assertFalse(rockets.get(0).launching());

            level.setBlock(table, ModBlocks.ASSEMBLY_TABLE.get().defaultBlockState(), 3);
            // An amount of 100 finishes the job at once, so the table goes straight to DONE.
            assertEquals(List.of("Assembly job: davy_crockett"), GAME.command("/alletia assemble 2510 64 600 100 davy_crockett"));
            assertEquals(AssemblyTableBlockEntity.State.DONE, ((AssemblyTableBlockEntity) level.getBlockEntity(table)).state());
        } finally {
            rockets.forEach(Entity::discard);
            level.setBlock(table, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void branchesReturnWhatExecuteStoreReads() throws CommandSyntaxException {
        ServerLevel level = GAME.level();
        ServerPlayer player = GAME.player();
        load(level, 2600, 600, 16);
        RadiationData zones = RadiationData.get(level);
        CorruptionData corruption = CorruptionData.get(level);
        List<String> out = new ArrayList<>();
        CommandSourceStack here = source(out, new Vec3(2600.5, 64.5, 600.5), 4, player);
        try {
            // Zones from other tests are cleared so the fallout count starts at zero.
            zones.clear();
            assertEquals(0, run(here, "alletia fallout"));
            // Each zone call returns 1 for the single zone it adds.
            assertEquals(1, run(here, "alletia zone 2600 64 600 8"));
            assertEquals(1, run(here, "alletia zone 2610 64 600 8"));
            // Two zones; the source stands at the first one's centre.
            assertEquals(2, run(here, "alletia fallout"));
            assertTrue(out.get(out.size() - 1).startsWith("Fallout: 2 zones, dose here "), out.toString());
            // The source stands at the first zone's centre, where the zone branch's rate reaches
            // at least 6.
            assertTrue(RadiationData.get(level).doseAt(new Vec3(2600.5, 64.5, 600.5), level.getGameTime()) >= 6F);
            // Both clear branches return how many entries they removed: two zones here, then one
            // corruption field below.
            assertEquals(2, run(here, "alletia fallout clear"));

            corruption.fields.clear();
            corruption.add(0, 2650.5, 64, 650.5, 10, 3, level.getGameTime());
            assertEquals(1, run(here, "alletia corruption clear"));
            // With the field gone, the corruption listing returns a count of 0.
            assertEquals(0, run(here, "alletia corruption"));

            assertEquals(1, run(here, "alletia rads"));
            // No table stands at this position, so assemble returns 0 even though the chunk is
            // loaded.
            assertEquals(0, run(here, "alletia assemble 2600 64 600 50 davy_crockett"));
            // Detonate returns the radius it was given, 3 here.
            assertEquals(3, run(here, "alletia detonate 2600 64 600 3"));
            assertTrue(run(here, "alletia status") >= 1);
            TestGame.tickUntilBlastsEnd();
            // Once every wave has ended, status returns 0.
            assertEquals(0, run(here, "alletia status"));
        } finally {
            zones.clear();
            corruption.fields.clear();
        }
    }
}
