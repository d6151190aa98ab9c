/*
 * Wires the mod into Fabric on the common side: onInitialize runs the shared AlleTiaMod setup,
 * then loads the common config file that commonConfigFile locates, then registers every network
 * payload type, the overworld uranium ore feature, the radiation and flash-light lifecycle hooks
 * and the mod's commands. Serverbound payloads get both a codec and a receiver that passes the
 * decoded payload and the sending player to the payload's own handler. Clientbound payloads get
 * only a codec here.
 */
package com.alletia.fabric;

import com.alletia.NuclearConfig;
import com.alletia.AlleTiaMod;
import com.alletia.command.NuclearCommand;
import com.alletia.network.ModNetwork;
import com.alletia.system.FlashLights;
import com.alletia.system.RadiationEvents;

import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;

public class AlleTiaFabric implements ModInitializer {

	/**
	 * Resolved inside Fabric's config directory on each call, so the file name is the only fixed
	 * part of the path.
	 */
	public static Path commonConfigFile() {
		return FabricLoader.getInstance().getConfigDir().resolve("alletia-common.toml");
	}

	@Override
	public void onInitialize() {
		AlleTiaMod.init();

		// Reads the common config and rewrites it in place, after AlleTiaMod.init() and
		// before any networking or events are registered.
		FabricConfigStore.load(NuclearConfig.SPEC, commonConfigFile());

		// Register every ModNetwork payload type with Fabric, plus receivers for serverbound ones.
		for (ModNetwork.Serverbound<?> s : ModNetwork.SERVERBOUND)
			serverbound(s);
		// Clientbound types are registered here with no receiver; the client initializer adds
		// receivers for the same list.
		for (ModNetwork.Clientbound<?> c : ModNetwork.CLIENTBOUND)
			clientboundType(c);

		// Uranium ore in every overworld biome, in the underground ores step.
		BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
				GenerationStep.Decoration.UNDERGROUND_ORES,
				ResourceKey.create(Registries.PLACED_FEATURE, AlleTiaMod.id("uranium_ore_placed")));

		ServerTickEvents.END_LEVEL_TICK.register(RadiationEvents::onLevelTick);
		// The server argument is dropped; only the level being unloaded reaches RadiationEvents.
		ServerLevelEvents.UNLOAD.register((server, level) -> RadiationEvents.onLevelUnload(level));
		ServerLifecycleEvents.SERVER_STOPPING.register(FlashLights::onServerStopping);

		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
				NuclearCommand.register(dispatcher));
	}

	private static <T extends CustomPacketPayload> void clientboundType(ModNetwork.Clientbound<T> c) {
		PayloadTypeRegistry.clientboundPlay().register(c.type(), c.codec());
	}

	private static <T extends CustomPacketPayload> void serverbound(ModNetwork.Serverbound<T> s) {
		PayloadTypeRegistry.serverboundPlay().register(s.type(), s.codec());
		// The handler sees the decoded payload and the player who sent it, taken from the receiver
		// context.
		ServerPlayNetworking.registerGlobalReceiver(s.type(), (payload, ctx) ->
				s.handler().accept(payload, ctx.player()));
	}
}
