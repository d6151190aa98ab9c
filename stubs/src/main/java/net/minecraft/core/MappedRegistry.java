// Stand-in of Minecraft: the registry implementation (values by id in registration order, one holder each).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose lookups of missing ids give the value under defaultId (like the game's block and item registries). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (!entryKey.isFor(key)) {
            throw new IllegalStateException("Key " + entryKey + " is not for registry " + key.identifier());
        }
        Identifier id = entryKey.identifier();
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.identifier());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byId.put(id, holder);
        byValue.put(value, holder);
        values.add(value);
        return holder;
    }

    @Override
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> h = byId.get(id);
        if (h == null && defaultId != null) {
            h = byId.get(defaultId);
        }
        return h == null ? null : h.value();
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h.key().identifier() : defaultId;
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return entryKey.isFor(key) ? get(entryKey.identifier()) : Optional.empty();
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    /**
     * Binds tags one value at a time. The game fills tags from data-pack tag files instead.
     */
    @Override
    public synchronized void bindTag(TagKey<T> tag, T value) {
        Holder.Reference<T> h = byValue.get(value);
        if (h == null) {
            throw new IllegalStateException("Cannot tag unregistered value " + value + " with " + tag);
        }
        h.bindTag(tag);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(values).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
