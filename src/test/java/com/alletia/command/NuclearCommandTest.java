/*
 * Runs each /alletia branch as the operator player through GAME.command, then checks the result in
 * the level, on the player, or in the radiation and corruption data. GAME is one game shared with
 * NuclearCommandRulesTest. The load helper reads a block in each nearby chunk so the chunks a
 * branch touches are loaded before the command runs. Blast tests start a wave and then call
 * TestGame.tickUntilBlastsEnd, which drives the game until the waves finish, before checking the
 * crater. Because the level is shared, tests remove the blocks, entities, zones and fields they
 * create, mostly in finally blocks.
 */
package com.alletia.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alletia.TestGame;
import com.alletia.block.entity.AssemblyTableBlockEntity;
import com.alletia.block.entity.BombBlockEntity;
import com.alletia.block.entity.LaunchComplexBlockEntity;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.launcher.LaunchComplexBuilder;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModEffects;
import com.alletia.rocket.RocketType;
import com.alletia.system.CorruptionData;
import com.alletia.system.Exhibition;
import com.alletia.system.NuclearBlast;
import com.alletia.system.RadiationData;
import com.alletia.system.RadiationEvents;
import com.alletia.system.RadsHolder;
import com.alletia.vehicle.AbstractVehicle;
import com.alletia.vehicle.ArtilleryEntity;
import com.alletia.vehicle.BomberEntity;
import com.alletia.vehicle.RocketArtilleryEntity;
import com.alletia.vehicle.TankEntity;
import com.alletia.vehicle.TelTruckEntity;
import com.alletia.warhead.Warheads;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * Each branch of /alletia run as the operator player, checked by its effect in the
 * level or on the player (region x 2000..2999, z 0..999).
 */
class NuclearCommandTest {

    /**
     * Shared by both test classes through a static import, so state left in the level carries over
     * between tests.
     */
    static final StandInGame GAME = TestGame.game();

    /** Loads the chunks within reach blocks of a position. */
    static void load(ServerLevel level, int x, int z, int reach) {
        // The shift by 4 turns block coordinates into chunk coordinates. For x 2100 with reach 16,
        // chunks 2084 >> 4 = 130 through 2116 >> 4 = 132 are covered, and z is handled the same
        // way. A reach of 0 covers only the chunk that holds the point.
        for (int cx = (x - reach) >> 4; cx <= (x + reach) >> 4; cx++) {
            for (int cz = (z - reach) >> 4; cz <= (z + reach) >> 4; cz++) {
                // On a server level, reading a block state in an unloaded chunk loads or generates
                // that chunk; the state read here is not used.
                level.getBlockState(new BlockPos(cx << 4, 0, cz << 4));
            }
        }
    }

    @Test
    void radsShowsTheDoseAndClearResetsItAndTheSickness() {
        ServerPlayer player = GAME.player();
        ((RadsHolder) player).alletia$setRads(42.5F);
        // The sickness effect runs for 600 ticks, long enough to still be active when rads clear
        // is checked.
        player.addEffect(new MobEffectInstance(ModEffects.sickness(), 600));
        try {
            List<String> shown = GAME.command("/alletia rads");
            assertEquals(1, shown.size(), shown.toString());
            assertTrue(shown.get(0).contains("42.5 rad"), shown.toString());
            // The shown line carries both the dose and a shielded part.
            assertTrue(shown.get(0).contains("shielded "), shown.toString());

            assertEquals(List.of("Radiation cleared."), GAME.command("/alletia rads clear"));
            assertEquals(0F, RadiationEvents.rads(player));
            // Clearing resets the dose and also removes the sickness effect.
            assertFalse(player.hasEffect(ModEffects.sickness()));
        } finally {
            ((RadsHolder) player).alletia$setRads(0F);
            player.removeEffect(ModEffects.sickness());
        }
    }

