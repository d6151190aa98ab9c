package com.alletia;

import com.mojang.logging.LogUtils;
import com.alletia.registry.ModArmorMaterials;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModCreativeTabs;
import com.alletia.registry.ModDataComponents;
import com.alletia.registry.ModEffects;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModItems;
import com.alletia.registry.ModParticles;
import com.alletia.registry.ModSounds;
import com.alletia.registry.ModTickets;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * Mod entry point. Registers the mod's content once, in a fixed order.
 *
 * <p>Registry classes are initialized via {@code Class.forName}, which runs their static
 * initializers; merely referencing a compile-time constant would not.
 */
public final class AlleTiaMod
{
	public static final String MOD_ID = "alletia";
	public static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Makes init idempotent: any call after the first returns at once.
	 */
	private static boolean initialized;

	private AlleTiaMod()
	{
	}

	public static void init()
	{
		if (initialized)
			return;
		initialized = true;

		// Keep this order when adding registries. Each class's static initializer runs here, at
		// this point in the sequence, not on first use.
		touch(ModSounds.class);
		touch(ModParticles.class);
		touch(ModEffects.class);
		ModDataComponents.init();
		touch(ModArmorMaterials.class);
		touch(ModBlocks.class);
		touch(ModItems.class);
		ModArsenal.init();
		ModTickets.init();
		touch(ModEntities.class);
		touch(ModBlockEntities.class);
		touch(ModCreativeTabs.class);
	}

	/** Forces the class's static initializer to run. */
	private static void touch(Class<?> holder)
	{
		try
		{
			// Passing true for initialize is what runs the static initializer. The class's own
			// loader is used so the same class object is initialized.
			Class.forName(holder.getName(), true, holder.getClassLoader());
		}
		catch (ClassNotFoundException impossible)
		{
			// Cannot happen in practice, because the Class object passed in already exists.
			throw new IllegalStateException(impossible);
		}
	}

	/** An identifier in the mod's namespace. */
	public static Identifier id(String path)
	{
		// Example: id("uranium") gives alletia:uranium.
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
