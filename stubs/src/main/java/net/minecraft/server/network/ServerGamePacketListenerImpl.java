// Stand-in of Minecraft: a player's play connection on the server side (packets out, commands in).
package net.minecraft.server.network;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server end of the in-process connection. Packets and messages go to whatever the start
 * linked in ({@link #link}); until then they are dropped, as with no client.
 */
public class ServerGamePacketListenerImpl {
    private Consumer<Packet<?>> packets = p -> {};
    private BiConsumer<Component, Boolean> messages = (m, overlay) -> {};

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        player.connection = this;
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
        fresh.connection = this;
    }

    /** Takes the player's current position as the accepted one (no movement is checked here). */
    public void resetPosition() {
    }
}