    @Test
    void falloutReportsTheZonesAndClearDropsThem() {
        ServerLevel level = GAME.level();
        RadiationData data = RadiationData.get(level);
        ServerPlayer player = GAME.player();
        // Other tests may have left zones in place, so the expected counts are measured from this
        // starting size.
        int before = data.zones().size();
        // A zone on the player (same tick: no dose is taken), 6 rad/s at its centre.
        data.addZone(player.position(), 4, 6.0F, level.getGameTime(), 36_000);
        try {
            assertEquals(List.of("Fallout: " + (before + 1) + " zones, dose here "
                    + String.format(java.util.Locale.ROOT, "%.2f", data.doseAt(player.position(), level.getGameTime()))
                    + " rad/s."), GAME.command("/alletia fallout"));
            assertTrue(data.doseAt(player.position(), level.getGameTime()) >= 6.0F);

            assertEquals(List.of("Cleared " + (before + 1) + " fallout zones."), GAME.command("/alletia fallout clear"));
            assertTrue(data.zones().isEmpty());
            // With the zones dropped, the dose at the player falls to 0.
            assertEquals(0F, data.doseAt(player.position(), level.getGameTime()));
        } finally {
            data.clear();
        }
    }

    @Test
    void detonateCarvesACraterAtThePosition() {
        ServerLevel level = GAME.level();
        load(level, 2100, 100, 16);
        assertEquals(List.of("Detonated: radius 5 at 2100, 64, 100."), GAME.command("/alletia detonate 2100 64 100 5"));
        // The wave is found by its centre at the block's x + 0.5 and z + 0.5, which shows the
        // branch centres the blast on the block.
        NuclearBlast.BlastWave wave = NuclearBlast.active(level).stream()
                .filter(w -> w.center().x == 2100.5 && w.center().z == 100.5).findFirst().orElseThrow();
        assertEquals(5, wave.radius());
        TestGame.tickUntilBlastsEnd();
        // Blocks one and three below the centre are gone, while a block 20 blocks away, well
        // outside radius 5, is untouched.
        assertTrue(level.getBlockState(new BlockPos(2100, 63, 100)).isAir());
        assertTrue(level.getBlockState(new BlockPos(2100, 61, 100)).isAir());
        assertFalse(level.getBlockState(new BlockPos(2120, 63, 100)).isAir());
    }

    @Test
    void phasedRunsTheHeavyPayloadWave() {
        ServerLevel level = GAME.level();
        load(level, 2200, 100, 16);
        assertEquals(List.of("Detonated: radius 8 at 2200, 64, 100."), GAME.command("/alletia phased 2200 64 100 8"));
        NuclearBlast.BlastWave wave = NuclearBlast.active(level).stream()
                .filter(w -> w.center().x == 2200.5 && w.center().z == 100.5).findFirst().orElseThrow();
        // Phased uses the heavy-launch warhead with the given radius; 8 is the smallest radius it
        // accepts.
        assertSame(Warheads.HEAVY_LAUNCH, wave.warhead());
        assertEquals(8, wave.radius());
        TestGame.tickUntilBlastsEnd();
        assertTrue(level.getBlockState(new BlockPos(2200, 63, 100)).isAir());
    }

    @Test
    void warheadDetonatesTheNamedWarhead() {
        ServerLevel level = GAME.level();
        load(level, 2300, 100, 32);
        // This branch takes no radius; the 8 in the message and the display name both come from
        // the named warhead.
        assertEquals(List.of("Detonated Davy Crockett M-388: radius 8 at 2300, 64, 100."),
                GAME.command("/alletia warhead davy_crockett 2300 64 100"));
        NuclearBlast.BlastWave wave = NuclearBlast.active(level).stream()
                .filter(w -> w.center().x == 2300.5 && w.center().z == 100.5).findFirst().orElseThrow();
        assertSame(Warheads.byId("davy_crockett"), wave.warhead());
        TestGame.tickUntilBlastsEnd();
        assertTrue(level.getBlockState(new BlockPos(2300, 63, 100)).isAir());
    }

