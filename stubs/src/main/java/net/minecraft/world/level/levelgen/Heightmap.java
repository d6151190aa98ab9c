// Stand-in of Minecraft: per-column height of the highest block matching a rule, kept by each chunk.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                && !state.is(BlockTags.LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }
    }

    private final ChunkAccess chunk;
    private final Types type;
    /** The first free y above the highest matching block, per column (index z * 16 + x). */
    private final int[] data = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(data, chunk.getMinY());
    }

    /** Stand-in helper: sets every column to the same first free y (flat generation). */
    public void fill(int firstAvailable) {
        Arrays.fill(data, firstAvailable);
    }

    /** Takes a block change at local x/z and world y into account; true if the height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) {
            return false;
        }
        if (type.isOpaque.test(state)) {
            if (y >= first) {
                set(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            int min = chunk.getMinY();
            for (int yy = y - 1; yy >= min; yy--) {
                if (type.isOpaque.test(chunk.getBlockState(x, yy, z))) {
                    set(x, z, yy + 1);
                    return true;
                }
            }
            set(x, z, min);
            return true;
        }
        return false;
    }

    /** Recomputes every column from the chunk's blocks. */
    public void prime() {
        int top = chunk.getMaxY();
        int min = chunk.getMinY();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int h = min;
                for (int y = top; y >= min; y--) {
                    if (type.isOpaque.test(chunk.getBlockState(x, y, z))) {
                        h = y + 1;
                        break;
                    }
                }
                set(x, z, h);
            }
        }
    }

    public int getFirstAvailable(int x, int z) {
        return data[(z & 15) * 16 + (x & 15)];
    }

    private void set(int x, int z, int height) {
        data[(z & 15) * 16 + (x & 15)] = height;
    }
}
