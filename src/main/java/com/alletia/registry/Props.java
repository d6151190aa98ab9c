package com.alletia.registry;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Properties builders that carry the key of the entry being registered into the object.
 */
public final class Props {

	/**
	 * Key of the entry whose factory is running on this thread; null outside keyed factories.
	 */
	private static final ThreadLocal<ResourceKey<?>> CURRENT = new ThreadLocal<>();

	private Props() {
	}

	/**
	 * Wraps {@code factory} so that it runs with {@code id} in {@code registry} as the current
	 * registration key, restoring the previous key afterwards.
	 */
	public static <R, T> Supplier<T> keyed(ResourceKey<? extends Registry<R>> registry,
			Identifier id, Supplier<T> factory) {
		return () -> {
			// Saving the previous key lets keyed factories nest: an inner one hands the outer key
			// back when it returns.
			ResourceKey<?> previous = CURRENT.get();
			CURRENT.set(ResourceKey.create(registry, id));
			try {
				return factory.get();
			} finally {
				// Runs even if the factory throws, so a failed factory never leaves its key on the
				// thread.
				CURRENT.set(previous);
			}
		};
	}

	private static <T> ResourceKey<T> current(ResourceKey<? extends Registry<T>> registry) {
		ResourceKey<?> key = CURRENT.get();
		// isFor rejects a key of another registry, such as item properties asked for while a block
		// is built.
		if (key != null && key.isFor(registry)) {
			@SuppressWarnings("unchecked")
			ResourceKey<T> typed = (ResourceKey<T>) key;
			return typed;
		}
		throw new IllegalStateException("Properties created outside the registration of a " + registry.identifier());
	}

	public static ResourceKey<EntityType<?>> entityKey() {
		return current(Registries.ENTITY_TYPE);
	}

	public static Item.Properties item() {
		Item.Properties properties = new Item.Properties();
		properties.setId(current(Registries.ITEM));
		return properties;
	}

	/** Item properties that take their description from the block. */
	public static Item.Properties blockItem() {
		Item.Properties properties = item();
		properties.useBlockDescriptionPrefix();
		return properties;
	}

	public static BlockBehaviour.Properties block() {
		BlockBehaviour.Properties properties = BlockBehaviour.Properties.of();
		properties.setId(current(Registries.BLOCK));
		return properties;
	}
}
