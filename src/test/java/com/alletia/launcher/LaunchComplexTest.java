/*
 * Places a launch complex core facing west and drives its block entity to check that configure
 * builds the tower for the chosen rocket type, replacing an older one, and that launch refuses
 * when there is no target or the target is beyond range. Tower cells are found through
 * LaunchComplexBuilder's own layout numbers, so they follow the builder when its sizes change.
 */
package com.alletia.launcher;

import com.alletia.TestGame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.block.LaunchComplexCoreBlock;
import com.alletia.block.entity.LaunchComplexBlockEntity;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.registry.ModBlocks;
import com.alletia.rocket.RocketType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The launch complex's rules: the tower follows the rocket type, and a launch needs a target in range. */
@ExtendWith(TestGame.SurvivalPlayer.class)
class LaunchComplexTest {

    /**
     * True when the cell at height y, two across and two past the tower's base row, is red
     * concrete; the row is the pad distance plus the type's pit plus 4, measured in the builder's
     * frame for a west-facing core.
     */
    private static boolean post(ServerLevel level, BlockPos core, RocketType type, int y) {
        int towerZ = LaunchComplexBuilder.PAD_DISTANCE + LaunchComplexBuilder.pit(type) + 4;
        return level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.WEST, 2, y, towerZ + 2))
                .is(Blocks.CONCRETE.pick(DyeColor.RED));
    }

    @Test
    void theTowerFollowsTheRocketAndALaunchWantsATargetInRange() {
        ServerLevel level = TestGame.level();
        BlockPos core = TestGame.groundAt(5480, 400).above();
        level.setBlockAndUpdate(core, ModBlocks.LAUNCH_COMPLEX_CORE.get().defaultBlockState()
                .setValue(LaunchComplexCoreBlock.FACING, Direction.WEST));
        LaunchComplexBlockEntity complex = (LaunchComplexBlockEntity) level.getBlockEntity(core);
        // A core that has not been configured has no target, so launch refuses.
        assertFalse(complex.launch(TestGame.player()), "no target, no launch");

        BlockPos near = new BlockPos(5000, 64, 900);
        complex.configure(RocketType.COLOSSUS, near);
        int colossus = LaunchComplexBuilder.towerHeight(RocketType.COLOSSUS);
        // Height towerHeight - 1 is the top layer, so this shows the full Colossus tower was
        // built.
        assertTrue(post(level, core, RocketType.COLOSSUS, colossus - 1), "a Colossus tower");
        assertTrue(level.getBlockState(LaunchComplexBuilder.toWorld(core, Direction.WEST, 0, 0,
                LaunchComplexBuilder.PAD_DISTANCE)).isAir(), "the pad is ahead, to the west");

        complex.configure(RocketType.TITAN, near);
        int titan = LaunchComplexBuilder.towerHeight(RocketType.TITAN);
        assertTrue(post(level, core, RocketType.TITAN, titan - 1), "a Titan tower");
        // After switching to Titan, the Colossus top cell is no longer red concrete, so
        // reconfiguring removes the taller tower instead of leaving it standing.
        assertFalse(post(level, core, RocketType.COLOSSUS, colossus - 1), "the taller tower is gone");
        // The builder returns the number of blocks it changed; a second build of an existing Titan
        // pad returns 0.
        assertEquals(0, LaunchComplexBuilder.build(level, core, Direction.WEST, RocketType.TITAN),
                "building the same pad again changes nothing");

        // A target 10,020 blocks west is past the 10,000-block limit.
        complex.configure(RocketType.TITAN, new BlockPos(core.getX() - 10_020, 64, core.getZ()));
        assertFalse(complex.launch(TestGame.player()));
        assertEquals("Target out of range (max 10000 blocks).", TestGame.lastMessage());
        // No rocket may have spawned near the rocket base after the refused launch.
        AABB pad = new AABB(complex.rocketBase(), complex.rocketBase()).inflate(2, 3, 2);
        assertTrue(level.getEntitiesOfClass(HeavyRocketEntity.class, pad).isEmpty());
    }
}
