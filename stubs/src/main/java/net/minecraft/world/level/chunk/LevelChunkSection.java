// Stand-in of Minecraft: one 16-block-tall section of a chunk's blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states) {
        this.states = states;
        recalcBlockCounts();
    }

    public LevelChunkSection() {
        this(new PalettedContainer<>(Blocks.AIR.defaultBlockState()));
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        // The useLocks flag is ignored here; Minecraft takes the container's lock when it is true.
        BlockState old = states.getAndSetUnchecked(x, y, z, state);
        if (!old.isAir()) {
            nonEmptyBlockCount--;
        }
        if (!state.isAir()) {
            nonEmptyBlockCount++;
        }
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    /** Whether some block in the section may match (false means none does). */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        return states.maybeHas(predicate);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public void recalcBlockCounts() {
        int[] count = new int[1];
        states.count((state, n) -> {
            if (!state.isAir()) {
                count[0] += n;
            }
        });
        nonEmptyBlockCount = count[0];
    }
}
