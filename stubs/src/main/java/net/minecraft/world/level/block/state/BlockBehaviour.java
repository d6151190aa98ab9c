// Stand-in of Minecraft: the overridable behaviour of a block and its properties builder.
package net.minecraft.world.level.block.state;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import net.minecraft.world.level.block.state.properties.Property;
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

/**
 * Holds a block's settings copied from its Properties builder and the default behaviour that block
 * subclasses override; BlockState forwards its calls here. Most hooks do nothing or return a fixed
 * default, and getDrops reads loot tables from the class path.
 */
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
     * The block's loot: one of its own item for a vanilla block; for another, what its loot table
     * (data/NS/loot_table/blocks/PATH.json on the class path) says, and nothing without one.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        if (properties.noLootTable || state.isAir()) {
            return Collections.emptyList();
        }
        ResourceKey<Block> id = properties.id();
        // A block with no id, or one in the minecraft namespace, drops one item of itself in this
        // stub, unlike Minecraft, which reads every block's drops from its loot table.
        if (id == null || id.identifier().getNamespace().equals(Identifier.DEFAULT_NAMESPACE)) {
            ItemStack stack = new ItemStack(asBlock());
            return stack.isEmpty() ? Collections.emptyList() : List.of(stack);
        }
        List<ItemStack> drops = new ArrayList<>();
        for (JsonElement pool : lootTable(id.identifier())) {
            // Rolls must be a plain integer here and only item entries count, while Minecraft also
            // accepts number providers, other entry types and item functions.
            for (int roll = 0; roll < pool.getAsJsonObject().get("rolls").getAsInt(); roll++) {
                // One entry a roll: the first whose conditions hold (item entries only).
                for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    if (holds(entry.getAsJsonObject(), state)) {
                        drops.add(new ItemStack(BuiltInRegistries.ITEM.getValue(
                                Identifier.parse(entry.getAsJsonObject().get("name").getAsString()))));
                        break;
                    }
                }
            }
        }
        return drops;
    }

    @Nullable
    private JsonArray lootTable;

    /** The pools of the block's loot table, none without a table. */
    private JsonArray lootTable(Identifier id) {
        if (lootTable == null) {
            String path = "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
            try (InputStream in = BlockBehaviour.class.getClassLoader().getResourceAsStream(path)) {
                lootTable = in == null ? new JsonArray() : JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("pools");
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("bad loot table " + path, e);
            }
        }
        return lootTable;
    }

    /** Whether an item entry's conditions (block_state_property: the state's values by property name) hold. */
    private static boolean holds(JsonObject entry, BlockState state) {
        if (!entry.get("type").getAsString().equals("minecraft:item")) {
            return false;
        }
        for (JsonElement condition : entry.has("conditions") ? entry.getAsJsonArray("conditions") : new JsonArray()) {
            // Any other condition type throws here, while Minecraft supports many.
            if (!condition.getAsJsonObject().get("condition").getAsString().equals("minecraft:block_state_property")) {
                throw new IllegalStateException("unsupported loot condition " + condition);
            }
            JsonObject wanted = condition.getAsJsonObject().getAsJsonObject("properties");
            for (Map.Entry<Property<?>, Comparable<?>> value : state.getValues().entrySet()) {
                JsonElement name = wanted.get(value.getKey().getName());
                if (name != null && !name.getAsString().equals(StateHolder.nameOf(value.getKey(), value.getValue()))) {
                    return false;
                }
            }
        }
        return true;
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

        /**
         * Ignored in this stub; in Minecraft the reaction decides how pistons move the block.
         */
        public Properties pushReaction(PushReaction reaction) {
            return this;
        }

        /**
         * Ignored here; in Minecraft such a block drops nothing unless mined with the correct
         * tool.
         */
        public Properties requiresCorrectToolForDrops() {
            return this;
        }

        /**
         * Ignored here; Minecraft keeps it for mob spawn checks.
         */
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) {
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        /**
         * Ignored here; Minecraft uses it to decide whether the block suffocates entities.
         */
        public Properties isSuffocating(StatePredicate predicate) {
            return this;
        }

        /**
         * Ignored here; Minecraft uses it to decide whether the block blocks the view.
         */
        public Properties isViewBlocking(StateArgumentPredicate<Direction> predicate) {
            return this;
        }

        /**
         * Ignored here; Minecraft uses it to render the block emissive.
         */
        public Properties emissiveRendering(Predicate<BlockState> predicate) {
            return this;
        }

        /**
         * Ignored here; in Minecraft lava can set such a block on fire.
         */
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
