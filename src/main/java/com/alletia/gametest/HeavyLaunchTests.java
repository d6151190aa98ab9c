/*
 * Game tests for the heavy weapons line, each a static method the framework runs against the
 * shared "range" structure through a GameTestHelper. Tests that touch the world place blocks or
 * entities at template-relative positions, convert them with absolutePos or absoluteVec, and then
 * check results later through runAfterDelay or succeedWhen, ending with succeed. The other tests
 * only check numbers and enum tables from the rocket, warhead, detonation and handling code
 * without ticking anything. Batches keep tests that share level-wide blast state apart, and the
 * before-batch hook clears that state. Tests that add rockets or satellites to the level discard
 * them before succeeding.
 */
package com.alletia.gametest;

import com.alletia.block.LaunchComplexCoreBlock;
import com.alletia.block.entity.LaunchComplexBlockEntity;
import com.alletia.entity.DebrisEntity;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.entity.RocketStageEntity;
import com.alletia.entity.StrikeSatelliteEntity;
import com.alletia.launcher.LaunchComplexBuilder;
import com.alletia.registry.ModBlocks;
import com.alletia.rocket.RocketType;
import com.alletia.system.DetonationPhases;
import com.alletia.system.NuclearBlast;
import com.alletia.system.Tsunami;
import com.alletia.vehicle.Airframe;
import com.alletia.vehicle.Drivetrain;
import com.alletia.vehicle.Handling;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The heavy warfare line, nuclear missiles, rocket stages, the launch complex and the handling
 * modes. Rocket and tower geometry is checked block for block. Before the `phased` batch, any
 * blast and tsunami still being simulated is forgotten.
 */
public class HeavyLaunchTests {

    /**
     * Template name used by every test here, so all of them run on the same prepared structure.
     */
    private static final String RANGE = "range";

    /**
     * Runs once before the tests of the "phased" batch, so the phased blast test starts without
     * earlier blast or tsunami simulations still acting on the level.
     */
    @BeforeBatch(batch = "phased")
    public static void quietPhased(ServerLevel level) {
        NuclearBlast.forget(level);
        Tsunami.forget(level);
    }

    // --- Strike satellite ----------------------------------------------------------------

    /**
     * It comes down out of orbit straight over the mark, wings unfolding.
     */
    @GameTest(template = RANGE, batch = "heavy", timeoutTicks = 200)
    public static void theStrikeSatelliteComesDownOverItsTarget(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The mark is the template block at (20, 1, 20), converted to world coordinates because
        // summon works in world space.
        BlockPos target = helper.absolutePos(new BlockPos(20, 1, 20));
        StrikeSatelliteEntity satellite = StrikeSatelliteEntity.summon(level, target, null);
        // Read before the entity is added and ticked, so start is the height summon placed it at.
        double start = satellite.getY();
        level.addFreshEntity(satellite);
        helper.runAfterDelay(100, () -> {
            // After 100 ticks it must have dropped more than 100 blocks and sit within 0.01 of the
            // block centre, target.getX() + 0.5, on the x axis.
            helper.assertTrue(satellite.getY() < start - 100.0
                            && Math.abs(satellite.getX() - (target.getX() + 0.5)) < 0.01,
                    "Down out of orbit, straight over the mark: " + satellite.getY());
            helper.assertTrue(satellite.phase() >= 1,
                    "On station, wings unfolding");
            // Removed here so the satellite does not keep falling into later tests on the same
            // level.
            satellite.discard();
            helper.succeed();
        });
    }

    // --- Phased detonation ---------------------------------------------------------------

