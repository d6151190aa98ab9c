// Stand-in of Minecraft: the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", false, 0);
    public static final Fluid WATER = new Fluid("water", true, 8);
    public static final Fluid FLOWING_WATER = new Fluid("flowing_water", false, 7);
    public static final Fluid LAVA = new Fluid("lava", true, 8);
    public static final Fluid FLOWING_LAVA = new Fluid("flowing_lava", false, 7);

    static {
        // Lava gets no tag here, unlike Minecraft, where it is tagged lava.
        WATER.addTag(FluidTags.WATER);
        FLOWING_WATER.addTag(FluidTags.WATER);
    }

    private Fluids() {
    }
}
