package com.alletia.system;

import com.alletia.Compat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Writes block states straight into chunk sections, without the neighbour updates that
 * {@link ServerLevel#setBlockAndUpdate} sends.
 *
 * What is still kept up to date:
 *
 * <ul>
 *   <li>the section's empty status in the light engine,</li>
 *   <li>every heightmap the world maintains,</li>
 *   <li>sky light sources and block light at the changed position,</li>
 *   <li>chunk saving, client sync and points of interest,</li>
 *   <li>the fire tick, for fire that is placed.</li>
 * </ul>
 */
public final class FastBlocks {

    private static final Heightmap.Types[] HEIGHTMAPS = {
        Heightmap.Types.MOTION_BLOCKING,
        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
        Heightmap.Types.OCEAN_FLOOR,
        Heightmap.Types.WORLD_SURFACE
    };

    private FastBlocks() {}

    /**
     * Write {@code state} at {@code pos} in a chunk the caller already has, returning what it replaced.
     * A position outside the chunk's sections is left alone and {@code state} is returned.
     */
    public static BlockState set(ServerLevel level, LevelChunk chunk, BlockPos pos, BlockState state) {
        // A height outside the chunk's sections gives an index out of range; nothing is written
        // and the new state is handed back instead of an old one.
        int sectionIndex = chunk.getSectionIndex(pos.getY());
        if (sectionIndex < 0 || sectionIndex >= chunk.getSectionsCount()) {
            return state;
        }
        LevelChunkSection section = chunk.getSection(sectionIndex);

        // Read before the write, so the light engine is told only when the section flips between
        // all air and not all air.
        boolean wasAir = section.hasOnlyAir();
        // Masking with 15 gives the position inside the 16-block section, so x = -3 becomes 13.
        int lx = pos.getX() & 15;
        int ly = pos.getY() & 15;
        int lz = pos.getZ() & 15;
        BlockState old = section.setBlockState(lx, ly, lz, state, false);
        // An identical state means nothing changed, and every update below is skipped.
        if (old == state) {
            return old;
        }

        // Heightmaps take the local x and z but the world y.
        for (Heightmap.Types type : HEIGHTMAPS) {
            chunk.getOrCreateHeightmapUnprimed(type).update(lx, pos.getY(), lz, state);
        }

        // A replaced block's block entity has to go, or it would outlive its block.
        if (old.hasBlockEntity()) {
            chunk.removeBlockEntity(pos);
        }

        LevelLightEngine light = level.getChunkSource().getLightEngine();
        // Compared after the write, against the status read before it.
        if (wasAir != section.hasOnlyAir()) {
            light.updateSectionStatus(pos, section.hasOnlyAir());
        }
        chunk.getSkyLightSources().update(chunk, lx, pos.getY(), lz);
        light.checkBlock(pos);

        Compat.markUnsaved(chunk);
        // Marks the chunk for saving and sends the change to clients.
        level.getChunkSource().blockChanged(pos);
        level.updatePOIOnBlockStateChange(pos, old, state);

        // Fire placed this way schedules its own tick, 30 to 39 ticks out, so it still burns and
        // spreads.
        if (state.is(Blocks.FIRE)) {
            level.scheduleTick(pos.immutable(), Blocks.FIRE, 30 + level.getRandom().nextInt(10));
        }
        return old;
    }

    /**
     * The chunk containing a block coordinate, or null if it is not loaded right now.
     */
    public static LevelChunk loadedChunk(ServerLevel level, int x, int z) {
        // The shift floors toward negative infinity, so x = -1 falls in chunk -1, not chunk 0.
        int cx = x >> 4;
        int cz = z >> 4;
        // getChunkNow never loads a chunk; both checks must pass for it to count as loaded.
        LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
        if (chunk == null || !level.hasChunk(cx, cz)) {
            return null;
        }
        return chunk;
    }
}
