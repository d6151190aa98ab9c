// Stand-in of Minecraft: an entity's synched values, defined through a Builder in the entity constructor.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final Object owner;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Object owner, DataItem<?>[] items) {
        this.owner = owner;
        this.items = items;
    }

    /**
     * A new accessor for the class: ids count on from those its superclasses defined, so every
     * accessor of an entity class and its parents has its own id.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ID_COUNTS) {
            int id = 0;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                Integer count = ID_COUNTS.get(c);
                if (count != null) {
                    id = count;
                    break;
                }
            }
            Integer own = ID_COUNTS.get(clazz);
            if (own != null) {
                id = own;
            }
            if (id > 254) {
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            }
            ID_COUNTS.put(clazz, id + 1);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        @SuppressWarnings("unchecked")
        DataItem<T> item = id >= 0 && id < items.length ? (DataItem<T>) items[id] : null;
        if (item == null || item.accessor.serializer() != accessor.serializer()) {
            throw new IllegalArgumentException("Unknown synched data " + id + " for " + owner.getClass().getName()
                    + " (not defined in defineSynchedData)");
        }
        return item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    /** Stores the value; a changed (or forced) value is marked dirty for sending. */
    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
        }
    }

    /** The values changed since the last call (clearing their dirty marks), or null if none. */
    public List<DataValue<?>> packDirty() {
        if (!dirty) {
            return null;
        }
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) {
            if (item != null && item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        dirty = false;
        return out;
    }

    /** The values that differ from their defaults (what a client that starts tracking the entity needs), or null. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : items) {
            if (item != null && !Objects.equals(item.value, item.initial)) {
                if (out == null) {
                    out = new ArrayList<>();
                }
                out.add(item.value());
            }
        }
        return out;
    }

    /** Applies values received from the other side. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            assign(v);
        }
    }

    private <T> void assign(DataValue<T> v) {
        if (v.id() < 0 || v.id() >= items.length || items[v.id()] == null) {
            throw new IllegalStateException("Invalid entity data item id " + v.id() + " for " + owner.getClass().getName());
        }
        @SuppressWarnings("unchecked")
        DataItem<T> item = (DataItem<T>) items[v.id()];
        if (item.accessor.serializer() != v.serializer()) {
            throw new IllegalStateException("Invalid entity data item type for field " + v.id() + " on entity " + owner);
        }
        item.value = v.value();
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    /** One value as sent: id, serializer and value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    /** Collects the definitions of an entity's values (in defineSynchedData), then builds the data. */
    public static class Builder {
        private final Object owner;
        private final DataItem<?>[] items = new DataItem<?>[255];

        public Builder(Object owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (items[id] != null) {
                throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            }
            items[id] = new DataItem<>(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            int n = 0;
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    n = i + 1;
                }
            }
            DataItem<?>[] copy = new DataItem<?>[n];
            System.arraycopy(items, 0, copy, 0, n);
            return new SynchedEntityData(owner, copy);
        }
    }
}
