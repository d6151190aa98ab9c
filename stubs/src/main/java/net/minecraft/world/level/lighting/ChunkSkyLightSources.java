// Stand-in of Minecraft: a chunk's sky light sources (not computed here).
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.BlockGetter;

public class ChunkSkyLightSources {
    public boolean update(BlockGetter chunk, int x, int y, int z) {
        return false;
    }
}
