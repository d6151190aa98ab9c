// Stand-in of Minecraft: redstone dust; its POWER is its signal (no propagation is simulated).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;

public class RedStoneWireBlock extends SignalSourceBlock {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    public RedStoneWireBlock(BlockBehaviour.Properties properties) {
        super(properties.noCollision(), Shapes.box(0.0, 0.0, 0.0, 1.0, 0.0625, 1.0));
        registerDefaultState(defaultBlockState().setValue(POWER, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWER);
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Every side but the bottom gets POWER here, whereas Minecraft gives a horizontal side
        // power only where the dust is connected.
        return direction == Direction.DOWN ? 0 : state.getValue(POWER);
    }
}
