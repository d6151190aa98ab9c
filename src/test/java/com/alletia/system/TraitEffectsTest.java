package com.alletia.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alletia.Compat;
import com.alletia.TestGame;
import com.alletia.entity.ShellEntity;
import com.alletia.registry.ModBlocks;
import com.alletia.warhead.Warheads;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * The warhead traits, each checked by its own result in the level (region x 3000..3999,
 * z 200..550, centres 150 apart).
 */
class TraitEffectsTest {

    private static BlockPos at(Vec3 c, int dx, int y, int dz) {
        return BlockPos.containing(c.x + dx, y, c.z + dz);
    }

    /** A redstone lamp at y, kept lit by a redstone block under it. */
    private static BlockPos litLamp(ServerLevel level, Vec3 c, int dx, int y) {
        level.setBlock(at(c, dx, y - 1, 0), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        level.setBlock(at(c, dx, y, 0), Blocks.REDSTONE_LAMP.defaultBlockState().setValue(RedstoneLampBlock.LIT, true), 3);
        return at(c, dx, y, 0);
    }

    /** Builds (or only counts) a glass ring 4 high, 20 blocks from c. */
    private static int glassRing(ServerLevel level, Vec3 c, boolean build) {
        int n = 0;
        for (int i = 0; i < 160; i++) {
            double a = i * Math.PI * 2 / 160;
            for (int y = 64; y <= 67; y++) {
                BlockPos pos = BlockPos.containing(c.x + Math.cos(a) * 20, y, c.z + Math.sin(a) * 20);
                if (build) level.setBlock(pos, Blocks.GLASS.defaultBlockState(), 3);
                if (level.getBlockState(pos).is(Blocks.GLASS)) n++;
            }
        }
        return n;
    }

    /** Water blocks above the ground (y 64..70) in the land ring 18..32 blocks from c. */
    private static int floodedLand(ServerLevel level, Vec3 c) {
        int wet = 0;
        for (int x = -32; x <= 32; x++) {
            for (int z = -32; z <= 32; z++) {
                if (x * x + z * z < 18 * 18) continue;
                for (int y = 64; y <= 70; y++) {
                    if (level.getBlockState(at(c, x, y, z)).is(Blocks.WATER)) wet++;
                }
            }
        }
        return wet;
    }

    @Test
    void empVacuumShrapnelClusterCryoAndIonStorm() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        Vec3 emp = new Vec3(3080.5, 64, 230.5), vacuum = new Vec3(3230.5, 64, 230.5),
                frag = new Vec3(3380.5, 64, 230.5), cluster = new Vec3(3530.5, 64, 230.5),
                cryo = new Vec3(3680.5, 64, 230.5), ion = new Vec3(3830.5, 64, 230.5);

        // EMP: a powered lamp 5 blocks off goes dark, a zombie 16 off (within 1.5 r) is blinded.
        BlockPos lamp = litLamp(level, emp, 5, 64);
        Zombie blinded = TestGame.spawnZombie(emp.x + 16, 64, emp.z);
        game.command("/alletia warhead emp_t1 3080 64 230");
        assertFalse(level.getBlockState(lamp).getValue(RedstoneLampBlock.LIT), "EMP darkens redstone");
        assertTrue(blinded.hasEffect(MobEffects.BLINDNESS) && blinded.hasEffect(MobEffects.SLOWNESS));

        // Cryo: a zombie 30 off (within 2 r + 6) is frozen and slowed at once.
        Zombie chilled = TestGame.spawnZombie(cryo.x + 30, 64, cryo.z);
        game.command("/alletia warhead cryo_cx7 3680 64 230");
        assertTrue(chilled.getTicksFrozen() > chilled.getTicksRequiredToFreeze(), "cryo freezes");
        assertTrue(chilled.hasEffect(MobEffects.SLOWNESS) && chilled.hasEffect(MobEffects.MINING_FATIGUE));

        // Cluster: 8 + 18/5 = 11 bomblets are thrown up over the centre.
        game.command("/alletia warhead hydra_cluster 3530 64 230");
        List<ShellEntity> shells = level.getEntitiesOfClass(ShellEntity.class, new AABB(cluster, cluster).inflate(20));
        assertEquals(11, shells.size(), "bomblets");

        // Shrapnel: fragments break the glass ring 20 blocks off (beyond the blast's own reach of 1.8 r).
        int glass = glassRing(level, frag, true);
        game.command("/alletia warhead frag_f9 3380 64 230");
        game.command("/alletia warhead vacuum_vb3 3230 64 230");
        game.command("/alletia warhead tempest_is4 3830 64 230");
        // The vacuum blast passes first (its pocket opens at tick 6 and lasts 80 ticks).
        TestGame.tickUntilTheBlastAtEnds(vacuum);
        Zombie sucked = TestGame.spawnZombie(vacuum.x + 14, 64, vacuum.z);
        int bolts = 0;
        double inward = 0;
        for (int i = 0; i < 30; i++) {
            game.tick(1);
            bolts += level.getEntitiesOfClass(LightningBolt.class, new AABB(ion, ion).inflate(40)).size();
            // The pull is read as it is given: the ground it tears loose may trap the zombie.
            inward = Math.min(inward, sucked.getDeltaMovement().x);
        }
        assertTrue(glassRing(level, frag, false) < glass - 10, "shrapnel shatters glass");
        assertTrue(inward < -0.1, "the vacuum pulls in: " + inward);
        assertTrue(sucked.getAirSupply() < sucked.getMaxAirSupply(), "the vacuum takes the air");
        assertTrue(bolts > 0 && IonStorm.active(level), "the ion storm strikes");

        // Everything runs out: the storm (10 + 200 ticks), the bomblets land and go off.
        game.tick(200);
        assertFalse(IonStorm.active(level) || VacuumCollapse.active(level) || Shrapnel.active(level));
        assertTrue(level.getEntitiesOfClass(ShellEntity.class, new AABB(cluster, cluster).inflate(60)).isEmpty());
        TestGame.discardSpawnedZombies();
    }

