// Stand-in of Minecraft: the redstone repeater (gives 15 out of its front while POWERED).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RepeaterBlock extends DiodeBlock {
    public RepeaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
