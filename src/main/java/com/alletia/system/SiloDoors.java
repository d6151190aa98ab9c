package com.alletia.system;

import com.alletia.block.SiloHatchBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds and drives silo doors. A silo door is any {@link SiloHatchBlock} within
 * {@link #REACH} blocks horizontally of the launch pad and up to {@link #HEIGHT} blocks above it.
 */
public final class SiloDoors {
    private SiloDoors() {
    }

    private static final int REACH = 3;
    private static final int HEIGHT = 6;

    /** Every silo door that serves this launch pad. */
    public static List<BlockPos> hatches(Level level, BlockPos pad) {
        // This scans a 7 x 7 x 7 box, 343 positions per call, starting at the pad's own layer.
        List<BlockPos> found = new ArrayList<>();
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                for (int dy = 0; dy <= HEIGHT; dy++) {
                    BlockPos at = pad.offset(dx, dy, dz);
                    if (level.getBlockState(at).getBlock() instanceof SiloHatchBlock) {
                        found.add(at);
                    }
                }
            }
        }
        return found;
    }

    /** True when at least one silo door serves this pad. */
    public static boolean hasSilo(Level level, BlockPos pad) {
        // This runs a full scan just to test for a door.
        return !hatches(level, pad).isEmpty();
    }

    /** Drive every door to the requested state. Returns how many actually moved. */
    public static int drive(Level level, BlockPos pad, boolean open) {
        int moved = 0;
        for (BlockPos door : hatches(level, pad)) {
            BlockState state = level.getBlockState(door);
            // Doors already in the requested state are skipped and not counted, so a repeated call
            // returns 0.
            if (state.getValue(SiloHatchBlock.OPEN) != open) {
                SiloHatchBlock.setOpen(level, door, state, open);
                moved++;
            }
        }
        return moved;
    }

    /** True when no door of this silo is closed. */
    public static boolean allOpen(Level level, BlockPos pad) {
        for (BlockPos door : hatches(level, pad)) {
            if (!level.getBlockState(door).getValue(SiloHatchBlock.OPEN)) {
                return false;
            }
        }
        // A pad with no doors also counts as all open.
        return true;
    }
}
