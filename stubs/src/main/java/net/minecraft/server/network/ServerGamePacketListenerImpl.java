// Stand-in of Minecraft: a player's play connection on the server side (packets out, commands in).
package net.minecraft.server.network;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The server end of the in-process connection. Packets and messages go to whatever the start
 * linked in ({@link #link}); until then they are dropped, as with no client.
 */
public class ServerGamePacketListenerImpl {

    public ServerPlayer player;
    private Consumer<Packet<?>> packets = p -> {};
    private BiConsumer<Component, Boolean> messages = (m, overlay) -> {};
    /** Where the server last accepted the player to be (movement checks start from here). */
    private Vec3 lastGoodPosition = Vec3.ZERO;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.player = player;
        player.connection = this;
        resetPosition();
    }

    /** Connects this end to a client: where packets and player messages are delivered. */
    public void link(Consumer<Packet<?>> packets, BiConsumer<Component, Boolean> messages) {
        this.packets = packets;
        this.messages = messages;
    }

    public void send(Packet<?> packet) {
        packets.accept(packet);
    }

    /** A chat line ({@code overlay} false) or an action-bar line ({@code overlay} true) for this player. */
    public void sendSystemMessage(Component message, boolean overlay) {
        messages.accept(message, overlay);
    }

    /** After a respawn the connection serves the new server player. */
    public void respawned(ServerPlayer fresh) {
        this.player = fresh;
        fresh.connection = this;
        resetPosition();
    }

    /** Takes the player's current position as the accepted one. */
    public void resetPosition() {
        lastGoodPosition = player.position();
    }

    /** Runs once per server tick after the levels. */
    public void tick() {
        resetPosition();
    }
}
