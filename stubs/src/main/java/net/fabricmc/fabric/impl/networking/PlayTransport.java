// Stand-in of Fabric API: the play-payload plumbing between the stand-in server and client (hook for the start).
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * How mod payloads travel. A payload is encoded into a frame (its type id, then the bytes its
 * registered codec writes); the start moves frames between server and client and hands each one
 * back here to be decoded and given to the receiver of its type.
 *
 * <p>The start sets {@link #toClient} and {@link #toServer}, and calls {@link #deliverToServer}
 * on the server thread and {@link #deliverToClient} on the client thread. Until it does, sent
 * frames are dropped (no connection).
 */
public final class PlayTransport {

    /** Carries a frame from the server to the given player's client. Set by the start. */
    public static volatile BiConsumer<ServerPlayer, byte[]> toClient = (player, frame) -> {};

    /** Carries a frame from the client to the server. Set by the start. */
    public static volatile Consumer<byte[]> toServer = frame -> {};

    private static final Map<String, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS =
            new ConcurrentHashMap<>();
    private static final Map<String, ClientPlayNetworking.PlayPayloadHandler<?>> CLIENT_RECEIVERS =
            new ConcurrentHashMap<>();

    /** The receiver context of the client side: the mod reads nothing from it. */
    private static final ClientPlayNetworking.Context CLIENT_CONTEXT = new ClientPlayNetworking.Context() {};

    private PlayTransport() {}

    // ---- registration (called by ServerPlayNetworking / ClientPlayNetworking) ----

    public static <T extends CustomPacketPayload> boolean registerServerReceiver(CustomPacketPayload.Type<T> type,
            ServerPlayNetworking.PlayPayloadHandler<T> handler) {
        return addReceiver(SERVER_RECEIVERS, PayloadTypeRegistry.serverboundPlay(), "serverboundPlay", type, handler);
    }

    public static <T extends CustomPacketPayload> boolean registerClientReceiver(CustomPacketPayload.Type<T> type,
            ClientPlayNetworking.PlayPayloadHandler<T> handler) {
        return addReceiver(CLIENT_RECEIVERS, PayloadTypeRegistry.clientboundPlay(), "clientboundPlay", type, handler);
    }

    /** Adds the receiver of a payload type the registry holds; false when that type had one already. */
    private static <H> boolean addReceiver(Map<String, H> receivers, PayloadTypeRegistry registry, String registryName,
            CustomPacketPayload.Type<?> type, H handler) {
        String id = type.id().toString();
        if (!registry.contains(id))
            throw new IllegalArgumentException("Cannot register a receiver for " + id
                    + ": no such payload type in PayloadTypeRegistry." + registryName + "()");
        return receivers.putIfAbsent(id, handler) == null;
    }

    // ---- sending ----

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        if (player == null)
            throw new IllegalArgumentException("No player to send " + payload + " to");
        byte[] frame = encode(PayloadTypeRegistry.clientboundPlay(), payload);
        toClient.accept(player, frame);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        byte[] frame = encode(PayloadTypeRegistry.serverboundPlay(), payload);
        toServer.accept(frame);
    }

    // ---- receiving (called by the start) ----

    /** Decodes a frame that came from {@code sender}'s client and runs the serverbound receiver of its type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliverToServer(ServerPlayer sender, byte[] frame) {
        Decoded d = decode(PayloadTypeRegistry.serverboundPlay(), frame);
        ServerPlayNetworking.PlayPayloadHandler handler = SERVER_RECEIVERS.get(d.id);
        if (handler == null)
            return; // a registered type nobody listens to on this side
        ServerPlayNetworking.Context context = () -> sender;
        handler.receive(d.payload, context);
    }

    /** Decodes a frame that came from the server and runs the clientbound receiver of its type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliverToClient(byte[] frame) {
        Decoded d = decode(PayloadTypeRegistry.clientboundPlay(), frame);
        ClientPlayNetworking.PlayPayloadHandler handler = CLIENT_RECEIVERS.get(d.id);
        if (handler == null)
            return;
        handler.receive(d.payload, CLIENT_CONTEXT);
    }

    /** The payload type id ({@code namespace:path}) a frame carries. */
    public static String frameType(byte[] frame) {
        ByteBuf raw = Unpooled.wrappedBuffer(frame);
        return readId(raw);
    }

    // ---- frames ----

    @SuppressWarnings("unchecked")
    private static byte[] encode(PayloadTypeRegistry registry, CustomPacketPayload payload) {
        if (payload == null)
            throw new IllegalArgumentException("Cannot send a null payload");
        CustomPacketPayload.Type<? extends CustomPacketPayload> type = payload.type();
        String id = type.id().toString();
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) registry.codec(id);
        if (codec == null)
            throw new IllegalArgumentException("Payload type " + id + " (" + payload.getClass().getName()
                    + ") is not registered in " + registry);
        ByteBuf raw = Unpooled.buffer();
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        raw.writeInt(idBytes.length);
        raw.writeBytes(idBytes);
        codec.encode(new FriendlyByteBuf(raw), payload);
        byte[] frame = new byte[raw.readableBytes()];
        raw.readBytes(frame);
        return frame;
    }

    private static Decoded decode(PayloadTypeRegistry registry, byte[] frame) {
        ByteBuf raw = Unpooled.wrappedBuffer(frame);
        String id = readId(raw);
        StreamCodec<? super FriendlyByteBuf, ? extends CustomPacketPayload> codec = registry.codec(id);
        if (codec == null)
            throw new IllegalStateException("Received payload of unknown type " + id + " (not in " + registry + ")");
        CustomPacketPayload payload = codec.decode(new FriendlyByteBuf(raw));
        if (raw.readableBytes() > 0)
            throw new IllegalStateException("Payload " + id + " was larger than its codec read: "
                    + raw.readableBytes() + " bytes left");
        return new Decoded(id, payload);
    }

    private static String readId(ByteBuf raw) {
        int len = raw.readInt();
        if (len < 0 || len > raw.readableBytes())
            throw new IllegalStateException("Malformed payload frame");
        byte[] idBytes = new byte[len];
        raw.readBytes(idBytes);
        return new String(idBytes, StandardCharsets.UTF_8);
    }

    private record Decoded(String id, CustomPacketPayload payload) {}
}