    @Test
    void tsunamiFireballLightTreesAndFissures() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        Vec3 sea = new Vec3(3080.5, 63, 380.5), wood = new Vec3(3230.5, 64, 380.5),
                rift = new Vec3(3380.5, 64, 380.5);
        // Tsunami: a round pool, radius 14 and 3 deep, with land around it.
        for (int x = -14; x <= 14; x++) for (int z = -14; z <= 14; z++)
            if (x * x + z * z <= 14 * 14) for (int y = 61; y <= 63; y++)
                level.setBlock(at(sea, x, y, z), Blocks.WATER.defaultBlockState(), 3);
        // Trees: an oak 12 blocks (1.2 r) from a radius 10 blast.
        for (int y = 64; y <= 68; y++) level.setBlock(at(wood, 12, y, 0), Blocks.OAK_LOG.defaultBlockState(), 3);
        for (int x = 10; x <= 14; x++) for (int z = -2; z <= 2; z++) for (int y = 67; y <= 69; y++)
            if (level.getBlockState(at(wood, x, y, z)).isAir())
                level.setBlock(at(wood, x, y, z), Blocks.OAK_LEAVES.defaultBlockState(), 3);

        game.command("/alletia detonate 3080 63 380 10");
        assertTrue(Tsunami.active(level), "a blast on water raises a wave");
        game.command("/alletia detonate 3230 64 380 10");
        // Tectonic warhead at radius 8: seven fissures with lava at their floor.
        NuclearBlast.detonate(level, rift, Warheads.byId("mantle_breaker"), 8, null);
        game.tick(1);
        List<BlockPos> lights = FlashLights.positions(level, wood);
        assertFalse(lights.isEmpty(), "the fireball lights up");
        assertTrue(level.getBlockState(lights.get(0)).is(Blocks.LIGHT));
        int flooded = 0;
        for (int i = 0; i < 40; i++) {
            game.tick(1);
            flooded = Math.max(flooded, floodedLand(level, sea));
        }
        assertTrue(flooded > 100, "the wave floods the land: " + flooded);
        assertTrue(level.getBlockState(at(wood, 12, 65, 0)).isAir() && level.getBlockState(at(wood, 12, 68, 0)).isAir(),
                "the tree is uprooted");
        assertTrue(level.getBlockState(at(wood, 12, 63, 0)).is(ModBlocks.SCORCHED_EARTH.get()), "scorched under the stump");
        TestGame.tickUntilTheBlastAtEnds(rift);
        int lava = TestGame.countBlocks(rift, 20, 30, 40, Blocks.LAVA);
        assertTrue(lava > 20, "fissures: " + lava);
        assertEquals(0, TestGame.countBlocks(rift, 20, Compat.minY(level), 0, Blocks.LAVA, Blocks.AIR),
                "each trench is cut once, 30 deep, not bored down to the world floor");

