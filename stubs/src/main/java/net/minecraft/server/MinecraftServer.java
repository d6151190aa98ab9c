// Stand-in of Minecraft: the server (its levels, players, command dispatcher and tick).
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;

/**
 * One overworld (flat, made by the level), a player list and a command dispatcher. Each
 * {@link #tickServer()} ticks every level and fires the end-of-level-tick event after each.
 */
public class MinecraftServer {

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private boolean running = true;
    /** Smoothed milliseconds per tick (exponential average over about 100 ticks). */
    private float smoothedTickMillis;

    public MinecraftServer() {
        // The data-driven registries are filled from the data packs as the server starts.
        DamageTypes.loadDataPacks();
        // Biome modifications are applied to the worldgen data as the server starts.
        BiomeModifications.checkPlacedFeatures();
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
        levels.put(Level.OVERWORLD, overworld);
        // The dispatcher is built once the levels exist, as the game's resources load.
        CommandBuildContext context = new CommandBuildContext() {
        };
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, Commands.CommandSelection.INTEGRATED);
    }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() {
        return dispatcher;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    /** Milliseconds a tick took, averaged over recent ticks. */
    public float getCurrentSmoothedTickTime() {
        return smoothedTickMillis;
    }

    /** One server tick: every level ticks, then its end-of-level-tick listeners run. */
    public void tickServer() {
        if (!running) {
            return;
        }
        long start = System.nanoTime();
        RuntimeException failure = null;
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            // A failing step does not keep the others from running; the first failure is rethrown.
            try {
                level.tick(() -> true);
            } catch (RuntimeException e) {
                failure = failure == null ? e : failure;
            }
            try {
                ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
            } catch (RuntimeException e) {
                failure = failure == null ? e : failure;
            }
        }
        float millis = (System.nanoTime() - start) / 1_000_000.0F;
        smoothedTickMillis = smoothedTickMillis * 0.99F + millis * 0.01F;
        if (failure != null) {
            throw failure;
        }
    }

    /** Stops the server: the stopping listeners run, then each level is unloaded. */
    public void stopServer() {
        if (!running) {
            return;
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerList.removeAll();
        List<ServerLevel> all = new ArrayList<>(levels.values());
        for (ServerLevel level : all) {
            ServerLevelEvents.UNLOAD.invoker().onLevelUnload(this, level);
        }
        running = false;
    }
}
