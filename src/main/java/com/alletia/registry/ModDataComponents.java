/*
 * Declares four item-stack data components through three small key classes, one per value type.
 * Each key registers its DataComponentType in its constructor, with a persistent codec for saving
 * and a network codec for sending the value to clients. Registration therefore happens as the
 * static key fields initialize. The accessors fetch the registered type through type.get() on
 * every call.
 */
package com.alletia.registry;

import com.mojang.serialization.Codec;
import com.alletia.platform.Platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's data component types, stored on item stacks and synchronized to clients.
 */
public final class ModDataComponents {

    /** Target position of a strike. */
    public static final PosKey STRIKE_TARGET = new PosKey("strike_target");

    /** Position of the linked launch pad. */
    public static final PosKey LINKED_PAD = new PosKey("linked_pad");

    /** Id of the {@link com.alletia.warhead.Warhead} design stored on a stack. */
    public static final StringKey DESIGN = new StringKey("bomb_design");

    /** Bomb stats stored as a compound tag. */
    public static final TagKey STATS = new TagKey("bomb_stats");

    /** Component that stores a {@link BlockPos}. */
    public static final class PosKey {
        private final String name;
        private final RegEntry<DataComponentType<BlockPos>> type;

        /**
         * Package-private constructor. Each construction registers a new component type under
         * name, so keys are made only once, as the static fields above.
         */
        PosKey(String name) {
            this.name = name;
            this.type = Platform.register(Registries.DATA_COMPONENT_TYPE, name, () ->
                    DataComponentType.<BlockPos>builder()
                            .persistent(BlockPos.CODEC)
                            .networkSynchronized(BlockPos.STREAM_CODEC)
                            .build());
        }

        /**
         * Returns null when the stack carries no value for this component, for example a stack
         * whose strike target was never set.
         */
        @Nullable
        public BlockPos get(ItemStack stack) {
            return stack.get(type.get());
        }

        /**
         * Overwrites any position already stored on the stack.
         */
        public void set(ItemStack stack, BlockPos pos) {
            stack.set(type.get(), pos);
        }

        /**
         * Only PosKey offers removal; the string and tag keys can be set but not cleared through
         * these classes.
         */
        public void remove(ItemStack stack) {
            stack.remove(type.get());
        }
    }

    /** Component that stores a {@link String}. */
    public static final class StringKey {
        private final String name;
        private final RegEntry<DataComponentType<String>> type;

        StringKey(String name) {
            this.name = name;
            this.type = Platform.register(Registries.DATA_COMPONENT_TYPE, name, () ->
                    DataComponentType.<String>builder()
                            .persistent(Codec.STRING)
                            .networkSynchronized(ByteBufCodecs.STRING_UTF8)
                            .build());
        }

        /**
         * Returns null when no design id has been stored on the stack.
         */
        @Nullable
        public String get(ItemStack stack) {
            return stack.get(type.get());
        }

        public void set(ItemStack stack, String value) {
            stack.set(type.get(), value);
        }
    }

    /** Component that stores a {@link CompoundTag}. */
    public static final class TagKey {
        private final String name;
        private final RegEntry<DataComponentType<CompoundTag>> type;

        TagKey(String name) {
            this.name = name;
            this.type = Platform.register(Registries.DATA_COMPONENT_TYPE, name, () ->
                    DataComponentType.<CompoundTag>builder()
                            .persistent(CompoundTag.CODEC)
                            .networkSynchronized(ByteBufCodecs.COMPOUND_TAG)
                            .build());
        }

        @Nullable
        public CompoundTag get(ItemStack stack) {
            return stack.get(type.get());
        }

        public void set(ItemStack stack, CompoundTag value) {
            stack.set(type.get(), value);
        }
    }

    /**
     * Has no body, but calling it forces class initialization. That creates the four keys and so
     * registers their component types.
     */
    public static void init() {}

    private ModDataComponents() {}
}