        // The water drains 90 ticks after it came; the light fades after 50 + r ticks.
        game.tick(160);
        assertEquals(0, floodedLand(level, sea), "the flood drains");
        assertFalse(Tsunami.active(level));
        assertTrue(FlashLights.positions(level, wood).isEmpty());
        for (BlockPos pos : lights) assertFalse(level.getBlockState(pos).is(Blocks.LIGHT), "light left at " + pos);
        assertFalse(NuclearBlast.isActive(level));
    }

    @Test
    void phasedAntimatterDarkMatterAndSupernova() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        Vec3 phased = new Vec3(3530.5, 64, 380.5), anti = new Vec3(3680.5, 64, 380.5),
                dark = new Vec3(3830.5, 64, 380.5), nova = new Vec3(3080.5, 64, 530.5);
        // The lamp is buried (under the grass) so the surface pass leaves it be.
        BlockPos lamp = litLamp(level, phased, 10, 62);
        List<String> out = game.command("/alletia phased 3530 64 380 16");
        assertTrue(out.get(0).contains("radius 16"), out.toString());
        // Dark matter pulls in through its 30-tick prelude, before the blast.
        Zombie drawn = TestGame.spawnZombie(dark.x + 4, 64, dark.z);
        NuclearBlast.detonate(level, anti, Warheads.byId("antimatter_a1"), 8, null);
        NuclearBlast.detonate(level, dark, Warheads.byId("dark_matter_d1"), 8, null);
        NuclearBlast.detonate(level, nova, Warheads.byId("supernova_s100"), 8, null);
        long start = level.getGameTime();
        game.tick(10);
        assertTrue(drawn.getX() < dark.x + 3.5 && drawn.isAlive(), "dark matter pulls: " + drawn.position());
        TestGame.tickUntilTheBlastAtEnds(phased);
        assertFalse(level.getBlockState(lamp).getValue(RedstoneLampBlock.LIT), "the phased outage darkens redstone");
        assertTrue(DetonationPhases.outage(level));

        // The supernova goes off again: radius 10 after 50 ticks, 12 after 110.
        game.tick(51 - (int) (level.getGameTime() - start));
        assertTrue(NuclearBlast.active(level).stream().anyMatch(w -> w.center().equals(nova) && w.radius() == 10));
        game.tick(111 - (int) (level.getGameTime() - start));
        assertTrue(NuclearBlast.active(level).stream().anyMatch(w -> w.center().equals(nova) && w.radius() == 12));

        // Antimatter carves a clean crater: hollow, with no trinitite lining.
        int lining = 0, hollow = 0;
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) for (int y = 55; y <= 63; y++) {
            BlockState state = level.getBlockState(at(anti, x, y, z));
            if (state.is(ModBlocks.TRINITITE.get())) lining++;
            if (state.isAir()) hollow++;
        }
        assertTrue(hollow > 300 && lining == 0, "antimatter crater: " + hollow + " air, " + lining + " lining");

        // The grid comes back after 1200 ticks (at the next once-a-second upkeep): the lamp, still
        // powered, lights again.
        game.tick(1231 - (int) (level.getGameTime() - start));
        assertFalse(DetonationPhases.outage(level));
        assertTrue(NuclearBlast.active(level).isEmpty(), () -> NuclearBlast.active(level).stream()
                .map(w -> w.center() + " r" + w.radius() + " " + w.chunksDone() + "/" + w.chunksTotal()).toList().toString());
        assertTrue(level.getBlockState(lamp).getValue(RedstoneLampBlock.LIT), "relit after the outage");
        TestGame.discardSpawnedZombies();
    }
}
