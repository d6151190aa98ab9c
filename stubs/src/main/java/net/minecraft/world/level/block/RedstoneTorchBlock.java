// Stand-in of Minecraft: the (standing) redstone torch, a signal source while LIT.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Nothing here switches LIT, whereas Minecraft's torch turns off while the block it stands on is
 * powered and burns out when toggled too often.
 */
public class RedstoneTorchBlock extends SignalSourceBlock {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public RedstoneTorchBlock(BlockBehaviour.Properties properties) {
        super(properties.noCollision().lightLevel(state -> state.getValue(LIT) ? 7 : 0),
                Shapes.box(0.375, 0.0, 0.375, 0.625, 0.625, 0.625));
        registerDefaultState(defaultBlockState().setValue(LIT, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.getValue(LIT) && direction != Direction.UP ? 15 : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return direction == Direction.DOWN ? getSignal(state, level, pos, direction) : 0;
    }
}
