// Stand-in of Minecraft: a handle to a registry entry (or a bare value), with its key and tags.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    /** Whether the entry is in the tag (declared through Registry.bindTag). */
    boolean is(TagKey<T> tag);

    /** A holder of a value that is in no registry: no key, no tags. */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    /** The holder of a registered entry; one per entry, so == and equals are identity. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            synchronized (tags) {
                return tags.contains(tag);
            }
        }

        void bindTag(TagKey<T> tag) {
            synchronized (tags) {
                tags.add(tag);
            }
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
