// Stand-in of Minecraft: access to every registry by its key (a level's and the server's registries).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Throws IllegalStateException for a registry that does not exist. */
    <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key);

    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    /** An access over the registries held in a registry of registries (e.g. BuiltInRegistries.REGISTRY). */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) registries.getValue(key.identifier()));
            }

            @Override
            public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
                return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
            }
        };
    }

    interface Frozen extends RegistryAccess {
    }
}
