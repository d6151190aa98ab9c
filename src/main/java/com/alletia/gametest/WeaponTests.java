/*
 * Game tests that build terrain or place mobs in the shared "range" template, fire one weapon
 * system directly, and then check the world. Each test checks either at once, after a fixed delay
 * with runAfterDelay, or by polling with succeedWhen until its timeout. Before each named batch,
 * quiet tells six systems to forget what they hold for the level, so effects left by an earlier
 * batch are not what a later assertion sees. Positions are written relative to the test structure
 * and turned into world coordinates through the helper. Two private helpers fill the ground with
 * stone and count blocks of one kind in a fixed box.
 */
package com.alletia.gametest;

import com.alletia.entity.ShellEntity;
import com.alletia.registry.ModBlocks;
import com.alletia.system.BlastPlanner;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests for the weapon effects and the systems behind them.
 */
public class WeaponTests {
    /**
     * Template name used by every test in this class.
     */
    private static final String RANGE = "range";

    /**
     * The vacuum, fragments, tsunami and storm hooks only delegate to quiet, which is itself the
     * hook for the weapons batch, so every batch here starts from the same reset.
     */
    @BeforeBatch(batch = "vacuum")
    public static void quietVacuum(ServerLevel level) {
        quiet(level);
    }

    @BeforeBatch(batch = "fragments")
    public static void quietFragments(ServerLevel level) {
        quiet(level);
    }

    @BeforeBatch(batch = "tsunami")
    public static void quietSea(ServerLevel level) { quiet(level); }

    @BeforeBatch(batch = "storm")
    public static void quietStorm(ServerLevel level) { quiet(level); }

    @BeforeBatch(batch = "weapons")
    public static void quiet(ServerLevel level) {
        // Each call drops the per-level state of one system; a fireball's lights or a running
        // storm from a previous batch would otherwise still be present when the next batch begins.
        com.alletia.system.NuclearBlast.forget(level);
        com.alletia.system.IonStorm.forget(level);
        com.alletia.system.Tsunami.forget(level);
        com.alletia.system.VacuumCollapse.forget(level);
        com.alletia.system.Shrapnel.forget(level);
        com.alletia.system.FlashLights.forget(level);
    }

