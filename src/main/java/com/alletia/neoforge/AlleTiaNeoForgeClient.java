/*
 * Connects the shared client code to NeoForge through the constructor of a client-only mod entry
 * point. Mod-bus listeners run setup and register renderers, particles, key mappings, a reload
 * listener, a HUD layer and a special model renderer, each by passing an adapter into the shared
 * registration lists. Game-bus listeners forward tick, logout, camera, sound, fog, FOV,
 * mouse-turn, camera-distance and attack events to ClientHooks, then write each hook's result back
 * onto its event. init has to run before the mod bus fires these registration events, as it does
 * from the constructor.
 */
package com.alletia.neoforge;

import com.alletia.AlleTiaMod;
import com.alletia.client.ClientHooks;
import com.alletia.client.AlleTiaClient;
import com.alletia.client.renderer.MeshItemSpecialRenderer;
import com.alletia.client.vehicle.VehicleKeys;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * With Dist.CLIENT, NeoForge loads this entry point only on the physical client, so the
 * client-only classes it references are not loaded on a dedicated server.
 */
@Mod(value = "alletia", dist = Dist.CLIENT)
public final class AlleTiaNeoForgeClient {

	/**
	 * NeoForge builds this class with the mod's own event bus, and all of the work is handed to
	 * init.
	 */
	public AlleTiaNeoForgeClient(IEventBus modBus, ModContainer container) {
		AlleTiaNeoForgeClient.init(modBus);
	}

