// Stand-in of the Fabric loader: boots the mod with a server, one operator player and a headless client.
package net.fabricmc.loader.impl.game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.ModEntrypoints;
import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * The start, callable from Java: {@link #start(Path)} boots everything once per JVM,
 * {@link #tick(int)} advances server and client, {@link #command(String)} runs a command as the
 * player and returns the lines it printed.
 *
 * <p>Order, as the loader and the game do it: the "main" entrypoints, the client
 * ({@code Minecraft.getInstance()}) and the "client" entrypoints, then the server with its flat
 * overworld (its dispatcher is built, firing the command registration callback), the operator
 * player joins and the client connects to it.
 */
public final class StandInGame {

    public static final String PLAYER_NAME = "Player";
    /** The operator level of the player (4: owner, as the host of a game with cheats on). */
    public static final int OPERATOR_LEVEL = 4;

    private static StandInGame instance;

    private final Path gameDir;
    private final MinecraftServer server;
    private ServerPlayer player;
    private final ClientConnection client;
    private final List<String> log = new ArrayList<>();
    private Consumer<String> output = line -> {};
    private boolean stopped;
    private boolean deathReported;
    private final Map<String, Integer> errorsSeen = new HashMap<>();

    private StandInGame(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.gameDir.resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot create the game folder " + this.gameDir, e);
        }
        FabricLoader.setGameDir(this.gameDir);
        if (!MixinAgent.isActive()) {
            System.err.println("The mod's mixins are not applied: start the JVM with -javaagent:<stubs.jar>");
        }
        ModEntrypoints.runMain();
        ClientConnection.createClient();
        ModEntrypoints.runClient();
        // The client's first resource load, after the client entrypoints (their reload listeners run).
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(new ResourceManager() {});

        server = new MinecraftServer();
        ServerLevel level = server.overworld();
        player = new ServerPlayer(server, level, PLAYER_NAME);
        player.setPermissionLevel(OPERATOR_LEVEL);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(server, player);
        client = new ClientConnection(this, server, player);
        connection.link(client::receive, this::playerMessage);
        // What the client itself shows its player in chat (the server's messages come through the connection).
        Player.messageSink = (to, message) -> {
            if (to.isLocalPlayer()) playerMessage(message.text(), false);
        };
        WorldSpawn.place(level, player);
        server.getPlayerList().placeNewPlayer(player);
        level.addFreshEntity(player);
        connection.resetPosition();
        client.join();
    }

    /** Boots the game in {@code gameDir} (once per JVM; later calls return the running game). */
    public static synchronized StandInGame start(Path gameDir) {
        if (instance == null || instance.stopped) {
            instance = new StandInGame(gameDir);
        }
        return instance;
    }

    /** The running game, or null before {@link #start}. */
    public static synchronized StandInGame get() {
        return instance;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    public ServerPlayer player() {
        return player;
    }

    public ClientConnection client() {
        return client;
    }

    /** Where printed lines also go (the console sets standard output). */
    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    /** Every line printed since start. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** Advances the game {@code ticks} ticks: each one a server tick, then a client tick. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks && !stopped; i++) {
            guarded("server", client::serverTasks);
            guarded("server", server::tickServer);
            guarded("client", client::tick);
            guarded("server", this::checkDeath);
        }
    }

    /**
     * Runs one step of a tick; an error is printed (its stack trace the first time, then a
     * one-line reminder now and then) and the game goes on.
     */
    private void guarded(String side, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | StackOverflowError e) {
            String key = side + ": " + e;
            int seen = errorsSeen.merge(key, 1, Integer::sum);
            if (seen == 1) {
                print("Error in the " + side + " tick: " + e);
                e.printStackTrace();
            } else if (seen % 100 == 0) {
                print("Error in the " + side + " tick again (" + seen + " times): " + e);
            }
        }
    }

    /**
     * Runs one command line (with or without the leading '/') through the server's dispatcher as
     * the player, and returns the lines printed meanwhile: replies, failures, messages, errors.
     */
    public List<String> command(String line) {
        int from;
        synchronized (this) {
            from = log.size();
        }
        String command = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack source = CommandSourceStack.forPlayer(player, player::sendSystemMessage);
        try {
            ParseResults<CommandSourceStack> parse = server.getCommandDispatcher().parse(command, source);
            int result = server.getCommandDispatcher().execute(parse);
            if (result <= 0 && printedSince(from) == 0) {
                print("(command returned " + result + ")");
            }
        } catch (CommandSyntaxException e) {
            print(e.getMessage());
        } catch (RuntimeException | Error e) {
            print("An unexpected error occurred trying to execute that command: " + e);
            e.printStackTrace();
        }
        synchronized (this) {
            return new ArrayList<>(log.subList(from, log.size()));
        }
    }

    /** Stops the game: the client disconnects, then the server stops and unloads its levels. */
    public void stop() {
        if (stopped) {
            return;
        }
        client.disconnect();
        server.stopServer();
        stopped = true;
    }

    /**
     * A dead player is told so and, after the death animation (20 ticks), respawns at the world
     * spawn as the game does it: a new server player with the same id, name, game mode and
     * operator level, on the same connection; its client gets a new local player.
     */
    private void checkDeath() {
        if (!player.isDeadOrDying()) {
            deathReported = false;
            return;
        }
        if (!deathReported) {
            deathReported = true;
            print(player.getPlainTextName() + " died");
        }
        if (player.deathTime < 20) {
            return;
        }
        ServerPlayer old = player;
        ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, old.getPlainTextName());
        fresh.setId(old.getId());
        fresh.setPermissionLevel(OPERATOR_LEVEL);
        fresh.setGameMode(old.gameMode());
        fresh.connection = old.connection;
        old.connection = null;
        old.remove(Entity.RemovalReason.DISCARDED);
        level.removeEntityFromLevel(old);
        server.getPlayerList().remove(old);
        WorldSpawn.place(level, fresh);
        server.getPlayerList().placeNewPlayer(fresh);
        level.addFreshEntity(fresh);
        player = fresh;
        client.respawned(fresh);
        fresh.connection.respawned(fresh);
        deathReported = false;
        print(fresh.getPlainTextName() + " respawned at the world spawn");
    }

    private synchronized int printedSince(int from) {
        return log.size() - from;
    }

    /** A chat or action-bar line for the player, as its client shows it. */
    void playerMessage(Component message, boolean overlay) {
        print((overlay ? "[action bar] " : "") + message.getString());
    }

    void print(String line) {
        // Legacy formatting codes (section sign and a code) have no meaning on a plain console.
        line = line.replaceAll("\u00a7.", "");
        synchronized (this) {
            log.add(line);
        }
        output.accept(line);
    }
}
