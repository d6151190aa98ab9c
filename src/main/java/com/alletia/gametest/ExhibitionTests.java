package com.alletia.gametest;

import com.alletia.block.BombBlock;
import com.alletia.block.entity.BombBlockEntity;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlocks;
import com.alletia.system.Exhibition;
import com.alletia.vehicle.AbstractVehicle;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tests for the museum: the plan's arithmetic, the rules of a single exhibit,
 * and the hall actually built in the world and read back.
 */
public class ExhibitionTests {

    private static final String RANGE = "range";

    /** One of every warhead, one of every vehicle, and the World Breaker on top. */
    @GameTest(template = RANGE, batch = "showcase")
    public static void thePlanShowsTheWholeArsenalOnce(GameTestHelper helper) {
        // Each call builds the plan afresh, so this test reads the same arithmetic the built hall
        // uses without placing anything.
        Exhibition.Plan plan = Exhibition.plan();
        Set<String> ids = new HashSet<>();
        for (Exhibition.Exhibit exhibit : plan.exhibits()) {
            // Set.add returns false when the id is already there, so a second exhibit with the
            // same id fails here.
            helper.assertTrue(ids.add(exhibit.id()), "Shown twice: " + exhibit.id());
        }
        for (Warhead warhead : Warheads.all()) {
            helper.assertTrue(ids.contains(warhead.id()), "Missing from the museum: " + warhead.id());
        }
        // The count check below expects exactly one bomb or missile beyond Warheads.all(), and
        // this is that one.
        helper.assertTrue(ids.contains(Warheads.WORLD_BREAKER.id()), "The World Breaker has a pad too");

        helper.assertTrue(plan.count(Exhibition.Kind.VEHICLE) == 4,
                "Four vehicles in the hangar, found " + plan.count(Exhibition.Kind.VEHICLE));
        // Vehicles are left out of this sum. With unique ids and every warhead present, only one
        // extra piece fits the sum.
        helper.assertTrue(plan.count(Exhibition.Kind.BOMB) + plan.count(Exhibition.Kind.MISSILE)
                == Warheads.all().size() + 1, "Every warhead plus the World Breaker");
        helper.succeed();
    }

    /**
     * The arithmetic, line by line: no two pieces share a spot, no piece runs
     * into the next aisle, and the whole thing stays inside the shell. All in
     * the plan's own units.
     */
    @GameTest(template = RANGE, batch = "showcase")
    public static void noTwoExhibitsShareASlotAndAllFitInside(GameTestHelper helper) {
        Exhibition.Plan plan = Exhibition.plan();
        List<Exhibition.Exhibit> exhibits = plan.exhibits();

        for (int i = 0; i < exhibits.size(); i++) {
            Exhibition.Exhibit a = exhibits.get(i);
            // At least five blocks of clearance from each side wall.
            helper.assertTrue(a.x() >= 5 && a.x() + a.width() <= plan.width() - 5,
                    a.id() + " sits against the wall");
            for (int j = i + 1; j < exhibits.size(); j++) {
                Exhibition.Exhibit b = exhibits.get(j);
                // Only pieces on the same z line are compared for overlap. Separation between rows
                // is left to the aisle check below.
                if (a.z() != b.z()) {
                    continue;
                }
                // Spans are half-open, so a piece ending at 12 and one starting at 12 touch
                // without overlapping.
                helper.assertTrue(a.x() + a.width() <= b.x() || b.x() + b.width() <= a.x(),
                        a.id() + " and " + b.id() + " overlap");
            }
        }

        List<Exhibition.Row> rows = plan.rows();
        // The bound stops one short so that i + 1 is always a valid index.
        for (int i = 0; i + 1 < rows.size(); i++) {
            helper.assertTrue(rows.get(i).standZ() + rows.get(i).standDepth() <= rows.get(i + 1).aisleZ(),
                    "Row " + i + " runs into the next aisle");
        }
        // This assumes the plan has at least one row; an empty list would throw here.
        Exhibition.Row last = rows.get(rows.size() - 1);
        // Strictly below depth - 1: with depth 100 the last stand must end by 98.
        helper.assertTrue(last.standZ() + last.standDepth() < plan.depth() - 1,
                "The hangar fits inside the back wall");
        // Upper bound on the size of the whole hall.
        helper.assertTrue(plan.width() <= 128 && plan.depth() <= 160,
                "A museum, not a county: " + plan.width() + "x" + plan.depth());
        helper.succeed();
    }

