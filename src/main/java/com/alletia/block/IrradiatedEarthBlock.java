package com.alletia.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Ground a blast has left behind: trinitite glass, or glowing fallout-contaminated earth. */
public class IrradiatedEarthBlock extends Block {

    /** True for the glowing irradiated earth, false for trinitite. */
    private final boolean glowing;

    public IrradiatedEarthBlock(BlockBehaviour.Properties properties, boolean glowing) {
        super(properties);
        this.glowing = glowing;
    }
}
