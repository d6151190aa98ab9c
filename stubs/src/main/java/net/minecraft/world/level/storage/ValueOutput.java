// Stand-in of Minecraft: where a block entity or entity writes its saved values.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    /** Writes the fields of value (as the map codec encodes them) into this object. */
    <T> void store(MapCodec<T> codec, T value);

    void putFloat(String key, float value);
}