	/**
	 * Registration events are handled on the mod bus passed in here, while per-tick and per-frame
	 * events are handled on NeoForge.EVENT_BUS.
	 */
	public static void init(IEventBus modBus) {
		// Run the shared client init as queued work during client setup.
		modBus.addListener((FMLClientSetupEvent e) -> e.enqueueWork(AlleTiaClient::init));

		// Renderers and particles are registered by delegating the shared AlleTiaClient
		// lists to the NeoForge client events.
		modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
			// The adapter's register method is generic, so one anonymous instance can forward
			// every shared entity renderer, whatever its entity type.
			AlleTiaClient.registerEntityRenderers(new AlleTiaClient.EntityRenderers() {
				@Override
				public <T extends Entity> void register(
					EntityType<? extends T> type, EntityRendererProvider<T> provider) {
					e.registerEntityRenderer(type, provider);
				}
			});
			// The block-entity adapter carries the render-state type parameter as well, so each
			// provider reaches the event with both its type arguments unchanged.
			AlleTiaClient.registerBlockEntityRenderers(new AlleTiaClient.BlockEntityRenderers() {
				@Override
				public <T extends BlockEntity, S extends BlockEntityRenderState> void register(
					BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
					e.registerBlockEntityRenderer(type, provider);
				}
			});
		});

		// Import the shared particle list.
		modBus.addListener((RegisterParticleProvidersEvent e) ->
			AlleTiaClient.registerParticles(new AlleTiaClient.Particles() {
				@Override
				@SuppressWarnings("unchecked")
				public <T extends ParticleOptions> void register(
					ParticleType<T> type, Function<SpriteSet, ParticleProvider<T>> provider) {
					// The method reference converts the shared Function into the functional type
					// that registerSpriteSet takes.
					e.registerSpriteSet(type, provider::apply);
				}
			})
		);

		// Register the shared key mappings with the NeoForge client event.
		modBus.addListener((RegisterKeyMappingsEvent e) -> VehicleKeys.ALL.forEach(e::register));

		// Import the shared reload listener.
		modBus.addListener((AddClientReloadListenersEvent e) ->
			e.addListener(AlleTiaMod.id("meshes"),
				(ResourceManagerReloadListener) manager -> AlleTiaClient.onResourceReload()));

		// Import the shared HUD overlay.
		modBus.addListener((RegisterGuiLayersEvent e) ->
			e.registerAboveAll(AlleTiaMod.id("overlay"),
				(gg, delta) -> ClientHooks.drawHud(gg, delta.getGameTimeDeltaPartialTick(false))));

		// Register the shared mesh-item special model renderer.
		modBus.addListener((RegisterSpecialModelRendererEvent e) ->
			e.register(AlleTiaMod.id("mesh"), MeshItemSpecialRenderer.Unbaked.MAP_CODEC));

		// Pre and Post bracket each client tick, so clientTickStart and clientTickEnd are called
		// in that order.
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> ClientHooks.clientTickStart());
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> ClientHooks.clientTickEnd());
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ClientHooks.logout());

		// Angles serves as a mutable holder that the hook may change in place. The three setters
		// after the call copy its values back, and without them the hook's changes would be lost.
		NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeCameraAngles e) -> {
			ClientHooks.Angles angles = new ClientHooks.Angles(
				e.getPartialTick(), e.getYaw(), e.getPitch(), e.getRoll());
			ClientHooks.cameraAngles(angles);
			e.setYaw(angles.getYaw());
			e.setPitch(angles.getPitch());
			e.setRoll(angles.getRoll());
		});

		// If the event has no sound, the hook is skipped. Otherwise the sound it returns replaces
		// the event's sound.
		NeoForge.EVENT_BUS.addListener((PlaySoundEvent e) -> {
			if (e.getSound() != null) {
				e.setSound(ClientHooks.playSound(e.getSound()));
			}
		});

		NeoForge.EVENT_BUS.addListener((ViewportEvent.RenderFog e) -> {
			FogData fog = e.getFogData();

			// Only atmospheric fog is adjusted, and every other fog type keeps the values it
			// already has.
			if (e.getType() == FogType.ATMOSPHERIC) {
				float far = ClientHooks.terrainFogEnd(
					e.getCamera().position(), fog.renderDistanceEnd);

				// The fog distance can only grow here. For example, with start 100, end 128 and
				// far 192, the start moves to 164 and the end to 192, which keeps the 28-block
				// fade band.
				if (far > fog.renderDistanceEnd) {
					// Push the fog start out by the same distance as the end.
					fog.renderDistanceStart += far - fog.renderDistanceEnd;
					fog.renderDistanceEnd = far;
				}
			}
		});

		NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFogColor e) -> {
			// The array serves as an in/out parameter: fogColor may overwrite its entries, and the
			// setters below copy them back.
			float[] rgb = {e.getRed(), e.getGreen(), e.getBlue()};
			ClientHooks.fogColor(e.getCamera().position(), e.getPartialTick(), rgb);
			e.setRed(rgb[0]);
			e.setGreen(rgb[1]);
			e.setBlue(rgb[2]);
		});

		// The hook returns a double, which is cast back down to the event's float.
		NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFov e) ->
			e.setFOV((float) ClientHooks.fov(e.getFOV())));

		NeoForge.EVENT_BUS.addListener((CalculatePlayerTurnEvent e) -> {
			Minecraft minecraft = Minecraft.getInstance();

			// When captureMouse returns true, the vanilla turn is replaced by a fixed sensitivity,
			// and cinematic smoothing is turned off for that turn.
			if (ClientHooks.captureMouse(
				minecraft.mouseHandler.getXVelocity(), minecraft.mouseHandler.getYVelocity())) {
				e.setMouseSensitivity(-1.0 / 3.0);
				e.setCinematicCameraEnabled(false);
			}
		});

		// The detached-camera distance comes from the hook, which is given the distance the event
		// already computed.
		NeoForge.EVENT_BUS.addListener((CalculateDetachedCameraDistanceEvent e) ->
			e.setDistance(ClientHooks.cameraDistance(e.getDistance())));

		NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered e) -> {
			// Only attack triggers are checked. When cancelAttack returns true, the attack is
			// cancelled and the hand does not swing, so neither the action nor its animation takes
			// place.
			if (e.isAttack() && ClientHooks.cancelAttack()) {
				e.setCanceled(true);
				e.setSwingHand(false);
			}
		});
	}


}
