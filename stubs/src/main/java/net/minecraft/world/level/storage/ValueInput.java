// Stand-in of Minecraft: where a block entity or entity reads its saved values.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    /** Reads a value from the fields of this object. */
    <T> Optional<T> read(MapCodec<T> codec);

    float getFloatOr(String key, float fallback);
}
