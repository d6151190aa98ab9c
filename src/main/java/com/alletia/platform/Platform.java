package com.alletia.platform;

import com.alletia.AlleTiaMod;
import com.alletia.registry.Props;
import com.alletia.registry.RegEntry;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's loader-touching surface, Fabric branch. Registration goes straight at the
 * vanilla registries.
 */
public final class Platform {

    public static final String LOADER = "Fabric";

    private Platform() {}

    /**
     * Registers the value under the mod's namespace right away and returns a handle to it.
     */
    public static <R, T extends R> RegEntry<T> register(ResourceKey<? extends Registry<R>> registry,
                                                        String name, Supplier<T> entry) {
        Identifier id = AlleTiaMod.id(name);
        Supplier<T> keyed = Props.keyed(registry, id, entry);
        // An unknown registry key fails here instead of surfacing later as a null registry.
        Registry<R> target = (Registry<R>) BuiltInRegistries.REGISTRY.getValue(registry.identifier());
        if (target == null) {
            throw new IllegalStateException("Unknown registry " + registry.identifier());
        }
        // The supplier runs exactly once, before registration; get always returns this same
        // instance.
        T value = keyed.get();
        Holder<R> holder = Registry.registerForHolder(target, id, value);
        return new RegEntry<T>() {
            @Override
            public T get() {
                return value;
            }

            @Override
            public Identifier id() {
                return id;
            }

            @Override
            public Holder<T> holder() {
                // Holder<R> cannot be cast straight to Holder<T>, hence the hop through Holder<?>;
                // it holds the T registered above.
                return (Holder<T>) (Holder<?>) holder;
            }
        };
    }


    /**
     * The client-side send hook behind {@link #sendToServer}; does nothing until replaced.
     */
    public static Consumer<CustomPacketPayload> clientSender = p -> {};

    /**
     * Until a client installs clientSender, payloads sent here are silently dropped.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        clientSender.accept(payload);
    }


    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    /**
     * The {@code after} hint is ignored on Fabric.
     */
    public static CreativeModeTab.Builder creativeTabBuilder(@Nullable Identifier after) {
        // after is ignored, so tab order is not set here.
        return FabricCreativeModeTab.builder();
    }

    /** Whether this loader's GameTest loading mode was asked for. */
    public static boolean isGameTestEnabled() {
        // Only the property's presence counts; its value is never read.
        return System.getProperty("fabric-api.gametest") != null;
    }
}
