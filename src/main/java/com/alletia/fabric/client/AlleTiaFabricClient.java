/*
 * Sets up the Fabric client side: it loads the client config, installs the client-to-server sender
 * and runs the shared client init. It then registers receivers for every clientbound payload,
 * renderers, particle providers, key mappings, a resource reload listener, a HUD element and tick
 * hooks that forward to ClientHooks. The anonymous adapters let AlleTiaClient describe its
 * registrations without depending on Fabric's registries. Each client tick first recomputes the
 * pressed state of the driving keys from raw input and only then calls the tick-start hook, so
 * that hook sees this tick's keys.
 */
package com.alletia.fabric.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alletia.NuclearClientConfig;
import com.alletia.AlleTiaMod;
import com.alletia.client.ClientHooks;
import com.alletia.client.AlleTiaClient;
import com.alletia.client.renderer.MeshItemSpecialRenderer;
import com.alletia.client.vehicle.VehicleKeys;
import com.alletia.fabric.FabricConfigStore;
import com.alletia.fabric.client.mixin.KeyMappingAccessor;
import com.alletia.network.ModNetwork;
import com.alletia.platform.ClientPlatform;
import com.alletia.platform.Platform;

import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The Fabric client: wiring + the {@link ClientHooks} bridge. */
public class AlleTiaFabricClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		// Loaded first, so the client config entries are bound before anything below runs.
		FabricConfigStore.load(NuclearClientConfig.SPEC,
				FabricLoader.getInstance().getConfigDir().resolve("alletia-client.toml"));

		// Set before AlleTiaClient.init() and before any receiver is registered, so
		// client-to-server sends have a sender from the start.
		Platform.clientSender = ClientPlayNetworking::send;
		AlleTiaClient.init();

		// Only the receivers are added here; the matching payload types and codecs were registered
		// by the common initializer.
		for (ModNetwork.Clientbound<?> c : ModNetwork.CLIENTBOUND)
			clientbound(c);
		// Disconnecting from a server runs ClientHooks.logout().
		ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> ClientHooks.logout());

		AlleTiaClient.registerEntityRenderers(new AlleTiaClient.EntityRenderers() {
			@Override
			public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
				EntityRendererRegistry.register(type, provider);
			}
		});
		AlleTiaClient.registerBlockEntityRenderers(BlockEntityRenderers::register);
		AlleTiaClient.registerParticles(new AlleTiaClient.Particles() {
			@Override
			public <T extends ParticleOptions> void register(ParticleType<T> type, Function<SpriteSet, ParticleProvider<T>> provider) {
				// provider::apply turns the Function into Fabric's provider callback, so the
				// sprite set Fabric passes in is handed to the Function.
				ParticleProviderRegistry.getInstance().register(type, provider::apply);
			}
		});
		MeshItemSpecialRenderer.register();

		// Each vehicle key is registered with Fabric so it is listed among the game's key
		// bindings.
		VehicleKeys.ALL.forEach(KeyMappingHelper::registerKeyMapping);

		// Rebuild the mod's meshes on every client resource reload.
		ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
			@Override
			public Identifier getFabricId() {
				// Identifies this reload listener to Fabric.
				return AlleTiaMod.id("meshes");
			}

			@Override
			public void onResourceManagerReload(ResourceManager manager) {
				AlleTiaClient.onResourceReload();
			}
		});

		// The mod's HUD overlay, drawn after the vanilla HUD elements.
		HudElementRegistry.addLast(AlleTiaMod.id("overlay"), (graphics, delta) ->
				ClientHooks.drawHud(graphics, delta.getGameTimeDeltaPartialTick(false)));

		// Driving keys are polled before the tick-start hook runs.
		ClientTickEvents.START_CLIENT_TICK.register(mc -> {
			pollDrivingKeys(mc);
			ClientHooks.clientTickStart();
		});
		ClientTickEvents.END_CLIENT_TICK.register(mc -> ClientHooks.clientTickEnd());
	}

	private static <T extends CustomPacketPayload> void clientbound(ModNetwork.Clientbound<T> c) {
		// Unlike serverbound handlers, the clientbound handler receives only the payload, not the
		// context.
		ClientPlayNetworking.registerGlobalReceiver(c.type(), (payload, ctx) -> c.handler().accept(payload));
	}

	/** Sets each driving {@link KeyMapping} from the raw keyboard/mouse state while in game,
	 *  counting a click whenever a key goes from up to down. */
	private static void pollDrivingKeys(Minecraft mc) {
		mc.getWindow().handle();
		// With a screen open or no player, every driving key is forced up, so keys held while a
		// menu opens are released.
		boolean inGame = mc.gui.screen() == null && mc.player != null;
		for (KeyMapping k : ClientPlatform.DRIVING_KEYS) {
			boolean down = false;
			if (inGame && !k.isUnbound()) {
				InputConstants.Key bound = ClientPlatform.boundKey(k);
				down = switch (bound.getType()) {
					case KEYBOARD -> InputConstants.isKeyDown(bound.getValue());
					// Mouse values map as the code shows: 1 checks the left button, 3 the right, 2
					// the middle; any other mouse value counts as up.
					case MOUSE -> bound.getValue() == 1 ? mc.mouseHandler.isLeftPressed()
							: bound.getValue() == 3 ? mc.mouseHandler.isRightPressed()
							: bound.getValue() == 2 && mc.mouseHandler.isMiddlePressed();
				};
			}
			// A click is counted only on the up-to-down edge: a key held for three ticks adds one
			// click, since k.isDown() is already true on the later two.
			if (down && !k.isDown())
				((KeyMappingAccessor) k).alletia$setClickCount(((KeyMappingAccessor) k).alletia$getClickCount() + 1);
			// Written every tick, pressed or not, so releasing the key clears it on the next poll.
			k.setDown(down);
		}
	}
}
