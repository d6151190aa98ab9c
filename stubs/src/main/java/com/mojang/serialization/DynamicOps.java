// Stand-in of DataFixerUpper: how codecs build and read one data format (NbtOps: NBT tags).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A format implements: empty, createNumeric, createString, createList, createMap(Stream),
 * getNumberValue, getStringValue, getStream, getMapValues. The typed create methods go through
 * createNumeric with the number boxed as its own type (NBT keeps int, byte, ... apart).
 */
public interface DynamicOps<T> {
    /** The value meaning "nothing" (encoding starts from it). */
    T empty();

    T createNumeric(Number value);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createNumeric((byte) (value ? 1 : 0));
    }

    T createString(String value);

    /** A list of the given elements. */
    T createList(Stream<T> input);

    /** A map (keys made with createString). */
    T createMap(Stream<Pair<T, T>> map);

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    /** The elements of a list (an error when input is no list). */
    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map (an error when input is no map). */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** The map as a key lookup (an error when input is no map). */
    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<String, T> byKey = new LinkedHashMap<>();
            List<Pair<T, T>> list = entries.toList();
            for (Pair<T, T> entry : list) {
                getStringValue(entry.getFirst()).result().ifPresent(key -> byKey.put(key, entry.getSecond()));
            }
            return MapLike.of(byKey, list);
        });
    }

    /**
     * The same value in another format, by its shape: a map, a list, a string, else a number
     * (kept as the Number class it was read as).
     */
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        if (input == null || input.equals(empty())) {
            return outOps.empty();
        }
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) {
            return outOps.createMap(map.getOrThrow().map(e -> Pair.of(convertTo(outOps, e.getFirst()),
                    convertTo(outOps, e.getSecond()))).toList().stream());
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            return outOps.createList(list.getOrThrow().map(e -> convertTo(outOps, e)).toList().stream());
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) {
            return outOps.createString(string.getOrThrow());
        }
        return outOps.createNumeric(getNumberValue(input).getOrThrow());
    }
}
