package com.alletia.system;

import com.alletia.Compat;
import com.alletia.entity.DebrisEntity;
import com.alletia.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Makes the overpressure wave tear trees apart, one block column at a time.
 *
 * <p>Below a ratio of 1.35 a tree is uprooted: its logs, leaves and soft growth
 * are cleared and some of the logs are thrown as debris. At higher ratios the
 * trunk is charred in place instead. A column without logs only has its loose
 * canopy and soft growth swept.</p>
 */
public final class TreeBreaker {

    /** Cap on how many log pieces may be launched across one sweep. */
    private static final int DEBRIS_BUDGET = 120;
    private static final int MAX_TRUNK = 24;
    private static final int CANOPY = 8;

    private TreeBreaker() {
    }

    /**
     * Handle the block column over {@code (bx, bz)} and report how many tree
     * pieces it launched, so the caller can spend them from its budget.
     */
    public static int column(ServerLevel level, Vec3 ground, int bx, int bz,
            double ratio, int debrisSpent) {
        LevelChunk chunk = FastBlocks.loadedChunk(level, bx, bz);
        if (chunk == null) return 0;

        // Masking with 15 gives the chunk-local coordinate and also works for negative block
        // coordinates, e.g. -1 & 15 = 15.
        int lx = bx & 15;
        int lz = bz & 15;
        // Start two blocks above the motion-blocking height so the top of the
        // crown is included in the scan.
        int surface = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz) + 2;
        if (surface <= Compat.minY(level) + 1) return 0;
        // Clamped so every read and write stays below the build limit.
        surface = Math.min(surface, Compat.maxBuildHeight(level) - 1);

