package com.alletia;

import com.mojang.serialization.MapCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Tag helpers in the style of the old getters: a missing key gives 0, false, "" or an empty
 * tag, never an exception. Block entities and entities keep their fields in one
 * {@link CompoundTag} and pass it through {@link #write}/{@link #read}.
 */
public final class Nbt {

    /** A compound stored as entries of the surrounding map, not under a key of its own. */
    private static final MapCodec<CompoundTag> ENTRIES = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    private Nbt() {}

    /** Every key stored at this level, including those an update tag put there. Never null. */
    public static CompoundTag read(ValueInput input) {
        return input.read(ENTRIES).orElseGet(CompoundTag::new);
    }

    /** Stores every entry of the tag at the output's own level, where {@link #read} finds it. */
    public static void write(ValueOutput output, CompoundTag tag) {
        output.store(ENTRIES, tag);
    }

    public static int getInt(CompoundTag tag, String key) {
        return tag.getIntOr(key, 0);
    }

    public static long getLong(CompoundTag tag, String key) {
        return tag.getLongOr(key, 0L);
    }

    public static float getFloat(CompoundTag tag, String key) {
        return tag.getFloatOr(key, 0F);
    }

    public static double getDouble(CompoundTag tag, String key) {
        return tag.getDoubleOr(key, 0.0);
    }

    public static boolean getBoolean(CompoundTag tag, String key) {
        return tag.getBooleanOr(key, false);
    }

    public static String getString(CompoundTag tag, String key) {
        return tag.getStringOr(key, "");
    }

    /** Element {@code index} as a string, "" if it is not one. */
    public static String getString(ListTag list, int index) {
        return list.getStringOr(index, "");
    }

    public static long[] getLongArray(CompoundTag tag, String key) {
        return tag.getLongArray(key).orElseGet(() -> new long[0]);
    }

    public static CompoundTag getCompound(CompoundTag tag, String key) {
        return tag.getCompoundOrEmpty(key);
    }

    /** Element {@code index} as a compound, empty if it is not one. */
    public static CompoundTag getCompound(ListTag list, int index) {
        return list.getCompoundOrEmpty(index);
    }

    /** The list under {@code key} if its elements have tag type {@code type} (8 string, 10 compound), else empty. */
    public static ListTag getList(CompoundTag tag, String key, int type) {
        ListTag list = tag.getListOrEmpty(key);
        return list.isEmpty() || list.get(0).getId() == type ? list : new ListTag();
    }

    /** Null when the key is missing. */
    @Nullable
    public static UUID getUUID(CompoundTag tag, String key) {
        return tag.read(key, UUIDUtil.CODEC).orElse(null);
    }

    public static void putUUID(CompoundTag tag, String key, UUID uuid) {
        tag.store(key, UUIDUtil.CODEC, uuid);
    }

    /** Null when the key is missing. */
    @Nullable
    public static BlockPos getBlockPos(CompoundTag tag, String key) {
        return tag.read(key, BlockPos.CODEC).orElse(null);
    }

    public static void putBlockPos(CompoundTag tag, String key, BlockPos pos) {
        tag.store(key, BlockPos.CODEC, pos);
    }
}
