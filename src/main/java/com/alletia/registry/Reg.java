package com.alletia.registry;

import com.alletia.platform.Platform;

import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Single registration gateway for blocks and items, built on the {@link Platform} loader layer.
 * Block items registered through {@link #blockItem} take the id of their block.
 */
public final class Reg {

	private Reg() {
	}

	// ---- blocks ----

	/** Registers a block. */
	public static <T extends Block> RegEntry<T> block(String name, Supplier<T> factory) {
		return Platform.register(Registries.BLOCK, name, factory);
	}

	// ---- items ----

	/** Registers an item built from fresh item properties. */
	public static <T extends Item> RegEntry<T> item(String name, Function<Item.Properties, T> factory) {
		// Props.item() needs the current registration key, so it is called inside the supplier,
		// not when item() runs.
		return Platform.register(Registries.ITEM, name, () -> factory.apply(Props.item()));
	}

	public static RegEntry<Item> simpleItem(String name) {
		return item(name, Item::new);
	}

	// ---- block items ----

	public static RegEntry<BlockItem> blockItem(RegEntry<? extends Block> block) {
		return blockItem(block, UnaryOperator.identity());
	}

	public static RegEntry<BlockItem> blockItem(RegEntry<? extends Block> block,
			UnaryOperator<Item.Properties> properties) {
		// The item takes the block's path as its name. block.get() runs only when the supplier
		// does, so the block must be registered by then.
		return Platform.register(Registries.ITEM, block.id().getPath(),
				() -> new BlockItem(block.get(), properties.apply(Props.blockItem())));
	}
}
