// Stand-in of Fabric API: the table of play payload types and the codec each is sent with, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.jetbrains.annotations.Nullable;

public final class PayloadTypeRegistry {

    private static final PayloadTypeRegistry SERVERBOUND_PLAY = new PayloadTypeRegistry("serverbound play");
    private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry("clientbound play");

    private final String name;
    private final Map<String, StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload>> codecs =
            new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    /** Payloads a client sends to the server during play. */
    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    /** Payloads the server sends to a client during play. */
    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    /** Registers a payload type with the codec that writes and reads it; a type may be registered once. */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super FriendlyByteBuf, T> codec) {
        String id = type.id().toString();
        if (codec == null)
            throw new IllegalArgumentException("No codec given for " + name + " payload type " + id);
        if (codecs.putIfAbsent(id, codec) != null)
            throw new IllegalArgumentException("Payload type " + id + " is already registered for " + name);
    }

    /** The codec registered for the payload type with this id ({@code namespace:path}), or null. */
    @Nullable
    public StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload> codec(String id) {
        return codecs.get(id);
    }

    /** Whether a payload type with this id ({@code namespace:path}) is registered. */
    public boolean contains(String id) {
        return codecs.containsKey(id);
    }

    @Override
    public String toString() {
        return "PayloadTypeRegistry[" + name + "]";
    }
}
