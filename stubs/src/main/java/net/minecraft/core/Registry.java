// Stand-in of Minecraft: a registry of values by identifier, with holders and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    /** The value registered under the id, or null (a defaulted registry gives its default). */
    T getValue(Identifier id);

    /** The id of the value, or null if it is not registered (a defaulted registry gives its default id). */
    Identifier getKey(T value);

    Optional<Holder.Reference<T>> get(Identifier id);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    /** The registered holder of the value, or a direct holder for an unregistered value. */
    Holder<T> wrapAsHolder(T value);

    /** Adds a registered value to a tag (how vanilla content declares tag membership here). */
    void bindTag(TagKey<T> tag, T value);

    /** Registers under a new id; throws IllegalStateException for an id or a value already present. */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.register(key, value);
    }
}
