// Stand-in of Minecraft: the overridable behaviour of a block and its properties builder.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
    }

    public Properties properties() {
        return properties;
    }

    protected abstract MapCodec<? extends Block> codec();

    protected abstract Block asBlock();

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour,
            @Nullable Orientation orientation, boolean movedByPiston) {
    }

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
        return state;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * The block's loot: its loot table (data/NS/loot_table/blocks/PATH.json on the class path, plain item entries
     * only) when there is one, else one of its own item.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (properties.noLootTable || state.isAir()) {
            return Collections.emptyList();
        }
        List<Identifier> table = lootTable();
        if (table != null) {
            List<ItemStack> drops = new java.util.ArrayList<>();
            for (Identifier id : table) {
                if (BuiltInRegistries.ITEM.containsKey(id)) {
                    drops.add(new ItemStack(BuiltInRegistries.ITEM.getValue(id)));
                }
            }
            return drops;
        }
        ItemStack stack = new ItemStack(asBlock());
        return stack.isEmpty() ? Collections.emptyList() : List.of(stack);
    }

    @Nullable
    private List<Identifier> lootTable;
    private boolean lootTableRead;

    /** The item ids of the loot table's plain item entries (first entry of each pool), or null without a table. */
    @Nullable
    private List<Identifier> lootTable() {
        if (lootTableRead) {
            return lootTable;
        }
        lootTableRead = true;
        ResourceKey<Block> id = properties.id();
        if (id == null) {
            return null;
        }
        String path = "data/" + id.identifier().getNamespace() + "/loot_table/blocks/" + id.identifier().getPath() + ".json";
        try (java.io.InputStream in = BlockBehaviour.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            List<Identifier> items = new java.util.ArrayList<>();
            if (root.has("pools")) {
                for (com.google.gson.JsonElement pool : root.getAsJsonArray("pools")) {
                    Identifier item = firstItem(pool.getAsJsonObject().getAsJsonArray("entries"));
                    if (item != null) {
                        items.add(item);
                    }
                }
            }
            lootTable = items;
        } catch (java.io.IOException | RuntimeException e) {
            lootTable = null;
        }
        return lootTable;
    }

    @Nullable
    private static Identifier firstItem(@Nullable com.google.gson.JsonArray entries) {
        if (entries == null) {
            return null;
        }
        for (com.google.gson.JsonElement element : entries) {
            com.google.gson.JsonObject entry = element.getAsJsonObject();
            String type = entry.has("type") ? entry.get("type").getAsString() : "";
            if (type.endsWith("item") && entry.has("name")) {
                return Identifier.parse(entry.get("name").getAsString());
            }
            if (entry.has("children")) {
                // alternatives: the last child is the one without a condition (e.g. not silk touch)
                com.google.gson.JsonArray children = entry.getAsJsonArray("children");
                for (int i = children.size() - 1; i >= 0; i--) {
                    com.google.gson.JsonArray one = new com.google.gson.JsonArray();
                    one.add(children.get(i));
                    Identifier item = firstItem(one);
                    if (item != null) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(asBlock());
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canBeReplaced(BlockState state) {
        return properties.replaceable;
    }

    /** A predicate over a state at a position. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** A predicate over a state at a position and one more argument. */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    public static class Properties {
        @Nullable ResourceKey<Block> id;
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        float explosionResistance;
        float destroyTime;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean noLootTable;
        boolean forceSolid;
        StatePredicate isRedstoneConductor = (state, level, pos) -> state.isCollisionShapeFullBlock(level, pos);

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        @Nullable
        public ResourceKey<Block> id() {
            return id;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            return this;
        }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) {
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        public Properties isSuffocating(StatePredicate predicate) {
            return this;
        }

        public Properties isViewBlocking(StateArgumentPredicate<Direction> predicate) {
            return this;
        }

        public Properties emissiveRendering(Predicate<BlockState> predicate) {
            return this;
        }

        public Properties ignitedByLava() {
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }
    }
}
