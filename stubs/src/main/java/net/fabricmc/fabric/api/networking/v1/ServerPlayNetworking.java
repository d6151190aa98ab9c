// Stand-in of Fabric API: server-side play networking (receivers of client payloads, sending to a player).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PlayTransport;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {

    private ServerPlayNetworking() {}

    /**
     * Sets the receiver of a serverbound payload type, which must be registered in
     * {@link PayloadTypeRegistry#serverboundPlay()} first. Returns false (and keeps the old one)
     * when the type already has a receiver.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return PlayTransport.registerServerReceiver(type, handler);
    }

    /**
     * Encodes the payload with the codec of its clientbound type and sends it to the player's client.
     * Throws if the type is not registered in {@link PayloadTypeRegistry#clientboundPlay()}.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PlayTransport.sendToClient(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        /** Runs on the server thread with the decoded payload. */
        void receive(T payload, Context context);
    }

    /** What a serverbound receiver learns about the payload's origin. */
    public interface Context {
        /** The player whose client sent the payload. */
        ServerPlayer player();
    }
}
