// Stand-in of Minecraft: a family of blocks, one per dye colour (Blocks.CONCRETE, Blocks.WOOL, ...).
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.item.DyeColor;

public final class ColorSet {
    private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

    ColorSet(Function<DyeColor, Block> factory) {
        for (DyeColor color : DyeColor.values()) {
            blocks.put(color, factory.apply(color));
        }
    }

    public Block pick(DyeColor color) {
        return blocks.get(color);
    }
}
