package com.alletia.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Ground burnt black by a blast. The blasts lay it; it behaves as plain ground. */
public class ScorchedEarthBlock extends Block {

    public ScorchedEarthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
