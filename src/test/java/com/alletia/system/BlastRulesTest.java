package com.alletia.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import com.alletia.TestGame;
import com.alletia.warhead.Warheads;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The rules the blast jobs rest on: the crater planner's shapes, the radius caps and reach, the
 * throttle under load, the terrain-damage rule and penetration (region
 * x 3300..3900, z 500..600).
 */
class BlastRulesTest {

    /** Planner output as "x,y,z:kind" strings in world coordinates. */
    private static Set<String> plan(LevelChunk chunk, BlastPlanner.Params params, long seed) {
        BlastPlanner.Plan plan = BlastPlanner.compute(BlastPlanner.snapshot(chunk, params, seed));
        Set<String> out = new HashSet<>();
        for (int i = 0; i < plan.size(); i++) {
            int packed = plan.position(i);
            int x = chunk.getPos().getMinBlockX() + (packed & 15);
            int z = chunk.getPos().getMinBlockZ() + (packed >> 4 & 15);
            out.add(x + "," + BlastPlanner.unpackY(packed, -64) + "," + z + ":" + plan.kind(i));
        }
        return out;
    }

    private static double distance(String entry, double cx, double cy, double cz) {
        String[] p = entry.split("[,:]");
        return Math.sqrt(Math.pow(Integer.parseInt(p[0]) + 0.5 - cx, 2) + Math.pow(Integer.parseInt(p[1]) - cy, 2)
                + Math.pow(Integer.parseInt(p[2]) + 0.5 - cz, 2));
    }

