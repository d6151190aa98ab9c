/*
 * Handle returned by registration; get() yields the registered object.
 */
package com.alletia.registry;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Handle to a registered entry.
 */
public interface RegEntry<T> extends Supplier<T> {

	Identifier id();

	Holder<T> holder();
}
