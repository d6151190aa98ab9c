// Stand-in of DataFixerUpper: collects the fields a MapCodec writes, then makes the map value.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers the fields a codec writes and builds one map that keeps the prefix entries not re-added;
 * in DataFixerUpper, RecordBuilder is an interface obtained from DynamicOps.mapBuilder(), not this
 * concrete class.
 */
public class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<String, T> fields = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public RecordBuilder<T> add(String key, T value) {
        fields.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        if (value.isSuccess()) {
            fields.put(key, value.getOrThrow());
        } else {
            errors.add(key + ": " + value.error().orElseThrow().message());
        }
        return this;
    }

    /** The fields added to those of prefix (a map, or empty), or the errors met. */
    public DataResult<T> build(T prefix) {
        if (!errors.isEmpty()) {
            String message = String.join("; ", errors);
            return DataResult.error(() -> message);
        }
        List<Pair<T, T>> entries = new ArrayList<>();
        if (prefix != null && !prefix.equals(ops.empty())) {
            DataResult<MapLike<T>> before = ops.getMap(prefix);
            if (before.isError()) {
                return DataResult.error(() -> "Not a map: " + prefix);
            }
            before.getOrThrow().entries().forEach(e -> {
                String key = ops.getStringValue(e.getFirst()).result().orElse(null);
                if (key == null || !fields.containsKey(key)) {
                    entries.add(e);
                }
            });
        }
        for (Map.Entry<String, T> field : fields.entrySet()) {
            entries.add(Pair.of(ops.createString(field.getKey()), field.getValue()));
        }
        return DataResult.success(ops.createMap(entries.stream()));
    }
}
