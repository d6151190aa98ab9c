/*
 * Wires the mod into NeoForge: the constructor runs shared setup, registers both configs, and
 * attaches game-bus listeners that forward level ticks, level unloads, server shutdown, incoming
 * damage and command registration to shared systems. Network payloads are registered later, when
 * the mod bus fires RegisterPayloadHandlersEvent, from the serverbound and clientbound lists in
 * ModNetwork.
 */
package com.alletia.neoforge;

import com.alletia.NuclearClientConfig;
import com.alletia.NuclearConfig;
import com.alletia.AlleTiaMod;
import com.alletia.command.NuclearCommand;
import com.alletia.network.ModNetwork;
import com.alletia.platform.Platform;
import com.alletia.system.FlashLights;
import com.alletia.system.RadiationEvents;
import com.alletia.system.SuitEvents;

import java.util.Arrays;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod("alletia")
public final class AlleTiaNeoForge {

    public AlleTiaNeoForge(IEventBus modBus, ModContainer container) {
        AlleTiaMod.init();
        Platform.registerAll(modBus);
        // The method reference only runs once NeoForge fires the payload registration event, not
        // during construction.
        modBus.addListener(AlleTiaNeoForge::registerPayloads);
        // The common config type is named LOCAL or COMMON depending on the NeoForge version.
        container.registerConfig(
                Arrays.stream(ModConfig.Type.values())
                        .filter(t -> t.name().equals("LOCAL") || t.name().equals("COMMON"))
                        .findFirst().get(),
                NeoConfigBridge.build(NuclearConfig.SPEC));
        // Client settings go under the CLIENT type; the shared spec above uses whichever of LOCAL
        // or COMMON the runtime enum defines first, and get() throws NoSuchElementException if
        // neither exists.
        container.registerConfig(ModConfig.Type.CLIENT, NeoConfigBridge.build(NuclearClientConfig.SPEC));

        // Server-side gameplay systems.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
            Level eventLevel = event.getLevel();
            // Level ticks also fire for client levels, so only server levels reach the radiation
            // system.
            if (eventLevel instanceof ServerLevel level) {
                RadiationEvents.onLevelTick(level);
            }
        });
        // Unload carries a LevelAccessor, so the same server-level check applies before the
        // radiation system is told.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            LevelAccessor eventLevel = event.getLevel();
            if (eventLevel instanceof ServerLevel level) {
                RadiationEvents.onLevelUnload(level);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> FlashLights.onServerStopping(event.getServer()));
        // SuitEvents receives the damage as already adjusted by earlier listeners and its result
        // replaces it, so any change it makes stacks with theirs.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Pre event) ->
                event.setNewDamage(SuitEvents.explosionDamage(
                        event.getEntity(), event.getSource(), event.getNewDamage())));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                NuclearCommand.register(event.getDispatcher()));
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // "7" is the version string passed to NeoForge's registrar for every payload below.
        PayloadRegistrar registrar = event.registrar("7");
        for (ModNetwork.Serverbound<?> packet : ModNetwork.SERVERBOUND) {
            serverbound(registrar, packet);
        }
        for (ModNetwork.Clientbound<?> packet : ModNetwork.CLIENTBOUND) {
            clientbound(registrar, packet);
        }
    }

    /**
     * Binding T ties one entry's type, codec and handler together, so the handler gets the decoded
     * payload without a cast.
     */
    private static <T extends CustomPacketPayload> void serverbound(PayloadRegistrar registrar,
                                                                    ModNetwork.Serverbound<T> packet) {
        registrar.playToServer(packet.type(), packet.codec(), (payload, context) ->
                context.enqueueWork(() -> {
                    Player contextPlayer = context.player();
                    // A payload whose context player is not a ServerPlayer is dropped without
                    // calling the handler.
                    if (contextPlayer instanceof ServerPlayer player) {
                        packet.handler().accept(payload, player);
                    }
                }));
    }

    private static <T extends CustomPacketPayload> void clientbound(PayloadRegistrar registrar,
                                                                    ModNetwork.Clientbound<T> packet) {
        // Client handlers take only the payload, since no sending player is passed on this side.
        registrar.playToClient(packet.type(), packet.codec(), (payload, context) ->
                context.enqueueWork(() -> packet.handler().accept(payload)));
    }
}
