// Stand-in of Minecraft: UUID helpers (a UUID saved as four ints, most significant first).
package net.minecraft.core;

import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class UUIDUtil {
    /** A UUID as an int array [msb high, msb low, lsb high, lsb low]. */
    public static final Codec<UUID> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(UUID uuid, DynamicOps<T> ops, T prefix) {
            int[] a = uuidToIntArray(uuid);
            // Builds the list with ops.createList, while Minecraft's codec writes through
            // ops.createIntList, so ops that keep int lists apart, such as NBT with its int
            // arrays, may get another form here.
            return DataResult.success(ops.createList(Stream.of(ops.createInt(a[0]), ops.createInt(a[1]),
                    ops.createInt(a[2]), ops.createInt(a[3]))));
        }

        @Override
        public <T> DataResult<Pair<UUID, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(stream -> {
                List<T> values = stream.toList();
                if (values.size() != 4) {
                    return DataResult.error(() -> "Input is not a list of 4 ints: " + input);
                }
                int[] a = new int[4];
                for (int i = 0; i < 4; i++) {
                    DataResult<Number> n = ops.getNumberValue(values.get(i));
                    if (n.isError()) {
                        return DataResult.error(() -> "Input is not a list of 4 ints: " + input);
                    }
                    a[i] = n.getOrThrow().intValue();
                }
                return DataResult.success(Pair.of(uuidFromIntArray(a), ops.empty()));
            });
        }
    };

    private UUIDUtil() {
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long m = uuid.getMostSignificantBits();
        long l = uuid.getLeastSignificantBits();
        return new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
}
