package com.alletia.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alletia.TestGame;
import com.alletia.registry.ModBlocks;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The nuclear blast wave, run through /alletia detonate (region x 3000..3999, z 0..150). */
class BlastWaveTest {

    @Test
    void detonationCarvesScorchesLeavesFalloutAndStrikes() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        Zombie inside = TestGame.spawnZombie(3085.5, 64, 80.5);
        Zombie edge = TestGame.spawnZombie(3088.5, 64, 80.5);
        Zombie outside = TestGame.spawnZombie(3100.5, 64, 80.5);
        int zones = RadiationData.get(level).zones().size();
        ServerPlayer player = game.player();
        TestGame.standAt(3080.5, 64, 100.5);

        List<String> out = game.command("/alletia detonate 3080 64 80 10");
        assertEquals("Detonated: radius 10 at 3080, 64, 80.", out.get(0));
        assertTrue(game.command("/alletia status").stream().anyMatch(l -> l.startsWith("Blast radius 10 at 3080, 80: 0%")),
                "status reports the wave");
        // The fallout zone is laid at ground zero.
        assertEquals(zones + 1, RadiationData.get(level).zones().size());
        assertTrue(RadiationData.get(level).doseAt(new Vec3(3080.5, 64, 80.5),
                level.getGameTime()) > 0, "fallout at ground zero");

        game.tick(1);
        // The front strikes within r on the first tick: 5 blocks in is deadly, 8 blocks in hurts,
        // irradiates and throws; beyond r the gust hurts and pushes.
        assertFalse(inside.isAlive(), "struck at depth 0.5");
        assertTrue(edge.getHealth() < edge.getMaxHealth() && ((RadsHolder) edge).alletia$rads() > 0);
        game.tick(10);
        assertTrue(edge.getX() > 3090, "thrown outward: " + edge.position());
        assertTrue(outside.getHealth() < outside.getMaxHealth() && outside.getX() > 3101.5,
                "gust: " + outside.position() + " " + outside.getHealth());
        // The gust throws the player too; it lands, and its client has it where the server does.
        assertTrue(player.getZ() > 101.5 && player.getY() > 64, "player thrown: " + player.position());
        TestGame.tickUntil(() -> player.onGround() && !Shockwave.active(level), 200, "the player lands");
        assertEquals(64.0, player.getY(), 1e-6);
        assertEquals(player.position(), Minecraft.getInstance().player.position());
        TestGame.putThePlayerBack();

        // The crater: hollow at ground zero down to about y 55, lined with trinitite, stone below.
        TestGame.tickUntilTheBlastAtEnds(new Vec3(3080.5, 64, 80.5));
        assertTrue(level.getBlockState(new BlockPos(3080, 60, 80)).isAir());
        assertTrue(level.getBlockState(new BlockPos(3080, 50, 80)).is(Blocks.STONE));
        assertTrue(TestGame.countBlocks(new Vec3(3080, 0, 80), 9, 50, 66, ModBlocks.TRINITITE.get()) > 20, "lining");
        // The ring up to 1.8 r is scorched.
        assertTrue(TestGame.countBlocks(new Vec3(3080, 0, 80), 18, 50, 66, ModBlocks.SCORCHED_EARTH.get()) > 5,
                "scorched ring");
        assertTrue(level.getBlockState(new BlockPos(3080 + 30, 63, 80)).is(Blocks.GRASS_BLOCK), "beyond the ring");
        assertTrue(game.command("/alletia status").stream().noneMatch(l -> l.contains("at 3080, 80")), "the wave is over");
        TestGame.discardSpawnedZombies();
    }
}