    /** An exhibit bomb cannot be armed by a click or by redstone, and breaking it drops nothing. */
    @GameTest(template = RANGE, batch = "showcase")
    public static void aMuseumBombCannotBeArmedOrTakenAway(GameTestHelper helper) {
        BlockPos pos = new BlockPos(24, 1, 24);
        helper.setBlock(pos, ModArsenal.BOMB_BLOCKS.get(Warhead.Form.GRAVITY).get().defaultBlockState());
        BombBlockEntity bomb = GameTestCompat.blockEntity(helper, pos);
        bomb.setExhibit(true);
        bomb.setWarhead(Warheads.byId("tsar_bomba"));

        ServerPlayer player = GameTestCompat.mockServerPlayer(helper);
        helper.useBlock(pos, player);
        helper.assertFalse(helper.getBlockState(pos).getValue(BombBlock.ARMED), "A click reads the placard instead");

        // Powered now: a redstone block next to it must do nothing either.
        helper.setBlock(pos.east(), Blocks.REDSTONE_BLOCK);
        helper.assertFalse(helper.getBlockState(pos).getValue(BombBlock.ARMED), "Redstone does nothing to it");

        // Breaking it drops nothing.
        helper.getLevel().destroyBlock(helper.absolutePos(pos), true);
        AABB around = new AABB(helper.absolutePos(pos)).inflate(2);
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class, around).isEmpty(),
                "Breaking it does not hand out a Tsar Bomba");
        // Discard the mock player so it does not stay in the level after the test.
        player.discard();
        helper.succeed();
    }

    /** The pad refuses the countdown, and breaking it drops nothing. */
    @GameTest(template = RANGE, batch = "showcase")
    public static void aMuseumPadRefusesToFireAndKeepsItsMissile(GameTestHelper helper) {
        BlockPos pos = new BlockPos(24, 1, 24);
        helper.setBlock(pos, ModBlocks.LAUNCH_PAD.get().defaultBlockState());
        LaunchPadBlockEntity pad = GameTestCompat.blockEntity(helper, pos);
        pad.setExhibit(true);
        pad.loadMissile(null, Warheads.byId("minuteman_iii"));
        // The pad is loaded and given a target 200 blocks east, so the refusal is tested on a pad
        // that has a missile and a target.
        pad.setTarget(helper.absolutePos(pos).offset(200, 0, 0));

        helper.assertTrue(pad.beginLaunch() == LaunchPadBlockEntity.Result.EXHIBIT, "It will not start a sequence");
        helper.assertFalse(pad.launch(), "Nor fire straight away");

        helper.getLevel().destroyBlock(helper.absolutePos(pos), true);
        AABB around = new AABB(helper.absolutePos(pos)).inflate(2);
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class, around).isEmpty(),
                "Breaking the pad does not drop the missile");
        helper.succeed();
    }

    /**
     * Planning is arithmetic; this raises the hall and reads it back from the
     * world. Every bomb and loaded pad is where the plan said and not armed,
     * four vehicles are parked, there is one placard per piece plus the
     * headers, and the door is open. Building it twice does not double the
     * tagged entities.
     */
    @GameTest(template = RANGE, batch = "showcase_build", timeoutTicks = 200)
    public static void theBuiltHallHoldsEveryPieceWhereThePlanPutIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // An absolute position with room for the whole hall.
        BlockPos entrance = new BlockPos(6008, 90, 6008);
        Direction forward = Direction.EAST;

        Exhibition.Built built = Exhibition.build(level, entrance, forward);
        Exhibition.Plan plan = built.plan();

        // Each bomb and missile pad sits where the plan put it, on its stand.
        for (Exhibition.Exhibit exhibit : plan.exhibits()) {
            // locate turns plan coordinates into world positions for this entrance and facing.
            // Height 2 is the level of the pieces on their stands.
            BlockPos pos = Exhibition.locate(plan, entrance, forward,
                    exhibit.centreX(), 2, exhibit.z());
            switch (exhibit.kind()) {
                case BOMB -> {
                    helper.assertTrue(level.getBlockEntity(pos) instanceof BombBlockEntity bomb
                            && bomb.exhibit() && bomb.warhead() == exhibit.warhead(),
                            "No " + exhibit.id() + " at " + pos);
                    helper.assertFalse(level.getBlockState(pos).getValue(BombBlock.ARMED),
                            exhibit.id() + " is armed");
                }
                case MISSILE -> helper.assertTrue(level.getBlockEntity(pos) instanceof LaunchPadBlockEntity pad
                        && pad.exhibit() && pad.loaded() && pad.warhead() == exhibit.warhead(),
                        "No pad holding " + exhibit.id() + " at " + pos);
                // Vehicles have no block to check; they are counted as entities below.
                default -> {
                }
            }
        }

        // Vehicles and placards in the hall carry the exhibit tag.
        AABB hall = new AABB(Vec3.atLowerCornerOf(built.corner()), Vec3.atLowerCornerOf(built.farCorner())).inflate(2);
        int vehicles = level.getEntitiesOfClass(AbstractVehicle.class, hall,
                e -> e.getTags().contains("alletia_exhibit")).size();
        helper.assertTrue(vehicles == 4, "Four vehicles parked, found " + vehicles);
        int labels = level.getEntitiesOfClass(Display.TextDisplay.class, hall, e -> e.getTags().contains("alletia_exhibit")).size();
        // Example: 30 exhibits and 4 rows marked first give 30 + 4 + 3 = 37 placards.
        int expectedLabels = plan.exhibits().size() + (int) plan.rows().stream().filter(Exhibition.Row::first).count() + 3;
        helper.assertTrue(labels == expectedLabels,
                "One placard per piece plus the headers, expected " + expectedLabels + ", found " + labels);

        // The door in the middle of the front wall is open.
        BlockPos door = Exhibition.locate(plan, entrance, forward, plan.width() / 2, 1, 0);
        helper.assertTrue(level.getBlockState(door).isAir(), "The door is open");

        // And building it twice finds what it built the first time.
        Exhibition.build(level, entrance, forward);
        // Tagged entities of any type are counted here, so the total must be exactly the vehicles
        // plus the placards.
        List<Entity> again = level.getEntities((Entity) null, hall, e -> e.getTags().contains("alletia_exhibit"));
        helper.assertTrue(again.size() == 4 + expectedLabels,
                "Building it twice does not double the exhibits, found " + again.size());

        // Only the tagged entities are removed here; the hall's blocks stay in the level.
        again.forEach(Entity::discard);
        helper.succeed();
    }
}
