package com.alletia.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Ground and growths a corrupted field leaves behind. The corrupted systems lay them and spread
 * them; the blocks themselves behave as plain blocks.
 */
public class CorruptedBlock extends Block {

    /** How strongly this kind is corrupted, as ModBlocks ranks them: crystal 2, matter 1, ash and obelisk 0. */
    private final int strength;

    public CorruptedBlock(BlockBehaviour.Properties properties, int strength) {
        super(properties);
        this.strength = strength;
    }
}