    @Test
    void fireSendsAMissileAtTheTarget() {
        ServerLevel level = GAME.level();
        load(level, 2415, 100, 40);
        assertEquals(List.of("Fired davy_crockett"), GAME.command("/alletia fire davy_crockett 2400 64 100 2430 64 100"));
        List<MissileEntity> missiles = TestGame.around(MissileEntity.class, new Vec3(2400.5, 64, 100.5), 4);
        assertEquals(1, missiles.size());
        MissileEntity missile = missiles.get(0);
        assertSame(Warheads.byId("davy_crockett"), missile.warhead());
        // The missile appears near the source block's centre and aims at the target block's centre
        // one block up: 2430.5, 65, 100.5 for target 2430, 64, 100.
        assertEquals(new Vec3(2430.5, 65, 100.5), missile.targetPoint());
        missile.discard(); // its flight and impact are FlyingEntitiesTest's
    }

    @Test
    void assembleStartsAJobOnTheTable() {
        ServerLevel level = GAME.level();
        BlockPos pos = new BlockPos(2500, 64, 100);
        level.setBlock(pos, ModBlocks.ASSEMBLY_TABLE.get().defaultBlockState(), 3);
        try {
            assertEquals(List.of("Assembly job: davy_crockett"), GAME.command("/alletia assemble 2500 64 100 50 davy_crockett"));
            AssemblyTableBlockEntity table = (AssemblyTableBlockEntity) level.getBlockEntity(pos);
            assertEquals(AssemblyTableBlockEntity.State.WORKING, table.state());
            assertSame(Warheads.byId("davy_crockett"), table.job());
            // An amount of 50 starts the job halfway, so progress reads 0.5 and the state is
            // WORKING.
            assertEquals(0.5F, table.progress(0F), 0.01F);
        } finally {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void launchStartsThePadsSequenceAndTheMissileLeaves() {
        ServerLevel level = GAME.level();
        BlockPos pos = new BlockPos(2550, 64, 200);
        load(level, 2560, 200, 40);
        level.setBlock(pos, ModBlocks.LAUNCH_PAD.get().defaultBlockState(), 3);
        LaunchPadBlockEntity pad = (LaunchPadBlockEntity) level.getBlockEntity(pos);
        assertTrue(pad.loadMissile(null, Warheads.byId("davy_crockett")));
        // launch only starts the pad's sequence; the missile appears later, once the pad is
        // ticked.
        assertEquals(List.of("Missile launched at 2580, 64, 200."), GAME.command("/alletia launch 2550 64 200 2580 64 200"));
        assertEquals(new BlockPos(2580, 64, 200), pad.target());
        assertTrue(pad.launching());
        // Ticks the game for up to 100 ticks until the pad no longer holds its missile, then looks
        // for the missile within 40 blocks of the midpoint between pad and target.
        TestGame.tickUntil(() -> !pad.loaded(), 100, "the missile leaves the pad");
        List<MissileEntity> missiles = TestGame.around(MissileEntity.class, new Vec3(2565, 64, 200), 40);
        assertEquals(1, missiles.size());
        assertEquals(new Vec3(2580.5, 65, 200.5), missiles.get(0).targetPoint());
        missiles.get(0).discard(); // its flight and impact are FlyingEntitiesTest's
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void rocketPlacesAHeavyRocketCountingDownToItsTarget() {
        ServerLevel level = GAME.level();
        load(level, 2600, 300, 8);
        assertEquals(List.of("Rocket spear launching"), GAME.command("/alletia rocket spear 2600 64 300 2600 64 400"));
        List<HeavyRocketEntity> rockets = TestGame.around(HeavyRocketEntity.class, new Vec3(2600.5, 64, 300.5), 2);
        try {
            assertEquals(1, rockets.size());
            HeavyRocketEntity rocket = rockets.get(0);
            // The rocket stands at the bottom centre of the given block and starts launching at
            // once, because a target was given.
            assertEquals(new Vec3(2600.5, 64, 300.5), rocket.position());
            assertEquals(RocketType.SPEAR, rocket.type());
            assertTrue(rocket.entityTags().contains("alletia_rocket"));
            assertTrue(rocket.launching());
        } finally {
            rockets.forEach(Entity::discard);
        }
    }

    @Test
    void complexBuildsTheTowerAndLaunchesFromIt() {
        ServerLevel level = GAME.level();
        BlockPos core = new BlockPos(2700, 64, 300);
        load(level, 2700, 300, 48);
        level.setBlock(core, ModBlocks.LAUNCH_COMPLEX_CORE.get().defaultBlockState(), 3);
        LaunchComplexBlockEntity complex = (LaunchComplexBlockEntity) level.getBlockEntity(core);
        assertEquals(List.of("Launch complex: spear, ready"), GAME.command("/alletia complex 2700 64 300 spear"));
        // Without a target position the complex builds and reports ready, and its target defaults
        // to the core's own position.
        assertTrue(complex.built());
        assertEquals(RocketType.SPEAR, complex.rocket());
        assertEquals(core, complex.target());
        // Every block of the spear's tower plan stands in the level.
        LaunchComplexBuilder.plan(RocketType.SPEAR).forEach((local, state) -> assertSame(state, level.getBlockState(
                LaunchComplexBuilder.toWorld(core, complex.facing(), local.getX(), local.getY(), local.getZ()))));

        // Repeating the call with a target starts a launch, and the rocket is found near the
        // complex's rocket base.
        assertEquals(List.of("Launch complex: spear, launching"), GAME.command("/alletia complex 2700 64 300 spear 2700 64 500"));
        assertEquals(new BlockPos(2700, 64, 500), complex.target());
        Vec3 base = complex.rocketBase();
        List<HeavyRocketEntity> rockets = TestGame.around(HeavyRocketEntity.class, base, 2);
        try {
            assertEquals(1, rockets.size());
            assertTrue(rockets.get(0).launching());
            assertEquals(RocketType.SPEAR, rockets.get(0).type());
        } finally {
            rockets.forEach(Entity::discard);
        }
    }

    @Test
    void vehiclePlacesEachTypeTagged() {
        ServerLevel level = GAME.level();
        load(level, 2800, 300, 40);
        Map<String, Class<? extends AbstractVehicle>> types = Map.of("tank", TankEntity.class, "artillery",
                ArtilleryEntity.class, "mlrs", RocketArtilleryEntity.class, "tel", TelTruckEntity.class, "bomber",
                BomberEntity.class);
        // Each type is placed 8 blocks further along x than the one before, so the vehicles never
        // overlap, whatever order Map.of iterates in.
        int x = 2800;
        for (Map.Entry<String, Class<? extends AbstractVehicle>> type : types.entrySet()) {
            x += 8;
            AbstractVehicle placed = TestGame.placeVehicle(type.getKey(), type.getValue(), x, 64, 300);
            try {
                assertEquals(new Vec3(x + 0.5, 64, 300.5), placed.position(), type.getKey());
                assertTrue(placed.entityTags().contains("alletia_spawned"), type.getKey());
            } finally {
                placed.discard();
            }
        }
    }

    @Test
    void showcaseBuildsTheHallWithItsExhibits() {
        ServerLevel level = GAME.level();
        // The hall is large, so chunks within 160 blocks of the entrance are loaded, and tagged
        // entities are searched within a box 200 blocks around it.
        load(level, 2500, 700, 160);
        BlockPos entrance = new BlockPos(2500, 64, 700);
        // The hall's forward direction is taken from the player's yaw, and the plan is built again
        // here so each exhibit can be found with the same entrance and facing.
        Direction forward = Direction.fromYRot(GAME.player().getYRot());
        Exhibition.Plan plan = Exhibition.plan();
        // The expected message is built from the plan's exhibit count and its width and depth.
        assertEquals(List.of("Showcase built: " + plan.exhibits().size() + " exhibits, " + plan.width() + " x "
                + plan.depth() + " blocks, entrance at 2500, 64, 700."), GAME.command("/alletia showcase 2500 64 700"));
        List<Entity> tagged = level.getEntities((Entity) null, new AABB(2300, -64, 500, 2700, 320, 900),
                e -> e.entityTags().contains(Exhibition.TAG));
        try {
            // Each bomb and missile stands in its place as an exhibit, each vehicle as a tagged entity.
            for (Exhibition.Exhibit exhibit : plan.exhibits()) {
                // Each exhibit's block is located through Exhibition.locate, using the same plan,
                // entrance and facing as the command.
                BlockPos pos = Exhibition.locate(plan, entrance, forward, exhibit.centreX(), 2, exhibit.z());
                switch (exhibit.kind()) {
                    case MISSILE -> {
                        LaunchPadBlockEntity pad = (LaunchPadBlockEntity) level.getBlockEntity(pos);
                        assertTrue(pad.exhibit() && pad.loaded(), exhibit.id());
                        assertSame(exhibit.warhead(), pad.warhead(), exhibit.id());
                    }
                    case BOMB -> {
                        BombBlockEntity bomb = (BombBlockEntity) level.getBlockEntity(pos);
                        assertTrue(bomb.exhibit(), exhibit.id());
                        assertSame(exhibit.warhead(), bomb.warhead(), exhibit.id());
                    }
                    // A vehicle counts if a tagged entity that is not a Display stands within 3
                    // blocks of the exhibit's bottom centre, so a display near the spot cannot
                    // pass for the vehicle.
                    case VEHICLE -> assertTrue(tagged.stream().anyMatch(e -> !(e instanceof Display)
                            && e.position().distanceTo(Vec3.atBottomCenterOf(pos)) < 3), exhibit.id());
                }
            }
        } finally {
            tagged.forEach(Entity::discard);
        }
    }

    @Test
    void statusListsTheRunningWaves() {
        ServerLevel level = GAME.level();
        load(level, 2100, 400, 16);
        GAME.command("/alletia detonate 2100 64 400 4");
        List<String> running = GAME.command("/alletia status");
        // Each running wave is listed with its radius and x, z; after the waves end, status
        // reports that none is in progress.
        assertTrue(running.stream().anyMatch(l -> l.startsWith("Blast radius 4 at 2100, 400: ")), running.toString());
        TestGame.tickUntilBlastsEnd();
        assertEquals(List.of("No blast in progress."), GAME.command("/alletia status"));
    }

    @Test
    void corruptionListsTheFieldsAndClearDropsThem() {
        ServerLevel level = GAME.level();
        CorruptionData data = CorruptionData.get(level);
        int before = data.fields.size();
        CorruptionData.Field field = data.add(0, 2950.5, 64, 900.5, 12, 4, level.getGameTime());
        // A frontier entry is added so the test can show that clear also empties the frontier, not
        // only the fields.
        data.frontier.add(BlockPos.asLong(2950, 63, 900));

        List<String> listed = GAME.command("/alletia corruption");
        // Each field gets its own line, starting with its id and including its radius and x, z.
        // The last line gives the total count and the spread value.
        assertTrue(listed.stream().anyMatch(l -> l.startsWith("#" + field.id + " ") && l.contains(" r=12 ")
                && l.endsWith(" at 2950 900")), listed.toString());
        assertEquals((before + 1) + " corrupted field(s), spread " + data.spread, listed.get(listed.size() - 1));

        List<String> cleared = GAME.command("/alletia corruption clear");
        assertTrue(cleared.get(cleared.size() - 1).startsWith("Cleared " + (before + 1) + " corrupted field(s)"), cleared.toString());
        assertTrue(data.fields.isEmpty());
        assertTrue(data.frontier.isEmpty());
    }

    @Test
    void zoneAddsAFalloutZoneAtTheBlockCentre() {
        ServerLevel level = GAME.level();
        RadiationData data = RadiationData.get(level);
        // Reach 0 loads just the chunk holding the zone's block.
        load(level, 2900, 100, 0);
        try {
            assertEquals(List.of("Fallout zone added, radius 5."), GAME.command("/alletia zone 2900 64 100 5"));
            RadiationData.Zone zone = data.zones().get(data.zones().size() - 1);
            // The zone is centred on the middle of the block, with 0.5 added on all three axes.
            assertEquals(new Vec3(2900.5, 64.5, 100.5), new Vec3(zone.x(), zone.y(), zone.z()));
            assertEquals(5.0, zone.radius());
            // The dose is 6 at the centre and 0 six blocks away, outside radius 5. The zone lasts
            // 36000 ticks.
            assertEquals(6.0F, data.doseAt(new BlockPos(2900, 64, 100), level.getGameTime()), 1e-4F);
            assertEquals(0F, data.doseAt(new BlockPos(2906, 64, 100), level.getGameTime()));
            assertEquals(36_000L, zone.duration());
        } finally {
            data.clear();
        }
    }
}
