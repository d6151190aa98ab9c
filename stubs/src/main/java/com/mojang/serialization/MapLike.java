// Stand-in of DataFixerUpper: a map value of some format read by key (what MapCodec decodes from).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public interface MapLike<T> {
    /** The value under the key, or null. */
    T get(String key);

    Stream<Pair<T, T>> entries();

    static <T> MapLike<T> of(Map<String, T> byKey, List<Pair<T, T>> entries) {
        return new MapLike<>() {
            @Override
            public T get(String key) {
                return byKey.get(key);
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return entries.stream();
            }
        };
    }
}
