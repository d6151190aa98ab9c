// Stand-in of Fabric API: builds a block entity type from a factory and the blocks that may host it.
package net.fabricmc.fabric.api.object.builder.v1.block.entity;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class FabricBlockEntityTypeBuilder<T extends BlockEntity> {

    private final Factory<? extends T> factory;
    private final Set<Block> blocks;

    private FabricBlockEntityTypeBuilder(Factory<? extends T> factory, Set<Block> blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    /** A builder of a type whose block entities the factory makes and which only the given blocks host. */
    public static <T extends BlockEntity> FabricBlockEntityTypeBuilder<T> create(Factory<? extends T> factory, Block... blocks) {
        if (factory == null)
            throw new IllegalArgumentException("No block entity factory given");
        return new FabricBlockEntityTypeBuilder<>(factory, new LinkedHashSet<>(Arrays.asList(blocks)));
    }

    /** The block entity type (not registered: the caller registers it). */
    public BlockEntityType<T> build() {
        Factory<? extends T> f = factory;
        return new BlockEntityType<T>(f::create, Collections.unmodifiableSet(new LinkedHashSet<>(blocks)));
    }

    /** Makes the block entity of a block at a position. */
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
