// Stand-in of Fabric API: client-side play networking (receivers of server payloads, sending to the server).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.PlayTransport;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {

    private ClientPlayNetworking() {}

    /**
     * Sets the receiver of a clientbound payload type, which must be registered in
     * {@code PayloadTypeRegistry.clientboundPlay()} first. Returns false (and keeps the old one) when
     * the type already has a receiver.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return PlayTransport.registerClientReceiver(type, handler);
    }

    /**
     * Encodes the payload with the codec of its serverbound type and sends it to the server.
     * Throws if the type is not registered in {@code PayloadTypeRegistry.serverboundPlay()}.
     */
    public static void send(CustomPacketPayload payload) {
        PlayTransport.sendToServer(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        /** Runs on the client thread with the decoded payload. */
        void receive(T payload, Context context);
    }

    /** What a clientbound receiver learns about the payload's origin (nothing the mod reads). */
    public interface Context {
    }
}
