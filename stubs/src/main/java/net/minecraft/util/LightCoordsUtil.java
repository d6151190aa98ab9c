// Stand-in of Minecraft: packed block/sky light coordinates for drawing (light is plain here: full bright).
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    /** The stand-in has no light engine: every position reads as fully lit. */
    public static int getLightCoords(BlockGetter level, BlockPos pos) {
        return pack(15, 15);
    }
}
