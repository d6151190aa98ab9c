/*
 * Wires the mod's client side into the loader: init installs the vehicle input and sets render
 * layers, while the three register methods hand entity, block-entity and particle renderers to
 * callbacks the loader passes in. The loader supplies its own implementations of the nested
 * EntityRenderers, BlockEntityRenderers and Particles interfaces, so this class never touches
 * loader types directly. itemRenderers builds a fresh item-to-renderer map on each call, with
 * renderers created on demand through memoising suppliers. onResourceReload resets cached data
 * held statically by WarheadRenderer.
 */
package com.alletia.client;

import com.alletia.client.particle.ExhaustSmokeParticle;
import com.alletia.client.particle.FalloutAshParticle;
import com.alletia.client.particle.MushroomSmokeParticle;
import com.alletia.client.particle.RocketFlameParticle;
import com.alletia.client.particle.SeaFoamParticle;
import com.alletia.client.particle.ShockRingParticle;
import com.alletia.client.renderer.ArtilleryRenderer;
import com.alletia.client.renderer.AssemblyTableItemRenderer;
import com.alletia.client.renderer.AssemblyTableRenderer;
import com.alletia.client.renderer.BombBlockRenderer;
import com.alletia.client.renderer.BomberRenderer;
import com.alletia.client.renderer.CorruptHeraldRenderer;
import com.alletia.client.renderer.DebrisRenderer;
import com.alletia.client.renderer.FallingBombRenderer;
import com.alletia.client.renderer.HeavyRocketRenderer;
import com.alletia.client.renderer.LaunchPadRenderer;
import com.alletia.client.renderer.LauncherItemRenderer;
import com.alletia.client.renderer.MeshItemRenderer;
import com.alletia.client.renderer.MissileLauncherRenderer;
import com.alletia.client.renderer.MissileRenderer;
import com.alletia.client.renderer.RocketArtilleryRenderer;
import com.alletia.client.renderer.RocketStageRenderer;
import com.alletia.client.renderer.ShellRenderer;
import com.alletia.client.renderer.StrikeSatelliteRenderer;
import com.alletia.client.renderer.TankRenderer;
import com.alletia.client.renderer.TelTruckRenderer;
import com.alletia.client.renderer.VehicleItemRenderer;
import com.alletia.client.renderer.WarheadItemRenderer;
import com.alletia.client.renderer.WarheadRenderer;
import com.alletia.client.vehicle.VehicleInput;
import com.alletia.platform.ClientPlatform;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModItems;
import com.alletia.registry.ModParticles;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Client-side setup: render layers, entity, block-entity and particle renderer registration,
 * and the item renderer map, handed to the loader through the callback interfaces below.
 */
@SuppressWarnings("all")
public final class AlleTiaClient {
    /**
     * Only static members follow, so the class is never instantiated.
     */
    private AlleTiaClient() {}

    /** Installs the vehicle input and sets the block render layers. */
    public static void init() {
        VehicleInput.install();
        // Lead glass is the only block given true; every other block set here gets false.
        ClientPlatform.setRenderLayer(ModBlocks.LEAD_GLASS.get(), true);
        ClientPlatform.setRenderLayer(ModBlocks.BLAST_DOOR.get(), false);
        ClientPlatform.setRenderLayer(ModBlocks.LAUNCH_PAD.get(), false);
        ClientPlatform.setRenderLayer(ModBlocks.LAUNCH_CONSOLE.get(), false);
        ClientPlatform.setRenderLayer(ModBlocks.SILO_HATCH.get(), false);
        // Every block that ModArsenal.bombBlocks yields gets the same layer flag as the fixed
        // blocks, so bomb blocks added there need no change in this method.
        for (Block bomb : ModArsenal.bombBlocks()) ClientPlatform.setRenderLayer(bomb, false);
    }

    /** Entity renderers. */
    public static void registerEntityRenderers(EntityRenderers event) {
        // Each constructor reference serves as the provider, so the renderer class must have a
        // constructor that matches EntityRendererProvider's single context argument.
        event.register(ModEntities.MISSILE.get(), MissileRenderer::new);
        event.register(ModEntities.DEBRIS.get(), DebrisRenderer::new);
        event.register(ModEntities.STRIKE_SATELLITE.get(), StrikeSatelliteRenderer::new);
        event.register(ModEntities.CORRUPT_HERALD.get(), CorruptHeraldRenderer::new);
        event.register(ModEntities.FALLING_BOMB.get(), FallingBombRenderer::new);
        event.register(ModEntities.BOMBER.get(), BomberRenderer::new);
        event.register(ModEntities.TANK.get(), TankRenderer::new);
        event.register(ModEntities.ARTILLERY.get(), ArtilleryRenderer::new);
        event.register(ModEntities.ROCKET_ARTILLERY.get(), RocketArtilleryRenderer::new);
        event.register(ModEntities.TEL_TRUCK.get(), TelTruckRenderer::new);
        event.register(ModEntities.SHELL.get(), ShellRenderer::new);
        // Three rocket entity types share the HeavyRocketRenderer class, but each registration
        // makes its own provider, so each type gets a separate renderer instance.
        event.register(ModEntities.TITAN_ROCKET.get(), HeavyRocketRenderer::new);
        event.register(ModEntities.COLOSSUS_ROCKET.get(), HeavyRocketRenderer::new);
        event.register(ModEntities.SPEAR_ROCKET.get(), HeavyRocketRenderer::new);
        event.register(ModEntities.ROCKET_STAGE.get(), RocketStageRenderer::new);
    }

