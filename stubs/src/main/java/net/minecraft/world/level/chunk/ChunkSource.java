// Stand-in of Minecraft: a level's source of chunks (existing chunks; the level generates missing ones).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

public class ChunkSource {
    protected final Level level;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** The chunk if it is loaded, else null; never loads. */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getLoadedChunk(chunkX, chunkZ);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