    @Test
    void craterPlannerShapes() {
        ServerLevel level = TestGame.game().level();
        // Chunk (230, 33): x 3680..3695, z 528..543, flat ground topped at y 63.
        LevelChunk chunk = level.getChunk(230, 33);
        double cx = 3688.5, cy = 64, cz = 536.5;
        BlockPos hard = new BlockPos(3688, 60, 536); // 4 blocks under the centre
        level.setBlock(hard, Blocks.OBSIDIAN.defaultBlockState(), 3);

        // A plain crater: a ragged sphere of radius 6, lined below, obsidian (1200) spared.
        BlastPlanner.Params plain = new BlastPlanner.Params(cx, cy, cz, 6, false, false, true, -64, 320, 2400);
        Set<String> crater = plan(chunk, plain, 42L);
        assertTrue(crater.stream().filter(e -> e.endsWith(":0")).count() > 300, "hollowed");
        assertTrue(crater.stream().filter(e -> e.endsWith(":0")).allMatch(e -> distance(e, cx, cy, cz) <= 6));
        assertTrue(crater.stream().anyMatch(e -> e.endsWith(":1")), "lined");
        assertFalse(crater.contains("3688,60,536:0"), "obsidian holds against a plain blast");
        assertEquals(crater, plan(chunk, plain, 42L), "the same seed plans the same crater");

        // A clean (antimatter) crater: four times the power, no jitter, no lining: obsidian goes,
        // and the seed no longer matters.
        BlastPlanner.Params clean = new BlastPlanner.Params(cx, cy, cz, 6, false, true, false, -64, 320, 2400);
        Set<String> cleanCrater = plan(chunk, clean, 1L);
        assertTrue(cleanCrater.contains("3688,60,536:0"));
        assertTrue(cleanCrater.stream().noneMatch(e -> e.endsWith(":1")));
        assertEquals(cleanCrater, plan(chunk, clean, 2L));

        // A flat ring (phased RAZED zone) beyond the carve radius: weak blocks above the blast
        // height go, hard ones and the ground below stay.
        level.setBlock(hard, Blocks.STONE.defaultBlockState(), 3);
        for (int y = 64; y <= 66; y++) level.setBlock(new BlockPos(3696 - 1, y, 536), Blocks.DIRT.defaultBlockState(), 3);
        level.setBlock(new BlockPos(3681, 65, 536), Blocks.OBSIDIAN.defaultBlockState(), 3);
        BlastPlanner.Params razed = new BlastPlanner.Params(cx, cy, cz, 3, false, false, true, -64, 320, 2400, 12);
        Set<String> ring = plan(chunk, razed, 7L);
        assertTrue(ring.contains("3695,66,536:0") && !ring.contains("3681,65,536:0"), "razed ring");
        assertTrue(ring.stream().filter(e -> distance(e, cx, cy, cz) > 4).allMatch(e -> Integer.parseInt(e.split(",")[1]) > 64));

        // A cataclysm scoops each column down to the floor profile, 0.16 r below at the centre.
        BlastPlanner.Params cataclysm = new BlastPlanner.Params(cx, cy, cz, 16, true, false, false, -64, 320, 2400);
        Set<String> bowl = plan(chunk, cataclysm, 7L);
        assertTrue(bowl.contains("3688,62,536:0") && !bowl.contains("3688,61,536:0"), "floor at y 61");
        level.setBlock(new BlockPos(3681, 65, 536), Blocks.AIR.defaultBlockState(), 3);
        for (int y = 64; y <= 66; y++) level.setBlock(new BlockPos(3695, y, 536), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void radiusCapsReachAndFloorProfile() {
        TestGame.game();
        // Below 200 the blast cap (160) holds, from 200 up the cataclysm cap (500).
        assertEquals(159, NuclearBlast.cappedRadius(159));
        assertEquals(160, NuclearBlast.cappedRadius(199));
        assertEquals(200, NuclearBlast.cappedRadius(200));
        assertEquals(500, NuclearBlast.cappedRadius(999));
        // Phased runs: at least 8, at most the heavy cap (500).
        assertEquals(8, DetonationPhases.cappedRadius(3));
        assertEquals(500, DetonationPhases.cappedRadius(900));
        // The shock reach: 3.5 r + 48 below 200, 2 r + 48 from 200.
        assertEquals(398, NuclearBlast.shockReach(100), 1e-9);
        assertEquals(448, NuclearBlast.shockReach(200), 1e-9);
        // The cataclysm floor: a bowl 0.16 r deep (at most 70), a rim 0.12 r high (at most 60).
        assertEquals(-40, NuclearBlast.cataclysmFloor(0, 250), 1e-9);
        assertEquals(30, NuclearBlast.cataclysmFloor(1, 250), 1e-9);
        assertEquals(-70, NuclearBlast.cataclysmFloor(0, 1000), 1e-9);
    }

    @Test
    void throttleShrinksTheBudgetUnderLoad() throws ReflectiveOperationException {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        Field smoothed = MinecraftServer.class.getDeclaredField("smoothedTickMillis");
        smoothed.setAccessible(true);
        float was = smoothed.getFloat(game.server());
        try {
            smoothed.setFloat(game.server(), 20F);
            assertEquals(12, NuclearBlast.throttled(level, 12), "not busy: the full budget");
            smoothed.setFloat(game.server(), 41.5F);
            assertEquals(6, NuclearBlast.throttled(level, 12), "busy: linear down");
            smoothed.setFloat(game.server(), 80F);
            assertEquals(2, NuclearBlast.throttled(level, 12), "floor at 15 %");
            assertEquals(1, NuclearBlast.throttled(level, 1), "at least 1 ms");
        } finally {
            smoothed.setFloat(game.server(), was);
        }
    }

    @Test
    void terrainRulePenetrationAndIntactStrikes() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        // mobGriefing off: no block changes, but entities are still struck.
        level.getGameRules().set(GameRules.MOB_GRIEFING, false, game.server());
        Zombie victim;
        try {
            assertFalse(NuclearBlastRules.griefing(level));
            victim = TestGame.spawnZombie(3533.5, 64, 530.5);
            game.command("/alletia detonate 3530 64 530 8");
            TestGame.tickUntilTheBlastAtEnds(new Vec3(3530.5, 64, 530.5));
            assertFalse(victim.isAlive(), "struck without griefing");
            assertTrue(level.getBlockState(new BlockPos(3530, 63, 530)).is(Blocks.GRASS_BLOCK), "ground intact");
        } finally {
            level.getGameRules().set(GameRules.MOB_GRIEFING, true, game.server());
        }
        assertTrue(NuclearBlastRules.griefing(level));

        // A guided strike that does not break terrain leaves the ground as it was.
        NuclearBlast.detonateStrike(level, new Vec3(3380.5, 64, 530.5), 6, null, false);
        // A bunker buster goes off max(6, r/2) = 7 below the point, never under the floor + 6.
        NuclearBlast.BlastWave buried = NuclearBlast.detonate(level, new Vec3(3830.5, 64, 530.5),
                Warheads.byId("b48_charge"), null);
        assertEquals(57, buried.center().y, 1e-9);
        NuclearBlast.BlastWave deep = NuclearBlast.detonate(level, new Vec3(3830.5, -60, 530.5),
                Warheads.byId("b48_charge"), null);
        assertEquals(-58, deep.center().y, 1e-9);
        TestGame.tickUntilTheBlastAtEnds(buried.center());
        TestGame.tickUntilTheBlastAtEnds(deep.center());
        TestGame.tickUntilTheBlastAtEnds(new Vec3(3380.5, 64, 530.5));
        assertTrue(level.getBlockState(new BlockPos(3380, 63, 530)).is(Blocks.GRASS_BLOCK), "strike left it intact");
        assertTrue(level.getBlockState(new BlockPos(3830, 57, 530)).isAir(), "the buried crater");
        assertTrue(level.getBlockState(new BlockPos(3830, 63, 530)).is(Blocks.GRASS_BLOCK)
                || level.getBlockState(new BlockPos(3830, 64, 530)).isAir());
    }
}
