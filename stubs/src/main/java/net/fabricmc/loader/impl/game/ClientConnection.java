// Stand-in of Minecraft: the in-process connection between the server and the headless client.
package net.fabricmc.loader.impl.game;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.impl.networking.PlayTransport;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * What the game's network connection does for one local player, without sockets: mod payloads
 * are encoded by their codecs into frames and decoded on the other side (server-bound ones on the
 * server's turn, client-bound ones on the client's), packets the server sends are applied on the
 * client's turn, and each client tick the {@link ClientMirror} brings the client level in step
 * with the server level (entities added, moved and removed, synched data, blocks, block entities).
 */
public final class ClientConnection {

    private final StandInGame game;
    private final MinecraftServer server;
    private ServerPlayer player;
    private final Deque<byte[]> toServer = new ArrayDeque<>();
    private final Deque<byte[]> toClient = new ArrayDeque<>();
    private final Deque<Packet<?>> packets = new ArrayDeque<>();
    private ClientMirror mirror;
    private boolean connected;

    ClientConnection(StandInGame game, MinecraftServer server, ServerPlayer player) {
        this.game = game;
        this.server = server;
        this.player = player;
    }

    /** Makes the client ({@code Minecraft.getInstance()}), before the client entrypoints run. */
    static void createClient() {
        ClientMirror.createClient();
    }

    public ClientMirror mirror() {
        return mirror;
    }

    /** The player's client joins: it gets the level and its own player, and payloads start to flow. */
    void join() {
        mirror = new ClientMirror(server.overworld(), player);
        mirror.join();
        PlayTransport.toClient = (target, frame) -> {
            if (target == player) {
                synchronized (toClient) {
                    toClient.add(frame);
                }
            }
        };
        PlayTransport.toServer = frame -> {
            synchronized (toServer) {
                toServer.add(frame);
            }
        };
        connected = true;
    }

    /** The player respawned as a new server player: the client gets a new local player for it. */
    void respawned(ServerPlayer fresh) {
        player = fresh;
        mirror.respawned(fresh);
    }

    /** A packet the server sent to this player; applied on the client's next turn. */
    void receive(Packet<?> packet) {
        synchronized (packets) {
            packets.add(packet);
        }
    }

    /** The server's turn: payloads the client sent are decoded and handled. */
    void serverTasks() {
        if (connected) {
            mirror.sendVehicleMove();
        }
        for (byte[] frame : drain(toServer)) {
            try {
                PlayTransport.deliverToServer(player, frame);
            } catch (RuntimeException e) {
                game.print("Error handling payload " + PlayTransport.frameType(frame) + " on the server: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * One client turn: what came from the server is handled (as the game's client does before
     * its tick), then the client ticks ({@code Minecraft.tick()}: start-of-tick listeners, the
     * level, end-of-tick listeners).
     */
    void tick() {
        if (!connected) {
            return;
        }
        mirror.sync();
        for (Packet<?> packet : drain(packets)) {
            try {
                mirror.apply(packet);
            } catch (RuntimeException e) {
                game.print("Error handling packet " + packet.getClass().getSimpleName() + " on the client: " + e);
                e.printStackTrace();
            }
        }
        for (byte[] frame : drain(toClient)) {
            try {
                PlayTransport.deliverToClient(frame);
            } catch (RuntimeException e) {
                game.print("Error handling payload " + PlayTransport.frameType(frame) + " on the client: " + e);
                e.printStackTrace();
            }
        }
        mirror.tickClient();
    }

    /** The client leaves: the disconnect listeners run and payloads stop. */
    void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mirror.packetListener(), Minecraft.getInstance());
        PlayTransport.toClient = (target, frame) -> {};
        PlayTransport.toServer = frame -> {};
        mirror.leave();
    }

    private static <T> List<T> drain(Deque<T> queue) {
        synchronized (queue) {
            List<T> out = new ArrayList<>(queue);
            queue.clear();
            return out;
        }
    }
}