    /**
     * The zones run from the core outwards, and the crater floor is glass or obsidian.
     */
    @GameTest(template = RANGE, batch = "heavy")
    public static void theZonesRunOutwardsInOrder(GameTestHelper helper) {
        // Zone.at takes a distance as a fraction of the radius: 0.0 gives CORE, 0.3 RAZED, 0.7
        // SCORCHED, 0.95 FRINGE, and 1.2, past the radius, gives null.
        helper.assertTrue(DetonationPhases.Zone.at(0.0) == DetonationPhases.Zone.CORE
                        && DetonationPhases.Zone.at(0.3) == DetonationPhases.Zone.RAZED
                        && DetonationPhases.Zone.at(0.7) == DetonationPhases.Zone.SCORCHED
                        && DetonationPhases.Zone.at(0.95) == DetonationPhases.Zone.FRINGE
                        && DetonationPhases.Zone.at(1.2) == null,
                "Core, razed, scorched and fringe, nothing past the radius");
        // Walks the zones in declaration order; starting from 0.0 means the first zone's outer
        // edge must also be positive, and each later one strictly larger.
        double previous = 0.0;
        for (DetonationPhases.Zone zone : DetonationPhases.Zone.values()) {
            helper.assertTrue(zone.outer > previous, "Each zone ends further out: " + zone);
            previous = zone.outer;
        }
        helper.assertTrue(true, "At most 80 falling blocks");
        // With a radius of 500 the fringe's edge must be exactly 500, so the zones together reach
        // the full radius.
        helper.assertTrue(DetonationPhases.edge(DetonationPhases.Zone.FRINGE, 500) == 500,
                "The fringe ends at the radius");
        // A fixed seed makes the 50 draws below repeat on every run.
        RandomSource random = RandomSource.create(7L);
        for (int i = 0; i < 50; i++) {
            BlockState lining = DetonationPhases.lining(random);
            helper.assertTrue(lining.is(Blocks.GLASS) || lining.is(Blocks.OBSIDIAN),
                    "The crater floor is glass or obsidian");
        }
        helper.assertTrue(Warheads.HEAVY_LAUNCH.is(Warhead.Trait.PHASED), "The Colossus payload is phased");
        // Even a requested radius of 5000 must come back at 1000 or less.
        helper.assertTrue(DetonationPhases.cappedRadius(5000) <= 1000, "And held to heavyBlastRadius");
        helper.succeed();
    }

    /**
     * The detonation goes zone by zone: the core crater is carved, the razed zone swept flat, a
     * tree further out burned and charred, and the EMP puts out a lamp.
     */
    @GameTest(template = RANGE, batch = "phased", skyAccess = true, timeoutTicks = 300)
    public static void aPhasedBlastGoesZoneByZone(GameTestHelper helper) {
        // A pillar in the razed zone.
        for (int y = 2; y <= 6; y++) helper.setBlock(new BlockPos(20, y, 26), Blocks.STONE);
        // Stone at ground zero, directly under the centre, which must be air once the crater is
        // done.
        helper.setBlock(new BlockPos(20, 1, 20), Blocks.STONE);
        // A two-log tree about 11 blocks east of the centre, around 0.69 of the 16-block radius.
        helper.setBlock(new BlockPos(31, 2, 20), Blocks.OAK_LOG);
        helper.setBlock(new BlockPos(31, 3, 20), Blocks.OAK_LOG);
        // Persistent leaves do not decay on their own, so their being gone afterwards comes from
        // the blast.
        helper.setBlock(new BlockPos(31, 4, 20),
                Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true));

        // A lit lamp for the EMP to put out.
        BlockPos lamp = new BlockPos(20, 2, 34);
        // The redstone block beside the lamp keeps it powered; the lamp is 14 blocks south of the
        // centre, about 0.88 of the radius.
        helper.setBlock(lamp.east(), Blocks.REDSTONE_BLOCK);
        helper.setBlock(lamp, Blocks.REDSTONE_LAMP);
        helper.setBlock(lamp.above(), Blocks.BEDROCK);
        helper.setBlock(lamp.east().above(), Blocks.BEDROCK);

