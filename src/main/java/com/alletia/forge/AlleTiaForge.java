package com.alletia.forge;

import com.alletia.NuclearClientConfig;
import com.alletia.NuclearConfig;
import com.alletia.AlleTiaMod;
import com.alletia.command.NuclearCommand;
import com.alletia.forge.client.AlleTiaForgeClient;
import com.alletia.platform.Platform;
import com.alletia.system.FlashLights;
import com.alletia.system.RadiationEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The Forge entry point: boots the shared mod and forwards game/mod events to the
 * common {@link Platform} hooks.
 */
@Mod("alletia")
public class AlleTiaForge {
	/**
	 * Builds and registers both config specs during construction, which binds every entry's getter
	 * and setter in that moment.
	 */
	public AlleTiaForge(final FMLJavaModLoadingContext context) {
		final BusGroup modEventBus = context.getModBusGroup();

		// Boot the common mod, register its content on this bus and set up networking.
		AlleTiaMod.init();
		Platform.registerAll(modEventBus);
		Platform.registerNetwork();

		// Config: the common spec and the client spec.
		context.registerConfig(ModConfig.Type.COMMON, ForgeConfigBridge.build(NuclearConfig.SPEC));
		context.registerConfig(ModConfig.Type.CLIENT, ForgeConfigBridge.build(NuclearClientConfig.SPEC));

		// Forge's general (non-mod) event bus.
		TickEvent.LevelTickEvent.Post.BUS.addListener(event -> {
			// Only server levels feed the radiation tick; client levels are skipped.
			if (event.level() instanceof ServerLevel level) RadiationEvents.onLevelTick(level);
		});
		LevelEvent.Unload.BUS.addListener(event -> {
			// Unload is forwarded for server levels only, matching the tick above.
			if (event.getLevel() instanceof ServerLevel level) RadiationEvents.onLevelUnload(level);
		});
		ServerStoppingEvent.BUS.addListener(event -> FlashLights.onServerStopping(event.getServer()));
		RegisterCommandsEvent.BUS.addListener(event -> NuclearCommand.register(event.getDispatcher()));

		// Client-only wiring runs only on the client distribution.
		if (FMLEnvironment.dist.isClient()) AlleTiaForgeClient.init(modEventBus);
	}
}
