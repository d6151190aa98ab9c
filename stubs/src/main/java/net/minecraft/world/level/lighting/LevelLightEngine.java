// Stand-in of Minecraft: the light engine (light is not computed here; calls are accepted and ignored).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {
    }

    public void updateSectionStatus(BlockPos pos, boolean onlyAir) {
    }
}