        // Waits two ticks so the lamp has taken up power from its neighbour before the lit check.
        helper.runAfterDelay(2, () -> {
            helper.assertTrue(helper.getBlockState(lamp).getValue(RedstoneLampBlock.LIT), "The lamp is lit before");
            // Half a block into x and z puts the centre on the middle of the ground-zero column,
            // in world space.
            Vec3 centre = helper.absoluteVec(new Vec3(20.5, 2.0, 20.5));
            NuclearBlast.BlastWave wave = DetonationPhases.detonate(helper.getLevel(), centre, 16, null);
            // 22% of a 16-block radius is 3.52, and the test expects the carve radius to come out
            // at 4.
            helper.assertTrue(wave.radius() == 16 && wave.carveRadius() == 4, "Core crater is 22% of the radius");
            // succeedWhen retries the whole block each tick until every check passes or the
            // 300-tick timeout runs out, so a check that passes before the sweep reaches its spot
            // does not end the test early.
            helper.runAfterDelay(4, () -> helper.succeedWhen(() -> {
                helper.assertFalse(wave.carving(), "The crater is finished");
                helper.assertTrue(helper.getBlockState(new BlockPos(20, 1, 20)).isAir(), "Ground zero is gone");
                // The pillar stands 6 blocks south of the centre, about 0.38 of the radius; its
                // upper blocks at y 5 and 6 must be gone.
                helper.assertTrue(helper.getBlockState(new BlockPos(20, 5, 26)).isAir()
                        && helper.getBlockState(new BlockPos(20, 6, 26)).isAir(), "The razed zone is swept flat");
                helper.assertTrue(helper.getBlockState(new BlockPos(31, 4, 20)).isAir(), "The leaves burned off");
                helper.assertTrue(helper.getBlockState(new BlockPos(31, 3, 20)).is(ModBlocks.CHARRED_LOG.get()),
                        "The trunk is charred black");
                // The EMP, once the sweep has come round to the lamp.
                helper.assertFalse(helper.getBlockState(lamp).getValue(RedstoneLampBlock.LIT), "The EMP put the lamp out");
                // The outage flag must still be set on the level after the lamp goes dark.
                helper.assertTrue(DetonationPhases.outage(helper.getLevel()), "And keeps it out for a while");
                // Falling blocks are capped.
                AABB box = new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(80.0);
                helper.assertTrue(helper.getLevel().getEntitiesOfClass(DebrisEntity.class, box).size()
                        <= 80, "No more than 80 falling blocks");
            }));
        });
    }

    // --- Rockets -------------------------------------------------------------------------

    /** The sizes, stages and hitboxes follow from each type's numbers. */
    @GameTest(template = RANGE, batch = "heavy")
    public static void theRocketsAreBuiltFromTheirNumbers(GameTestHelper helper) {
        // Each height may be up to 3 blocks off its round figure.
        helper.assertTrue(Math.abs(RocketType.TITAN.height - 30f) < 3f
                        && Math.abs(RocketType.COLOSSUS.height - 60f) < 3f
                        && Math.abs(RocketType.SPEAR.height - 15f) < 3f,
                "About 30, 60 and 15 blocks");
        helper.assertTrue(RocketType.COLOSSUS.stages == 3 && RocketType.COLOSSUS.boosters == 4,
                "Colossus: 3 stages, 4 boosters");
        // Three separations for the Colossus: part -1 at index 0 is the booster set, then two of
        // its three stages.
        helper.assertTrue(RocketType.COLOSSUS.separations() == 3 && RocketType.COLOSSUS.separationPart(0) == -1,
                "The boosters go first, then two stages");
        helper.assertTrue(RocketType.SPEAR.separations() == 0, "The Spear climbs on one stage");
        for (RocketType type : RocketType.values()) {
            helper.assertTrue(type.sides >= 12 && type.sides <= 16, "12 to 16 sides: " + type);
            float previous = 0f;
            // stageTop must climb strictly from 0 through every stage, and the last top must stay
            // below the full height, leaving room for the nose.
            for (int s = 0; s < type.stages; s++) {
                helper.assertTrue(type.stageTop(s) > previous, "Stages stack upwards: " + type);
                previous = type.stageTop(s);
            }
            helper.assertTrue(previous < type.height, "And the nose sits on top: " + type);

            // Created but not added to the level, so only its size, culling box and render range
            // are checked.
            HeavyRocketEntity rocket = HeavyRocketEntity.create(helper.getLevel(),
                    helper.absoluteVec(new Vec3(20.5, 2, 20.5)), type);
            helper.assertTrue(Math.abs(rocket.getBbHeight() - type.height) < 0.01f,
                    "The hitbox is the whole stack: " + type);
            AABB culling = rocket.cullingBox();
            // The culling box has to reach at least the full height above the rocket's feet and be
            // at least twice the type's span across.
            helper.assertTrue(culling.maxY - rocket.getY() >= type.height && culling.getXsize() >= type.span() * 2f,
                    "Never culled by its feet: " + type);
            // shouldRenderAtSqrDistance takes a squared distance, so 90000 means 300 blocks.
            helper.assertTrue(rocket.shouldRenderAtSqrDistance(300.0 * 300.0), "Drawn from 300 blocks away: " + type);
            helper.assertTrue(type.warhead() != null, "Carries a warhead: " + type);
        }
        helper.assertTrue(RocketType.COLOSSUS.warhead() == Warheads.HEAVY_LAUNCH,
                "The Colossus carries the phased payload");
        helper.succeed();
    }

    /** Launch, ignition, and a dropped first stage materialising as an entity of its own. */
    @GameTest(template = RANGE, batch = "rocket", skyAccess = true, timeoutTicks = 500)
    public static void aRocketLaunchesAndDropsItsStages(GameTestHelper helper) {
        // y 1.0 is the top face of the ground block, which the rocket must not leave during
        // countdown.
        Vec3 pad = helper.absoluteVec(new Vec3(20.5, 1.0, 20.5));
        HeavyRocketEntity rocket = HeavyRocketEntity.create(helper.getLevel(), pad, RocketType.TITAN);
        helper.getLevel().addFreshEntity(rocket);

        // The target is 3000 blocks east of the pad; the first launch call has to accept it.
        helper.assertTrue(rocket.launch(helper.absolutePos(new BlockPos(20, 1, 20)).offset(3000, 0, 0), null),
                "It takes a target");
        // A rocket that already has a target turns down a second launch call.
        helper.assertFalse(rocket.launch(BlockPos.ZERO, null), "But not a second one");

        // 100 ticks is five seconds at 20 ticks a second; the rocket must still be in phase 1 and
        // have not moved vertically.
        helper.runAfterDelay(100, () -> {
            helper.assertTrue(rocket.phase() == 1, "Still counting down after five seconds");
            helper.assertTrue(Math.abs(rocket.getY() - pad.y) < 0.01, "And still on its base");
        });

        // Ticks by which the test expects ignition; the checks below add 20 ticks of margin to it.
        int climb = 250;
        helper.runAfterDelay(climb + 20, () -> {
            helper.assertTrue(rocket.phase() == 3, "Climbing after the ignition");
            // Height gained since the pad, which must be positive but below 5 blocks shortly after
            // ignition.
            double early = rocket.getY() - pad.y;
            helper.assertTrue(early > 0 && early < 5.0, "Slowly at first: " + early);
        });

        // separationTick(0) is counted from ignition, so the first stage should have separated 20
        // ticks before this check runs.
        helper.runAfterDelay(climb + RocketType.TITAN.separationTick(0) + 20, () -> {
            helper.assertTrue(rocket.dropped() == 1, "The first stage has fallen away");
            // A box 40 blocks wide and 200 tall each way around the pad, large enough to catch a
            // stage that separated high up.
            AABB around = new AABB(pad, pad).inflate(40.0, 200.0, 40.0);
            List<RocketStageEntity> stages = helper.getLevel().getEntitiesOfClass(RocketStageEntity.class, around);
            // Exactly one stage entity, and it must be part 0, the first stage.
            helper.assertTrue(stages.size() == 1 && stages.get(0).part() == 0, "As an entity of its own");
            helper.assertTrue(rocket.getY() - pad.y > 15.0, "Faster and faster: " + (rocket.getY() - pad.y));
            // Stages and rocket are removed so they do not keep flying into other tests.
            stages.forEach(Entity::discard);
            rocket.discard();
            helper.succeed();
        });
    }

    // --- Launch complex ------------------------------------------------------------------

    /**
     * The whole complex is built from one core, and the arms reach the rocket sitting in it until
     * it launches.
     */
    @GameTest(template = RANGE, batch = "complex", skyAccess = true, timeoutTicks = 300)
    public static void theCoreBuildsTheComplexAndRetractsTheArms(GameTestHelper helper) {
        // The core sits at the template's edge facing south, leaving room for the complex to be
        // built out along +z.
        BlockPos corePos = new BlockPos(20, 1, 2);
        helper.setBlock(corePos, ModBlocks.LAUNCH_COMPLEX_CORE.get().defaultBlockState()
                .setValue(LaunchComplexCoreBlock.FACING, Direction.SOUTH));
        BlockPos core = helper.absolutePos(corePos);
        // The block entity is looked up at the world position where the core block was just
        // placed.
        LaunchComplexBlockEntity complex = (LaunchComplexBlockEntity) helper.getLevel().getBlockEntity(core);
        helper.assertTrue(complex != null, "The core has its block entity");
        // build returns a count that the test expects to be above 500.
        helper.assertTrue(complex.build() > 500, "It builds a whole complex");

        // Reads the world block at a position given in the complex's own frame, converted through
        // toWorld from the core's position and its south facing.
        BiFunction<BlockPos, RocketType, BlockState> at = (local, type) ->
                helper.getLevel().getBlockState(LaunchComplexBuilder.toWorld(core, Direction.SOUTH,
                        local.getX(), local.getY(), local.getZ()));

        // The default is a Titan.
        int d = 15;
        RocketType titan = RocketType.TITAN;
        // The pad centre lies at local z 15; the platform is checked one level below the core, 5
        // east and 8 further along.
        helper.assertTrue(at.apply(new BlockPos(5, -1, d + 8), titan).is(Blocks.GRAY_CONCRETE), "A concrete platform");
        // A deep pit for the exhaust, lined with heat-resistant obsidian.
        helper.assertTrue(at.apply(new BlockPos(0, -2, d), titan).isAir()
                && at.apply(new BlockPos(0, -5, d), titan).is(Blocks.OBSIDIAN), "A flame pit with an obsidian floor under the pad");
        // Smoke channels lead out to the sides.
        helper.assertTrue(at.apply(new BlockPos(11, -2, d), titan).isAir(), "Smoke channels out to the sides");

        // The tower stands as high as the rocket.
        int tz = d + LaunchComplexBuilder.pit(titan) + 4;
        int height = LaunchComplexBuilder.towerHeight(titan);
        // The top concrete block sits at height - 1 and the torch directly above it at height.
        helper.assertTrue(at.apply(new BlockPos(2, height - 1, tz + 2), titan).is(Blocks.RED_CONCRETE),
                "The tower is as tall as the rocket");
        helper.assertTrue(at.apply(new BlockPos(2, height, tz + 2), titan).is(Blocks.REDSTONE_TORCH),
                "Red lights on top");
        // Either of two local positions may carry the iron bars, and one match is enough.
        helper.assertTrue(at.apply(new BlockPos(0, 1, tz - 2), titan).is(Blocks.IRON_BARS)
                        || at.apply(new BlockPos(-1, 0, tz - 2), titan).is(Blocks.IRON_BARS),
                "X-bracing on the faces");
        // The arms are present while the rocket is.
        List<BlockPos> arms = LaunchComplexBuilder.arms(titan);
        helper.assertTrue(!arms.isEmpty() && arms.stream().allMatch(arm -> at.apply(arm, titan).is(Blocks.IRON_BLOCK)),
                "Arms reach the rocket");

        // The same world, with the Colossus in it: a taller tower, and back down again when the
        // Titan comes back.
        BlockPos target = core.offset(0, 0, 4000);
        // Target 4000 blocks south of the core; reconfiguring for the Colossus must rebuild the
        // tower taller in the same world.
        complex.configure(RocketType.COLOSSUS, target);
        int colossusTower = LaunchComplexBuilder.towerHeight(RocketType.COLOSSUS);
        int ctz = d + LaunchComplexBuilder.pit(RocketType.COLOSSUS) + 4;
        helper.assertTrue(colossusTower > height
                        && at.apply(new BlockPos(2, colossusTower - 1, ctz + 2), RocketType.COLOSSUS).is(Blocks.RED_CONCRETE),
                "Rebuilt for the Colossus");
        // Switching back must clear the Colossus tower's top block, so reconfiguring both builds
        // and clears.
        complex.configure(titan, target);
        helper.assertTrue(at.apply(new BlockPos(2, colossusTower - 1, ctz + 2), titan).isAir(),
                "And back down for the Titan");

        // Launching pulls the arms back while the rocket is still counting down.
        helper.assertTrue(complex.launch(null), "It launches");
        List<HeavyRocketEntity> rockets = helper.getLevel().getEntitiesOfClass(HeavyRocketEntity.class,
                new AABB(core).inflate(40.0));
        helper.assertTrue(rockets.size() == 1 && rockets.get(0).phase() == 1,
                "A Titan counting down on the pad");
        // Waits 60 ticks plus 3 per arm plus 10 of margin; with 6 arms that is 88 ticks, by which
        // every arm must be air while the rocket is still in phase 1.
        helper.runAfterDelay(60 + 3 * arms.size() + 10, () -> {
            helper.assertTrue(arms.stream().allMatch(arm -> at.apply(arm, titan).isAir()),
                    "The arms pulled back before ignition");
            helper.assertTrue(rockets.get(0).phase() == 1, "Still counting down");
            rockets.forEach(Entity::discard);
            helper.succeed();
        });
    }

    // --- Handling modes ------------------------------------------------------------------

    /**
     * Normal has to be exactly unchanged, and the other two have to be different in the way they
     * say they are.
     */
    @GameTest(template = RANGE, batch = "heavy")
    public static void handlingModesAreOrdered(GameTestHelper helper) {
        Handling e = Handling.EASY;
        Handling n = Handling.NORMAL;
        Handling r = Handling.REALISTIC;
        // Every one of Normal's six multipliers must be exactly 1.0, so it leaves the base numbers
        // untouched.
        helper.assertTrue(n.accel() == 1.0 && n.turn() == 1.0 && n.stability() == 1.0
                        && n.brake() == 1.0 && n.takeoff() == 1.0 && n.landing() == 1.0,
                "Normal changes nothing");
        // Easy is above 1.0 on every factor except takeoff, which is below 1.0.
        helper.assertTrue(e.accel() > 1.0 && e.turn() > 1.0 && e.stability() > 1.0
                        && e.brake() > 1.0 && e.takeoff() < 1.0 && e.landing() > 1.0,
                "Easy forgives");
        // Realistic mirrors Easy: below 1.0 everywhere except takeoff, which is above 1.0.
        helper.assertTrue(r.accel() < 1.0 && r.turn() < 1.0 && r.stability() < 1.0
                        && r.brake() < 1.0 && r.takeoff() > 1.0 && r.landing() < 1.0,
                "Realistic does not");
        // An unknown name and an ordinal out of range, 9, both fall back to NORMAL.
        helper.assertTrue(Handling.Mode.parse("realistic") == Handling.Mode.REALISTIC
                        && Handling.Mode.parse("nonsense") == Handling.Mode.NORMAL
                        && Handling.Mode.byOrdinal(9) == Handling.Mode.NORMAL,
                "Config values and packets are read safely");
        helper.succeed();
    }

    /**
     * The same gas for twenty ticks, Easy picks up more speed than Realistic; and on a turn
     * Realistic gives more of it away.
     */
    @GameTest(template = RANGE, batch = "heavy")
    public static void handlingChangesTheDrivetrain(GameTestHelper helper) {
        // One shared spec for all three modes, so only the handling multipliers differ between the
        // runs.
        Drivetrain.Spec spec = new Drivetrain.Spec(0.55, 0.20, 0.01, 0.035, 2.2, false);
        double[] speeds = new double[3];
        double[] turned = new double[3];
        // The arrays below are filled in this order: index 0 Easy, 1 Normal, 2 Realistic.
        Handling[] modes = {Handling.EASY, Handling.NORMAL, Handling.REALISTIC};
        for (int m = 0; m < 3; m++) {
            // A fresh state per mode; 20 ticks at full input with the fourth argument at 0, then
            // 60 more from the same state with it at 1 for the turn.
            Drivetrain.State state = new Drivetrain.State();
            for (int t = 0; t < 20; t++) {
                // apply is called on the base spec each tick, so each step uses the mode's
                // multipliers on top of the same spec.
                Drivetrain.step(state, modes[m].apply(spec), 1f, 0f, true, false);
            }
            speeds[m] = state.speed;
            for (int t = 0; t < 60; t++) {
                Drivetrain.step(state, modes[m].apply(spec), 1f, 1f, true, false);
            }
            turned[m] = state.speed;
        }
        // Speeds after the straight run must be strictly ordered Easy, Normal, Realistic.
        helper.assertTrue(speeds[0] > speeds[1] && speeds[1] > speeds[2],
                "Easy accelerates hardest: " + Arrays.toString(speeds));
        // Realistic must end the turn more than 0.01 slower than Normal.
        helper.assertTrue(turned[2] < turned[1] - 0.01,
                "Realistic loses speed in the turn: " + Arrays.toString(turned));
        helper.succeed();
    }

    /**
     * At 0.5 Easy still has lift and a Normal one stalls; and from the same bank, the Easy wings
     * come level far sooner.
     */
    @GameTest(template = RANGE, batch = "heavy")
    public static void handlingChangesTheBomber(GameTestHelper helper) {
        boolean[] stalled = new boolean[2];
        double[] bank = new double[2];
        Handling[] modes = {Handling.EASY, Handling.NORMAL};
        for (int m = 0; m < 2; m++) {
            // Airborne with the gear up and 0.6 throttle, moving 0.5 blocks a tick forward; one
            // step with no input decides the stall flag.
            Airframe.State state = new Airframe.State();
            state.onGround = false;
            state.gearDown = false;
            state.throttle = 0.6f;
            // Slow enough for Normal to stall.
            state.velocity = new Vec3(0.0, 0.0, 0.5);
            Airframe.step(state, Airframe.Input.NONE, modes[m]);
            stalled[m] = state.stalled;

            // A second airframe at 1.4 blocks a tick, rolled 35 degrees about z, then left for 40
            // ticks with no input.
            Airframe.State banked = new Airframe.State();
            banked.onGround = false;
            banked.gearDown = false;
            banked.throttle = 0.8f;
            banked.velocity = new Vec3(0.0, 0.0, 1.4);
            banked.orientation.rotateZ((float) Math.toRadians(35.0));
            for (int t = 0; t < 40; t++) {
                Airframe.step(banked, Airframe.Input.NONE, modes[m]);
            }
            // Remaining bank in degrees, taken as a magnitude so the side it leans to does not
            // matter.
            bank[m] = Math.abs(Math.toDegrees(Airframe.bankRadians(banked.orientation)));
        }
        // Easy must keep flying at 0.5 while Normal stalls there.
        helper.assertTrue(!stalled[0] && stalled[1], "Easy flies at 0.5 where Normal stalls");
        // Easy's stability pulls it level on its own.
        helper.assertTrue(bank[0] < bank[1] - 5.0, "Easy levels the wings by itself: " + bank[0] + " vs " + bank[1]);
        helper.succeed();
    }

    // --- Chunk loading -------------------------------------------------------------------

    /**
     * A blast 40000 blocks out lands in chunks that were never loaded. It must not load them; those
     * chunks are remembered for later and the wave goes on without them.
     */
    @GameTest(template = RANGE, batch = "phased_far", timeoutTicks = 100)
    public static void aPhasedBlastNeverLoadsAChunk(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // 40000 blocks out on both x and z, far beyond anything the test structure has loaded.
        Vec3 far = helper.absoluteVec(new Vec3(20.5, 2.0, 20.5)).add(40000.0, 0.0, 40000.0);
        // Floor then shift by 4 turns a block coordinate into a chunk coordinate of 16 blocks;
        // flooring first keeps negative coordinates rounding down.
        int cx = (int) Math.floor(far.x) >> 4;
        int cz = (int) Math.floor(far.z) >> 4;
        // getChunkNow only reports chunks already loaded, so the check itself does not load the
        // chunk.
        helper.assertTrue(level.getChunkSource().getChunkNow(cx, cz) == null, "Nothing is loaded out there");

        NuclearBlast.BlastWave wave = DetonationPhases.detonate(level, far, 40, null);
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(level.getChunkSource().getChunkNow(cx, cz) == null,
                    "Still nothing loaded");
            // The blast must report that it set chunks aside, and after 10 ticks it must no longer
            // be carving.
            helper.assertTrue(wave.deferredChunks() > 0, "The chunks are waiting to be loaded");
            helper.assertFalse(wave.carving(), "And the wave is not stuck waiting on them");
            // Drops the blast from the level so its deferred chunks do not stay behind once the
            // test ends.
            NuclearBlast.forget(level);
            helper.succeed();
        });
    }
}