    /** Block-entity renderers. */
    public static void registerBlockEntityRenderers(BlockEntityRenderers event) {
        // As with entities, each constructor reference must fit BlockEntityRendererProvider, with
        // the render-state type inferred per call.
        event.register(ModBlockEntities.BOMB.get(), BombBlockRenderer::new);
        event.register(ModBlockEntities.LAUNCH_PAD.get(), LaunchPadRenderer::new);
        event.register(ModBlockEntities.MISSILE_LAUNCHER.get(), MissileLauncherRenderer::new);
        event.register(ModBlockEntities.ASSEMBLY_TABLE.get(), AssemblyTableRenderer::new);
    }

    /** Client-side particle providers. */
    public static void registerParticles(Particles event) {
        // Provider::new fits Function<SpriteSet, ParticleProvider<T>>, so each Provider is built
        // from the sprite set the loader passes in.
        event.register(ModParticles.MUSHROOM_SMOKE.get(), MushroomSmokeParticle.Provider::new);
        event.register(ModParticles.FALLOUT_ASH.get(), FalloutAshParticle.Provider::new);
        event.register(ModParticles.SHOCK_RING.get(), ShockRingParticle.Provider::new);
        event.register(ModParticles.ROCKET_FLAME.get(), RocketFlameParticle.Provider::new);
        event.register(ModParticles.EXHAUST_SMOKE.get(), ExhaustSmokeParticle.Provider::new);
        event.register(ModParticles.SEA_FOAM.get(), SeaFoamParticle.Provider::new);
    }

    /**
     * The item renderer map. Warhead items, the custom bomb and the custom missile share one
     * warhead renderer, the vehicles share one vehicle renderer; each renderer is built lazily.
     */
    public static Map<Item, Supplier<MeshItemRenderer>> itemRenderers() {
        // LinkedHashMap keeps insertion order: warhead items first, in Warheads.all order, then
        // the launcher, custom items, table and vehicles; a repeated key keeps its first position
        // but takes the later value.
        Map<Item, Supplier<MeshItemRenderer>> map = new LinkedHashMap<>();
        Supplier<MeshItemRenderer> warheads = lazy(WarheadItemRenderer::new);
        // All warhead items map to the same supplier, so whichever is rendered first creates the
        // single WarheadItemRenderer that every other warhead item then reuses.
        for (Warhead warhead : Warheads.all()) map.put(ModArsenal.item(warhead), warheads);
        map.put(ModItems.MISSILE_LAUNCHER.get(), lazy(LauncherItemRenderer::new));
        // The custom bomb and custom missile reuse the warhead supplier, not a new lazy wrapper,
        // so they share that same renderer instance.
        map.put(ModArsenal.CUSTOM_BOMB.get(), warheads);
        map.put(ModArsenal.CUSTOM_MISSILE.get(), warheads);
        map.put(ModItems.ASSEMBLY_TABLE.get(), lazy(AssemblyTableItemRenderer::new));
        // One supplier for all five vehicle items: the first vehicle item rendered builds the
        // VehicleItemRenderer and the rest reuse it.
        Supplier<MeshItemRenderer> vehicles = lazy(VehicleItemRenderer::new);
        map.put(ModItems.BOMBER.get(), vehicles);
        map.put(ModItems.TEL_TRUCK.get(), vehicles);
        map.put(ModItems.TANK.get(), vehicles);
        map.put(ModItems.ARTILLERY.get(), vehicles);
        map.put(ModItems.ROCKET_ARTILLERY.get(), vehicles);
        return map;
    }

    /** Clears the warhead renderer's cached data after a resource reload. */
    public static void onResourceReload() {
        // Only WarheadRenderer's static cache is reset; renderer instances already held by
        // suppliers from an earlier itemRenderers call are kept.
        WarheadRenderer.clear();
    }

    /** Memoises a factory's result: the factory runs once, on first use. */
    private static <T> Supplier<T> lazy(Supplier<T> factory) {
        // Each call makes a new anonymous supplier with its own instance field, so separate lazy
        // calls never share a result even for the same factory.
        return new Supplier<>() {
            private T instance;

            @Override
            public T get() {
                // The null check doubles as the "not yet built" flag, so a factory that returns
                // null runs again on every get.
                if (instance == null) instance = factory.get();
                return instance;
            }
        };
    }

    /** Registration callback for entity renderers. */
    public interface EntityRenderers {
        <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider);
    }

    /** Registration callback for block-entity renderers. */
    public interface BlockEntityRenderers {
        <T extends BlockEntity, S extends BlockEntityRenderState> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider);
    }

    /** Registration callback for particle providers. */
    public interface Particles {
        <T extends ParticleOptions> void register(ParticleType<T> type, Function<SpriteSet, ParticleProvider<T>> provider);
    }
}
