// Stand-in of Minecraft: a chunk that belongs to a level (block writes, block entities, heightmaps).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, null);
    }

    public LevelChunk(Level level, ChunkPos pos, @Nullable LevelChunkSection[] sections) {
        super(pos, level, sections);
        this.level = level;
    }

    /** Stand-in helper: called by the level once the chunk is stored (primes missing heightmaps). */
    public void afterGenerated() {
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (!hasPrimedHeightmap(type)) {
                getOrCreateHeightmapUnprimed(type).prime();
            }
        }
    }

    /**
     * Writes a state: the section first, then heightmaps, then (server) the old block entity's side effects and
     * removal, the old block's neighbour effects (with UPDATE_NEIGHBORS), the new block's onPlace, and the new
     * block entity. Returns the old state, or null if nothing changed.
     */
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY();
        int index = getSectionIndex(y);
        if (index < 0 || index >= sections.length) {
            return null;
        }
        LevelChunkSection section = sections[index];
        if (section.hasOnlyAir() && state.isAir()) {
            return null;
        }
        int x = pos.getX() & 15;
        int ly = y & 15;
        int z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, ly, z, state);
        if (old == state) {
            return null;
        }
        // Unlike Minecraft, no section-emptiness, sky-light-source or light-engine updates follow
        // the write here.
        Block block = state.getBlock();
        for (Heightmap heightmap : heightmaps.values()) {
            heightmap.update(x, y, z, state);
        }
        boolean blockChanged = !old.is(block);
        boolean movedByPiston = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (blockChanged && old.hasBlockEntity()) {
            BlockEntity be = getBlockEntity(pos);
            if (be != null && !level.isClientSide() && (flags & Block.UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS) == 0) {
                be.preRemoveSideEffects(pos, old);
            }
            removeBlockEntity(pos);
        }
        if (blockChanged && (flags & Block.UPDATE_NEIGHBORS) != 0 && level instanceof ServerLevel server) {
            old.affectNeighborsAfterRemoval(server, pos, movedByPiston);
        }
        if (section.getBlockState(x, ly, z) != state) {
            return null;
        }
        if (!level.isClientSide() && (flags & Block.UPDATE_SKIP_ON_PLACE) == 0) {
            state.onPlace(level, pos, old, movedByPiston);
        }
        if (state.hasBlockEntity()) {
            BlockEntity be = getBlockEntity(pos);
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) {
                be = ((EntityBlock) block).newBlockEntity(pos.immutable(), state);
                if (be != null) {
                    addAndRegisterBlockEntity(be);
                }
            } else {
                be.setBlockState(state);
                level.updateBlockEntityTicker(be);
            }
        }
        markUnsaved();
        return old;
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
        level.updateBlockEntityTicker(blockEntity);
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) {
            return;
        }
        // Unlike Minecraft, the entity's type is not checked against the block's state here, and
        // its stored state is not replaced with the block's.
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos.immutable(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
            level.removeBlockEntityTicker(pos, old);
        }
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
            level.removeBlockEntityTicker(pos, removed);
        }
    }
}