    @GameTest(template = RANGE, batch = "vacuum", skyAccess = true, timeoutTicks = 120)
    public static void aVacuumBombDragsEverythingBackIn(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The stand starts about twelve blocks east of ground zero, so any pull has to carry it a
        // long way inwards.
        ArmorStand zombie = helper.spawn(EntityType.ARMOR_STAND, new BlockPos(32, 1, 20));
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 1.0, 20.5));

        double before = zombie.position().distanceTo(centre);
        com.alletia.system.VacuumCollapse.start(level, centre, 12, 6, 0);

        helper.runAfterDelay(20, () -> {
            // Pulled inwards, and unable to breathe.
            Vec3 in = centre.subtract(zombie.position()).multiply(1, 0, 1).normalize();
            double pull = zombie.getDeltaMovement().dot(in);
            // Passes either on inward speed above 0.1 or on the stand being more than two blocks
            // closer, because after 20 ticks it may already have stopped against something.
            helper.assertTrue(pull > 0.1 || zombie.position().distanceTo(centre) < before - 2,
                "The inrush drags it towards ground zero, speed inwards " + pull);
            // Any drop below full air shows the collapse takes the breathable air away.
            helper.assertTrue(zombie.getAirSupply() < zombie.getMaxAirSupply(),
                "And it cannot breathe");
            helper.succeed();
        });
    }

    @GameTest(template = RANGE, batch = "fragments", timeoutTicks = 120)
    public static void fragmentsCutDownWhatStandsAround(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A ring of eight husks, five blocks out from ground zero.
        java.util.List<net.minecraft.world.entity.monster.Husk> ring = new java.util.ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // The angle steps by π/4, giving eight points 45° apart. For i = 1, cos and sin of π/4
            // times 5 are about 3.54, which rounds to 4, so that husk stands at (24, 1, 24), about
            // 5.7 blocks out rather than 5.
            double a = Math.PI * i / 4.0;
            BlockPos at = new BlockPos(
                20 + (int) Math.round(Math.cos(a) * 5),
                1,
                20 + (int) Math.round(Math.sin(a) * 5));
            // Husks without free will stay on their spot, so the hit count depends only on where
            // the fragments fly.
            ring.add(helper.spawnWithNoFreeWill(
                net.minecraft.world.entity.EntityType.HUSK, at));
        }
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 1.0, 20.5));
        com.alletia.system.Shrapnel.start(level, centre, 8, null);

        helper.runAfterDelay(20, () -> {
            // A husk counts as hit if it is dead or below full health.
            long hurt = ring.stream()
                .filter(h -> !h.isAlive() || h.getHealth() < h.getMaxHealth()).count();
            // Three of the eight is enough to pass.
            helper.assertTrue(hurt >= 3,
                "Fragments hit most of the ring, found " + hurt + " of 8");
            helper.succeed();
        });
    }

    @GameTest(template = RANGE, batch = "weapons")
    public static void aClusterWarheadScattersItsBomblets(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 1.0, 20.5));
        // scatter runs synchronously and returns how many bomblets it spawned, so the entities can
        // be searched for straight away.
        int count = com.alletia.system.ClusterBurst.scatter(level, centre, 18, null);
        // Any shell within 20 blocks of ground zero is collected; the size check below needs
        // exactly as many as scatter reported, so an extra shell in that box fails the test.
        java.util.List<ShellEntity> bomblets = level.getEntitiesOfClass(
            ShellEntity.class, new net.minecraft.world.phys.AABB(centre, centre).inflate(20));

        helper.assertTrue(count >= 8 && bomblets.size() == count,
            "A ring of bomblets, found " + bomblets.size());
        helper.assertTrue(bomblets.stream().allMatch(b -> b.kind() == 2),
            "Every one a bomblet");
        // And they fly every way, not all to the east.
        double spread = bomblets.stream().mapToDouble(
            b -> Math.atan2(b.getDeltaMovement().z, b.getDeltaMovement().x)).max().orElse(0)
            - bomblets.stream().mapToDouble(
                b -> Math.atan2(b.getDeltaMovement().z, b.getDeltaMovement().x)).min().orElse(0);
        // A spread over π means the headings cover more than half the circle.
        helper.assertTrue(spread > Math.PI, "Thrown out all the way round");
        // The bomblets are removed before the test ends so they do not outlive it.
        bomblets.forEach(net.minecraft.world.entity.Entity::discard);
        helper.succeed();
    }

    @GameTest(template = RANGE, batch = "weapons", skyAccess = true, timeoutTicks = 200)
    public static void aRadiologicalWarheadLeavesTheGroundGlowing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Stone from y 1 to 4, so the detonation point at y 5 sits just above the surface.
        solidGround(helper, 4);

        com.alletia.warhead.Warhead warhead =
            com.alletia.warhead.Warheads.byId("radiological_r2");
        // This detonate takes the warhead and no extra number, unlike the cryogenic shot below.
        com.alletia.system.NuclearBlast.detonate(
            level, helper.absoluteVec(new Vec3(20.5, 5, 20.5)), warhead, null);

        helper.runAfterDelay(80, () -> {
            // count scans the whole range box again for the message; the scorched and stone counts
            // are only there to explain a failure.
            helper.assertTrue(count(helper, ModBlocks.IRRADIATED_EARTH.get()) > 10,
                "The ground around the crater is glowing and radioactive, found "
                + count(helper, ModBlocks.IRRADIATED_EARTH.get())
                + " (scorched " + count(helper, ModBlocks.SCORCHED_EARTH.get())
                + ", stone " + count(helper, net.minecraft.world.level.block.Blocks.STONE) + ")");
            helper.succeed();
        });
    }

    @GameTest(template = RANGE, batch = "weapons", skyAccess = true, timeoutTicks = 200)
    public static void aCryogenicBombFreezesTheGroundAndTheLiving(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        solidGround(helper, 4);
        net.minecraft.world.entity.monster.Husk husk =
            helper.spawnWithNoFreeWill(net.minecraft.world.entity.EntityType.HUSK, new BlockPos(20, 5, 26));
        // chill is checked with no delay, so it must set the frozen ticks on the husk during the
        // call; the husk is six blocks south of ground zero.
        int caught = com.alletia.system.CryoFreeze.chill(
            level, helper.absoluteVec(new Vec3(20.5, 5, 20.5)), 4);
        helper.assertTrue(caught >= 1 && husk.getTicksFrozen() > husk.getTicksRequiredToFreeze(),
            "The husk is frozen solid");
        // The husk is discarded before the blast so the blast's own check only sees the ground.
        husk.discard();

        // And the shot itself: a cold weapon stops the blast dead and burns nothing.
        com.alletia.system.NuclearBlast.detonate(
            level, helper.absoluteVec(new Vec3(20.5, 5, 20.5)),
            com.alletia.warhead.Warheads.byId("cryo_cx7"), 10, null);
        helper.runAfterDelay(80, () -> {
            // Packed ice, blue ice and snow blocks all count towards the frozen ground.
            int ice = count(helper, net.minecraft.world.level.block.Blocks.PACKED_ICE)
                + count(helper, net.minecraft.world.level.block.Blocks.BLUE_ICE)
                + count(helper, net.minecraft.world.level.block.Blocks.SNOW_BLOCK);
            helper.assertTrue(ice > 10,
                "The ground is ice and packed snow, found " + ice
                + " (scorched " + count(helper, ModBlocks.SCORCHED_EARTH.get()) + ")");
            helper.assertTrue(count(helper, net.minecraft.world.level.block.Blocks.FIRE) == 0,
                "And nothing is burning");
            helper.succeed();
        });
    }

    @GameTest(template = RANGE, batch = "storm", skyAccess = true, timeoutTicks = 120)
    public static void anIonStormKeepsLightningComingDown(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 1.0, 20.5));

        // The storm is started by direct call, with nothing placed in the world beforehand.
        com.alletia.system.IonStorm.start(level, centre, 8, 0);

        // Passes once a bolt is seen near ground zero while the storm is still active.
        helper.succeedWhen(() -> {
            // succeedWhen retries this block every tick until both assertions pass in the same
            // tick, or fails at the 120-tick timeout.
            java.util.List<net.minecraft.world.entity.LightningBolt> bolts = level.getEntitiesOfClass(
                net.minecraft.world.entity.LightningBolt.class,
                new net.minecraft.world.phys.AABB(centre, centre).inflate(30));
            helper.assertTrue(!bolts.isEmpty(), "Lightning strikes around ground zero");
            helper.assertTrue(com.alletia.system.IonStorm.active(level), "And the storm is still going");
        });
    }

    @GameTest(template = RANGE, batch = "weapons", skyAccess = true, timeoutTicks = 200)
    public static void theFireballFusesTheCraterFloorIntoGlass(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The ground is eight high, so the top layer is y 8 and the blast at y 9 sits right on it.
        solidGround(helper, 8);

        // Up where the ground is, so the base of the crater is what we are looking at.
        com.alletia.system.NuclearBlast.detonate(
            level, helper.absoluteVec(new Vec3(20.5, 9, 20.5)), 8, null);

        helper.runAfterDelay(80, () -> {
            helper.assertTrue(count(helper, ModBlocks.TRINITITE.get()) > 10,
                "The crater floor is trinitite");
            helper.succeed();
        });
    }

    @GameTest(template = RANGE, batch = "weapons", skyAccess = true, timeoutTicks = 300)
    public static void theFireballLightsTheGroundThenGoesOut(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 1.0, 20.5));

        // The fireball is fired on open ground with nothing built around it.
        com.alletia.system.FlashLights.fireball(level, centre, 20, 0);
        java.util.List<BlockPos> lit = new java.util.ArrayList<>();

        helper.runAfterDelay(3, () -> {
            // The positions at tick 3 are copied into lit, so the later check looks at those same
            // blocks even after the system has forgotten them.
            lit.addAll(com.alletia.system.FlashLights.positions(level, centre));
            helper.assertTrue(lit.size() > 4, "Light sources stand round the fireball");
            // And they are real light sources in the world, not bookkeeping.
            helper.assertTrue(lit.stream().allMatch(
                p -> level.getBlockState(p).is(net.minecraft.world.level.block.Blocks.LIGHT)),
                "In the world, as real light blocks: " + lit);
        });

        // By tick 82 the fireball has cooled and the lights must be gone.
        helper.runAfterDelay(82, () -> {
            // The system's own bookkeeping and the blocks in the world are both checked, so lights
            // left behind in the world are still caught.
            helper.assertTrue(com.alletia.system.FlashLights.positions(level, centre).isEmpty(),
                "When the fireball has cooled they are gone");
            helper.assertTrue(lit.stream().noneMatch(
                p -> level.getBlockState(p).is(net.minecraft.world.level.block.Blocks.LIGHT)),
                "Every last one");
            helper.succeed();
        });
    }

    /**
     * The plan must be the same whichever thread made it.
     */
    @GameTest(template = RANGE, batch = "weapons")
    public static void theWorkerThreadPlansTheSameCraterAsTheServerThread(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        solidGround(helper, 8);

        // The chunk is the one holding structure position (20, 1, 20), and the blast point is set
        // eight blocks above it at the block centre.
        BlockPos corner = helper.absolutePos(new BlockPos(20, 1, 20));
        net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunkAt(corner);
        BlastPlanner.Params params = new BlastPlanner.Params(
            corner.getX() + 0.5, corner.getY() + 8, corner.getZ() + 0.5, 10,
            false, false, true,
            com.alletia.Compat.minY(level), com.alletia.Compat.maxBuildHeight(level),
            2400D);

        // Both snapshots come from the same chunk with the same seed, 1234, so any difference
        // comes from the thread that computes the plan, not from the input.
        BlastPlanner.Job job = BlastPlanner.snapshot(chunk, params, 1234L);
        // compute runs the job on the test's thread; submit hands an equal job to the planner's
        // worker and join blocks until its plan is ready.
        BlastPlanner.Plan inline = BlastPlanner.compute(job);
        BlastPlanner.Plan threaded = BlastPlanner.submit(
            BlastPlanner.snapshot(chunk, params, 1234L)).join();

        // Checked before comparing, so two empty plans cannot pass as equal.
        helper.assertTrue(inline.size() > 50,
            "The plan removes a good piece of this chunk, found " + inline.size());
        // The same count, then the same blocks in the same order.
        helper.assertTrue(inline.size() == threaded.size(),
            "Both threads plan the same number of blocks");
        // Entries are compared index by index, so the same blocks in a different order fail too.
        for (int i = 0, n = inline.size(); i < n; i++) {
            helper.assertTrue(
                inline.position(i) == threaded.position(i)
                    && inline.kind(i) == threaded.kind(i),
                "And the same blocks, in the same order (differs at " + i + ")");
        }
        helper.succeed();
    }

    /** The wave front must slow down where the water is shallow. */
    @GameTest(template = RANGE, batch = "tsunami", skyAccess = true, timeoutTicks = 200)
    public static void theWaveSlowsDownInShallowWater(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Water ten deep to the north; to the south one deep over a stone shelf.
        for (int x = 1; x < 39; x++) {
            for (int z = 1; z < 39; z++) {
                boolean shallow = z >= 20;
                for (int y = 1; y <= 10; y++) {
                    helper.setBlock(new BlockPos(x, y, z),
                        shallow && y < 10 ? net.minecraft.world.level.block.Blocks.STONE
                                          : net.minecraft.world.level.block.Blocks.WATER);
                }
            }
        }
        // Ground zero at the edge of the shelf, on the deep side.
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 10.5, 19.5));
        // start returns whether a wave was raised; the test fails at once if it was not.
        helper.assertTrue(com.alletia.system.Tsunami.start(level, centre, 20, 1.0),
            "A warhead in the sea raises a wave");

        helper.runAfterDelay(9, () -> {
            // frontNear gives one front distance per ray. For example, with 64 rays, index 16 is
            // south and index 48 is north.
            float[] front = com.alletia.system.Tsunami.frontNear(level, centre);
            int rays = front.length;
            // Rays out to the shallows against rays out over the deep, at 90° and 270°
            // of the circle (south and north of ground zero).
            float south = front[rays / 4];
            float north = front[rays * 3 / 4];
            // The shallow side must trail the deep side by more than half a block after 9 ticks.
            helper.assertTrue(south + 0.5f < north, "The front runs slower over the shallows: "
                + south + " (shallow) vs " + north + " (deep)");
            helper.succeed();
        });
    }

    /**
     * The wave must get inside a hut, not only flow round it, and leave its walls standing.
     */
    @GameTest(template = RANGE, batch = "tsunami", skyAccess = true, timeoutTicks = 200)
    public static void theWaveFloodsTheInsideOfAHouse(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A round pool nine blocks across from the centre, with a hut on the edge of it.
        for (int dx = -9; dx <= 9; dx++) {
            for (int dz = -9; dz <= 9; dz++) {
                // dx² + dz² ≤ 81 keeps the cells within nine blocks of the centre. For example,
                // (29, 1, 20) gives 81 and is water, but the hut loop below turns it back into
                // air.
                if (dx * dx + dz * dz <= 81) {
                    helper.setBlock(new BlockPos(20 + dx, 1, 20 + dz),
                        net.minecraft.world.level.block.Blocks.WATER);
                }
            }
        }
        // Four walls and a roof of stone bricks, hollow inside.
        for (int x = 28; x <= 32; x++) {
            for (int z = 18; z <= 22; z++) {
                for (int y = 1; y <= 3; y++) {
                    // Walls take x 28 and 32, z 18 and 22, and the roof takes y 3, which leaves a
                    // dry 3 by 3 room two blocks high. Only the west wall at x 28 stands inside
                    // the pool.
                    boolean wall = x == 28 || x == 32 || z == 18 || z == 22 || y == 3;
                    helper.setBlock(new BlockPos(x, y, z), wall
                        ? net.minecraft.world.level.block.Blocks.STONE_BRICKS
                        : net.minecraft.world.level.block.Blocks.AIR);
                }
            }
        }
        Vec3 centre = helper.absoluteVec(new Vec3(20.5, 1.5, 20.5));
        helper.assertTrue(com.alletia.system.Tsunami.start(level, centre, 6, 1.0),
            "The wave starts");

        helper.runAfterDelay(24, () -> {
            // (30, 2, 20) is the middle of the room, one block above its floor, so water there
            // must have come in past the walls.
            helper.assertTrue(helper.getBlockState(new BlockPos(30, 2, 20))
                    .getFluidState().is(net.minecraft.tags.FluidTags.WATER),
                "The water is inside the hut, not only round it");
            // And it did not knock the walls out.
            helper.assertBlockPresent(net.minecraft.world.level.block.Blocks.STONE_BRICKS,
                new BlockPos(28, 2, 20));
            helper.succeed();
        });
    }

    private static void solidGround(GameTestHelper helper, int height) {
        // Stone covers x and z from 4 to 35 and y from 1 up to height, leaving a four-block margin
        // inside the range.
        for (int x = 4; x < 36; x++)
            for (int z = 4; z < 36; z++)
                for (int y = 1; y <= height; y++)
                    helper.setBlock(new BlockPos(x, y, z), net.minecraft.world.level.block.Blocks.STONE);
    }

    /**
     * Counts matching blocks for x and z from 0 to 39 and y from 0 to 11, so nothing above
     * relative y 11 is seen.
     */
    private static int count(GameTestHelper helper, net.minecraft.world.level.block.Block block) {
        int n = 0;
        for (int x = 0; x < 40; x++)
            for (int z = 0; z < 40; z++)
                for (int y = 0; y < 12; y++)
                    if (helper.getBlockState(new BlockPos(x, y, z)).is(block)) n++;
        return n;
    }
}
