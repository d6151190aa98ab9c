package com.alletia.system;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alletia.TestGame;
import com.alletia.warhead.Warheads;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The nine exotic effects, each started by its warhead through the blast (small radius 6,
 * centres 150 blocks apart in the region x 3000..3999, z 600..900).
 */
class ExoticEffectsTest {

    private static final int R = 6;

    private static final List<NuclearBlast.BlastWave> WAVES = new ArrayList<>();

    private static Vec3 blast(ServerLevel level, String id, int x, int z) {
        Vec3 c = new Vec3(x + 0.5, 64, z + 0.5);
        WAVES.add(NuclearBlast.detonate(level, c, Warheads.byId(id), R, null));
        return c;
    }

    @Test
    void eachExoticWarheadStartsItsEffect() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        // Midas needs bare stone to gild: the ring 12..18 around its centre is paved first.
        Vec3 midasAt = new Vec3(3380.5, 64, 830.5);
        for (int x = -18; x <= 18; x++) {
            for (int z = -18; z <= 18; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d >= 12 && d <= 18) level.setBlock(BlockPos.containing(midasAt.x + x, 63, midasAt.z + z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        Vec3 well = blast(level, "graviton_gw1", 3080, 680);
        Vec3 vent = blast(level, "vulcan_vx5", 3230, 680);
        Vec3 acid = blast(level, "acid_ar3", 3380, 680);
        Vec3 funnel = blast(level, "cyclone_c9", 3530, 680);
        Vec3 hail = blast(level, "hailstorm_h12", 3680, 680);
        Vec3 sand = blast(level, "simoom_s7", 3830, 680);
        Vec3 genesis = blast(level, "genesis_g2", 3080, 830);
        Vec3 aurora = blast(level, "aurora_a4", 3230, 830);
        Vec3 midas = blast(level, "midas_m1", 3380, 830);
        // The blasts (their fronts reach 3.5 r + 48 = 69 blocks) end before the zombies come.
        TestGame.tickUntil(() -> NuclearBlast.active(level).stream().noneMatch(WAVES::contains), 100);
        Zombie pulled = TestGame.spawnZombie(well.x + 14, 64, well.z);
        // Beyond the blast's burnt ring (1.8 r = 10.8), inside the vent's reach (2 r = 12).
        Zombie burnt = TestGame.spawnZombie(vent.x + 11.5, 64, vent.z);
        Zombie poisoned = TestGame.spawnZombie(acid.x + 12, 64, acid.z);
        Zombie carried = TestGame.spawnZombie(funnel.x + 6, 64, funnel.z);
        Zombie frozen = TestGame.spawnZombie(hail.x + 12, 64, hail.z);
        Zombie pushed = TestGame.spawnZombie(sand.x + 12, 64, sand.z);
        Zombie healed = TestGame.spawnZombie(genesis.x + 12, 64, genesis.z);
        healed.setHealth(10F);
        Zombie glowing = TestGame.spawnZombie(aurora.x + 12, 64, aurora.z);

        // The sandstorm's push (once a second) and the tornado's spin are read as they are given:
        // the sand laid around may block the walk.
        double push = 0, spin = 0, rise = 0;
        for (int i = 0; i < 40; i++) {
            game.tick(1);
            push = Math.max(push, pushed.getDeltaMovement().x);
            spin = Math.max(spin, carried.getDeltaMovement().horizontalDistance());
            rise = Math.max(rise, carried.getY() - 64);
        }
        // Entity effects, a second or so into each cloud.
        assertTrue(pulled.position().distanceTo(well) < 8, "the gravity well pulls in: " + pulled.position());
        assertTrue(burnt.getHealth() < burnt.getMaxHealth(), "the volcano sets burning");
        assertTrue(poisoned.hasEffect(MobEffects.POISON), "acid rain poisons");
        assertTrue(spin > 0.4 && rise > 1, "the tornado spins and lifts: " + spin + ", " + rise);
        assertTrue(frozen.getTicksFrozen() > frozen.getTicksRequiredToFreeze(), "hail freezes");
        assertTrue(push > 0.5, "the sandstorm pushes away: " + push);
        assertTrue(healed.getHealth() > 10F, "genesis heals");
        assertTrue(glowing.hasEffect(MobEffects.GLOWING), "the aurora outlines monsters");

        // Ground effects once every cloud is over (the aurora lasts longest: 20 + 400 ticks).
        game.tick(400);
        assertTrue(TestGame.countBlocks(vent, 6, 50, 66, Blocks.MAGMA_BLOCK, Blocks.LAVA) > 10, "volcano: magma and lava");
        assertTrue(TestGame.countBlocks(acid, 18, 50, 66, Blocks.COARSE_DIRT) > 10, "acid rain: grass to coarse dirt");
        assertTrue(TestGame.countBlocks(hail, 18, 50, 66, Blocks.SNOW) > 10, "hailstorm: snow layers");
        assertTrue(TestGame.countBlocks(sand, 18, 50, 66, Blocks.SAND, Blocks.SANDSTONE) > 10, "sandstorm: sand");
        assertTrue(TestGame.countBlocks(genesis, 18, 50, 66, Blocks.POPPY, Blocks.DANDELION, Blocks.FERN, Blocks.OAK_SAPLING,
                Blocks.BIRCH_SAPLING, Blocks.CORNFLOWER, Blocks.OXEYE_DAISY) > 10, "genesis: plants");
        assertTrue(TestGame.countBlocks(midas, 18, 50, 66, Blocks.GOLD_ORE, Blocks.RAW_GOLD_BLOCK,
                Blocks.GILDED_BLACKSTONE) > 10, "midas: gold");
        assertFalse(GravityWell.active(level) || Tornado.active(level));
        TestGame.discardSpawnedZombies();
    }
}
