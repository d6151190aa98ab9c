// Stand-in of Minecraft: a block type, with its state definition, default state and update flags.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_SKIP_BLOCK_ENTITY_SIDEEFFECTS = 256;
    public static final int UPDATE_SKIP_ON_PLACE = 512;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    /** Every state of every block, by id. */
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final java.util.IdentityHashMap<BlockState, Integer> IDS = new java.util.IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    @Nullable
    private Holder<Block> holder;
    @Nullable
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultBlockState = stateDefinition.any();
        synchronized (STATES_BY_ID) {
            for (BlockState state : stateDefinition.getPossibleStates()) {
                IDS.put(state, STATES_BY_ID.size());
                STATES_BY_ID.add(state);
            }
        }
    }

    /**
     * An unknown state gives -1 here, while vanilla returns 0 for a state its id registry lacks,
     * just as it does for null.
     */
    public static int getId(@Nullable BlockState state) {
        if (state == null) {
            return 0;
        }
        Integer id = IDS.get(state);
        return id == null ? -1 : id;
    }

    public static BlockState stateById(int id) {
        if (id < 0 || id >= STATES_BY_ID.size()) {
            return Blocks.AIR.defaultBlockState();
        }
        return STATES_BY_ID.get(id);
    }

    /**
     * Vanilla Block's codec decodes properties and builds a new block, while this unit codec
     * always yields this same instance.
     */
    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(() -> this);
    }

    @Override
    protected Block asBlock() {
        return this;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /**
     * This stub only returns the state, while vanilla also spawns break particles, angers piglins
     * near guarded blocks and emits a block-destroy game event.
     */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    public float getExplosionResistance() {
        return explosionResistance;
    }

    public SoundType getSoundType(BlockState state) {
        return soundType;
    }

    /**
     * Vanilla returns the intrusive holder created in the constructor, while this stub wraps
     * lazily and caches the result only when it is a Holder.Reference.
     */
    public Holder<Block> builtInRegistryHolder() {
        Holder<Block> h = holder;
        if (h == null) {
            h = BuiltInRegistries.BLOCK.wrapAsHolder(this);
            if (h instanceof Holder.Reference) {
                holder = h;
            }
        }
        return h;
    }

    void addTag(TagKey<Block> tag) {
        BuiltInRegistries.BLOCK.bindTag(tag, this);
    }

    @Override
    public Item asItem() {
        if (item == null) {
            for (Item candidate : BuiltInRegistries.ITEM) {
                if (candidate instanceof BlockItem blockItem && blockItem.getBlock() == this) {
                    item = candidate;
                    break;
                }
            }
            if (item == null) {
                return Items.AIR;
            }
        }
        return item;
    }

    @Override
    public String toString() {
        return "Block{" + (properties.id() == null ? "?" : properties.id().identifier()) + "}";
    }
}