        // Walk down through the crown to find the lowest log and the first
        // solid block below it, at most 32 blocks deep.
        int lowestLog = Integer.MIN_VALUE;
        // If no solid block turns up within 32 blocks, groundY stays at surface and the sweep
        // range below is empty.
        int groundY = surface;

        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = surface; y > surface - 32; y--) {
            if (y <= Compat.minY(level)) break;
            m.set(bx, y, bz);
            BlockState st = chunk.getBlockState(m);
            if (st.is(BlockTags.LOGS)) {
                // This keeps being overwritten on the way down, so it ends as the lowest log above
                // the ground.
                lowestLog = y;
            } else if (st.isAir()
                    || st.is(BlockTags.LEAVES)
                    || soft(chunk, m, st)) {
                // an overhang, not the trunk yet
            } else {
                // Solid ground.
                groundY = y;
                break;
            }
        }

        if (lowestLog == Integer.MIN_VALUE) {
            // No trunk to pull. There may still be loose canopy or soft growth
            // above the ground; sweep it.
            strip(level, chunk, bx, bz, groundY + 1, surface, ratio);
            return 0;
        }

        if (ratio < 1.35) {
            return uproot(level, chunk, ground, bx, bz, lowestLog, surface, ratio, debrisSpent);
        }
        // At higher ratios the trunk is charred where it stands instead of thrown.
        scorchTrunk(level, chunk, bx, bz, lowestLog, surface, ratio);
        return 0;
    }

    /** Soft, non-solid growth: things like tall grass or a sapling. Treated as canopy. */
    private static boolean soft(LevelChunk chunk, BlockPos pos, BlockState st) {
        // The fluid check keeps water and other fluid-holding blocks from being treated as soft
        // growth.
        return !st.isAir()
                && st.getFluidState().isEmpty()
                && st.getCollisionShape(chunk, pos).isEmpty();
    }

    /**
     * Clear the whole tree out of the column and throw the timber.
     *
     * @return how many pieces were launched, which is the count the caller spends
     *         from its budget.
     */
    private static int uproot(ServerLevel level, LevelChunk chunk, Vec3 ground,
            int bx, int bz, int lowestLog, int surface, double ratio, int debrisSpent) {
        int thrown = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        // Clear every log, leaf and soft block from the lowest log up.
        for (int y = lowestLog; y <= surface; y++) {
            m.set(bx, y, bz);
            BlockState st = chunk.getBlockState(m);
            boolean log = st.is(BlockTags.LOGS);
            if (!(log || st.is(BlockTags.LEAVES) || soft(chunk, m, st))) continue;

            FastBlocks.set(level, chunk, m, Blocks.AIR.defaultBlockState());

            // Logs past the budget are still cleared. They are just not thrown, and the budget
            // counts pieces spent by earlier columns plus this one.
            if (!log || debrisSpent + thrown >= DEBRIS_BUDGET) continue;

            // Half of the logs are thrown away from the center with an upward kick.
            if (level.getRandom().nextFloat() < 0.5f) {
                Vec3 dir = Vec3.atCenterOf(m).subtract(ground);
                // Keeps normalize() away from a near-zero vector when the log sits on the blast
                // point.
                if (dir.lengthSqr() < 1.0E-4) dir = new Vec3(1.0, 0.0, 0.0);
                // Higher ratios throw the pieces slower.
                double throttle = 1.4 - Math.min(ratio, 1.2);
                Vec3 v = dir.normalize().scale(1.6 * throttle)
                        .add(0.0, 0.45 + level.getRandom().nextDouble() * 0.5, 0.0);
                // The mutable position keeps changing in the loop, so the entity gets its own
                // copy.
                level.addFreshEntity(DebrisEntity.launch(level, m.immutable(), st, v));
                thrown++;
            }
        }

        // Mark the dirt under the stump as scorched.
        m.set(bx, lowestLog - 1, bz);
        BlockState below = chunk.getBlockState(m);
        if (below.is(BlockTags.DIRT) || below.is(Blocks.GRASS_BLOCK)) {
            FastBlocks.set(level, chunk, m, ModBlocks.SCORCHED_EARTH.get().defaultBlockState());
        }
        return thrown;
    }

    /** The trunk burns instead of flying: no debris, just char. */
    private static void scorchTrunk(ServerLevel level, LevelChunk chunk, int bx, int bz,
            int lowestLog, int surface, double ratio) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int topLog = lowestLog;
        for (int y = lowestLog; y <= surface; y++) {
            m.set(bx, y, bz);
            BlockState st = chunk.getBlockState(m);
            if (st.is(BlockTags.LOGS)) {
                BlockState charred = ModBlocks.CHARRED_LOG.get().defaultBlockState();
                // Copying the axis keeps sideways logs lying the same way once charred.
                if (st.hasProperty(BlockStateProperties.AXIS)) {
                    charred = charred.setValue(RotatedPillarBlock.AXIS,
                            st.getValue(BlockStateProperties.AXIS));
                }
                FastBlocks.set(level, chunk, m, charred);
                topLog = y;
            } else if (st.is(BlockTags.LEAVES)) {
                // About 15% of leaves catch fire and the rest vanish.
                FastBlocks.set(level, chunk, m,
                        level.getRandom().nextFloat() < 0.15f ? Blocks.FIRE.defaultBlockState()
                                : Blocks.AIR.defaultBlockState());
            }
        }
        // Sometimes set a fire on top of the column.
        if (ratio < 1.5 && level.getRandom().nextFloat() < 0.25f
                && topLog + 1 < Compat.maxBuildHeight(level)) {
            m.set(bx, topLog + 1, bz);
            if (chunk.getBlockState(m).isAir()) {
                FastBlocks.set(level, chunk, m, Blocks.FIRE.defaultBlockState());
            }
        }
    }

    /**
     * Sweep leaves and soft growth out of the given vertical range. Nothing is
     * cleared from a ratio of 1.6, and leaves are left in place from 1.5.
     */
    private static void strip(ServerLevel level, LevelChunk chunk, int bx, int bz,
            int fromY, int toY, double ratio) {
        if (ratio >= 1.6) return;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = fromY; y <= toY; y++) {
            m.set(bx, y, bz);
            BlockState st = chunk.getBlockState(m);
            boolean leaf = st.is(BlockTags.LEAVES);
            if (!(leaf || soft(chunk, m, st))) continue;
            if (leaf && ratio >= 1.5) continue;
            FastBlocks.set(level, chunk, m, Blocks.AIR.defaultBlockState());
        }
    }

}
