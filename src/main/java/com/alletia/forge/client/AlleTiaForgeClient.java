/*
 * Connects Forge's client events to the loader-neutral AlleTiaClient and ClientHooks code. The
 * mod's client setup listener goes on the mod bus group given to init; every other listener goes
 * on the event's own global BUS. During a registration event, the handler wraps it in an adapter
 * that AlleTiaClient calls back once per renderer or particle. Each viewport handler copies the
 * event's values into a mutable holder, lets ClientHooks change it, then writes the values back
 * into the event.
 */
package com.alletia.forge.client;

import com.alletia.client.ClientHooks;
import com.alletia.client.AlleTiaClient;
import com.alletia.client.renderer.MeshItemSpecialRenderer;
import com.alletia.client.vehicle.VehicleKeys;

import java.util.function.Function;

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
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Forge client wiring: renderers, particles, key mappings, resource reload and the {@link ClientHooks} events. */
public final class AlleTiaForgeClient {
	/**
	 * Only static members, so the class is never instantiated.
	 */
	private AlleTiaForgeClient() {}

	/**
	 * The adapters only forward to the event, so AlleTiaClient's register calls take effect only
	 * while this registration event is being handled.
	 */
	private static void registerRenderers(final EntityRenderersEvent.RegisterRenderers event) {
		AlleTiaClient.registerEntityRenderers(new AlleTiaClient.EntityRenderers() {
			@Override
			public <T extends Entity> void register(final EntityType<? extends T> type,
					final EntityRendererProvider<T> provider) {
				event.registerEntityRenderer(type, provider);
			}
		});
		AlleTiaClient.registerBlockEntityRenderers(new AlleTiaClient.BlockEntityRenderers() {
			@Override
			public <T extends BlockEntity, S extends BlockEntityRenderState> void register(
					final BlockEntityType<? extends T> type,
					final BlockEntityRendererProvider<T, S> provider) {
				event.registerBlockEntityRenderer(type, provider);
			}
		});
	}

	private static void registerParticles(final RegisterParticleProvidersEvent event) {
		AlleTiaClient.registerParticles(new AlleTiaClient.Particles() {
			@Override
			public <T extends ParticleOptions> void register(final ParticleType<T> type,
					final Function<SpriteSet, ParticleProvider<T>> provider) {
				// The method reference turns the Function into the provider type that
				// registerSpriteSet expects, without changing its behaviour.
				event.registerSpriteSet(type, provider::apply);
			}
		});
	}

	private static void cameraAngles(final ViewportEvent.ComputeCameraAngles event) {
		// Angles starts with the event's current yaw, pitch and roll, and ClientHooks.cameraAngles
		// may change them in place.
		final ClientHooks.Angles angles =
				new ClientHooks.Angles(event.getPartialTick(), event.getYaw(), event.getPitch(), event.getRoll());
		ClientHooks.cameraAngles(angles);
		// All three angles are written back, so any angle the hook left alone is set again to its
		// original value.
		event.setYaw(angles.getYaw());
		event.setPitch(angles.getPitch());
		event.setRoll(angles.getRoll());
	}

	private static void fogColor(final ViewportEvent.ComputeFogColor event) {
		// The array lets ClientHooks.fogColor overwrite channels in place: index 0 is red, 1 is
		// green and 2 is blue.
		final float[] rgb = {event.getRed(), event.getGreen(), event.getBlue()};
		ClientHooks.fogColor(event.getCamera().position(), event.getPartialTick(), rgb);
		event.setRed(rgb[0]);
		event.setGreen(rgb[1]);
		event.setBlue(rgb[2]);
	}

	/** Pushes terrain fog out to the end ClientHooks asks for; returns false so the event is not cancelled. */
	private static boolean fog(final ViewportEvent.RenderFog event) {
		final FogData fog = event.getData();
		// Only open-air (atmospheric) fog is changed.
		if (event.getType() == FogType.ATMOSPHERIC) {
			final float far = ClientHooks.terrainFogEnd(event.getCamera().position(), fog.renderDistanceEnd);
			// Fog is only ever pushed further out, never pulled in. When far is at most the
			// current end, the fog is left unchanged.
			if (far > fog.renderDistanceEnd) {
				// Start moves by the same amount as end, so the fog band keeps its width. For
				// example, with end 100 and far 160, start gains 60 and end becomes 160.
				fog.renderDistanceStart += far - fog.renderDistanceEnd;
				fog.renderDistanceEnd = far;
			}
		}
		return false;
	}

	/** Client-only init: registers the client renderers, listeners and hooks. */
	public static void init(final BusGroup modBus) {
		/* 1. Item renderers (see MeshItemSpecialRenderer). */
		MeshItemSpecialRenderer.register();

		/* 2. Client setup, entity / BE renderers, particle providers and key mappings. */
		FMLClientSetupEvent.getBus(modBus).addListener(event -> event.enqueueWork(AlleTiaClient::init));
		EntityRenderersEvent.RegisterRenderers.BUS.addListener(AlleTiaForgeClient::registerRenderers);
		RegisterParticleProvidersEvent.BUS.addListener(AlleTiaForgeClient::registerParticles);
		// Registers every key mapping in VehicleKeys.ALL.
		RegisterKeyMappingsEvent.BUS.addListener(event -> VehicleKeys.ALL.forEach(event::register));

		/* 3. Client resource reload. */
		RegisterClientReloadListenersEvent.BUS.addListener(event -> event.registerReloadListener(
				(ResourceManagerReloadListener) manager -> AlleTiaClient.onResourceReload()));

		/* 4. Client-only game hooks bridged to loader-neutral ClientHooks. */
		TickEvent.ClientTickEvent.Pre.BUS.addListener(event -> ClientHooks.clientTickStart());
		TickEvent.ClientTickEvent.Post.BUS.addListener(event -> ClientHooks.clientTickEnd());
		ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(event -> ClientHooks.logout());
		ViewportEvent.ComputeCameraAngles.BUS.addListener(AlleTiaForgeClient::cameraAngles);
		PlaySoundEvent.BUS.addListener(event -> {
			// Null sounds are skipped; otherwise the sound ClientHooks returns replaces the one in
			// the event.
			if (event.getSound() != null) event.setSound(ClientHooks.playSound(event.getSound()));
		});
		ViewportEvent.RenderFog.BUS.addListener(AlleTiaForgeClient::fog);
		ViewportEvent.ComputeFogColor.BUS.addListener(AlleTiaForgeClient::fogColor);
		// FOV is adjusted only when the event uses the configured FOV, and the double from
		// ClientHooks is narrowed to float.
		ViewportEvent.ComputeFov.BUS.addListener(
				event -> { if (event.usedConfiguredFov()) event.setFOV((float) ClientHooks.fov(event.getFOV())); });
		InputEvent.InteractionKeyMappingTriggered.Attack.BUS.addListener(event -> {
			// When ClientHooks asks for it, the hand swing is suppressed and returning true
			// cancels the attack; returning false lets it go ahead.
			if (ClientHooks.cancelAttack()) { event.setSwingHand(false); return true; }
			return false;
		});
	}
}
