package com.alletia.gametest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jetbrains.annotations.Nullable;

/**
 * Version-specific helpers for the game tests, kept in one place so the tests
 * themselves only talk about behaviour.
 */
final class GameTestCompat {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private GameTestCompat() {
    }

    /** A mock server player placed in the test level. */
    static ServerPlayer mockServerPlayer(GameTestHelper helper) {
        return helper.makeMockServerPlayerInLevel();
    }

    /** The block entity at a position, cast to the caller's type. */
    @SuppressWarnings("unchecked")
    static <T extends BlockEntity> T blockEntity(GameTestHelper helper, BlockPos pos) {
        // The cast is unchecked because of erasure, so a wrong type fails with a
        // ClassCastException at the caller's assignment, not here.
        return (T) helper.getBlockEntity(pos);
    }

    /** A mock player in survival mode. */
    static Player survivalPlayer(GameTestHelper helper) {
        return helper.makeMockPlayer(GameType.SURVIVAL);
    }

    /** The block entity's NBT, saved without metadata. */
    static CompoundTag save(BlockEntity entity, ServerLevel level) {
        // The saved tag leaves out the id and position metadata. Registry access is needed to
        // write component data.
        return entity.saveWithoutMetadata(level.registryAccess());
    }

    /**
     * Reads back a tag written by save, using the same registry access.
     */
    static void load(BlockEntity entity, CompoundTag tag, ServerLevel level) {
        entity.loadWithComponents(tag, level.registryAccess());
    }

    /** The reloadable loot table a block drops. */
    static LootTable lootTable(ServerLevel level, Block block) {
        // A block with no loot table throws here instead of returning null.
        var key = block.getLootTable().orElseThrow();
        // The lookup goes through the server's reloadable registries, so it sees the loot tables
        // currently loaded.
        return level.getServer().reloadableRegistries().getLootTable(key);
    }

    /** Enchants the tool with Silk Touch I, looked up in the level's enchantment registry. */
    static ItemStack silkTouch(ServerLevel level, ItemStack tool) {
        // Both lookups throw if the registry or the enchantment is absent.
        Holder<Enchantment> silkTouch = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SILK_TOUCH);
        // This changes the stack that was passed in, and the same stack is returned.
        tool.enchant(silkTouch, 1);
        return tool;
    }

    /**
     * The result of the recipe's first display, resolved against the level, or
     * {@code null} if the id is not in the manager. A recipe with no displays
     * gives an empty stack.
     */
    @Nullable
    static ItemStack recipeResult(ServerLevel level, ResourceLocation id) {
        ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, id);
        RecipeHolder<?> holder = level.getServer().getRecipeManager().byKey(key).orElse(null);
        if (holder == null) {
            return null;
        }
        List<RecipeDisplay> displays = holder.value().display();
        // An empty stack here is kept apart from null, which means the id is unknown.
        if (displays.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Only the first display is used; any others are ignored.
        return displays.get(0).result().resolveForFirstStack(SlotDisplayContext.fromLevel(level));
    }
}
