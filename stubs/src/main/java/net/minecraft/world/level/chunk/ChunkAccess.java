// Stand-in of Minecraft: a chunk column (sections of blocks, heightmaps, block entities).
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final ChunkSkyLightSources skyLightSources = new ChunkSkyLightSources();

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heightAccessor, @Nullable LevelChunkSection[] sections) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < this.sections.length; i++) {
            this.sections[i] = sections != null && i < sections.length && sections[i] != null
                    ? sections[i] : new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    /** The block at local x/z and world y (air outside the sections). */
    public BlockState getBlockState(int x, int y, int z) {
        int index = getSectionIndex(y);
        if (index < 0 || index >= sections.length) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(x & 15, y & 15, z & 15);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        return heightmaps.containsKey(type);
    }

    /** The y of the highest block matching the heightmap's rule (minY - 1 for an empty column). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap heightmap = heightmaps.get(type);
        if (heightmap == null) {
            heightmap = getOrCreateHeightmapUnprimed(type);
            heightmap.prime();
        }
        return heightmap.getFirstAvailable(x & 15, z & 15) - 1;
    }

    public ChunkSkyLightSources getSkyLightSources() {
        return skyLightSources;
    }

    /**
     * Empty body in this stub, unlike Minecraft, which flags the chunk as needing to be saved.
     */
    public void markUnsaved() {
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
