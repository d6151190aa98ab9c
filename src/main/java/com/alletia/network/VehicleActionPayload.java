/*
 * Sends one weapon request for the ride as a single byte holding the action's ordinal. Decoding
 * maps any byte back onto a valid action rather than rejecting it.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * What the player asks of the ride's weapon. The packet carries only the request, sent as
 * the action's ordinal.
 */
public record VehicleActionPayload(Action action) implements CustomPacketPayload {

    /**
     * The declaration order is the wire format, so reordering or inserting constants changes what
     * existing byte values mean.
     */
    public enum Action {FIRE, PRIMARY, SECONDARY, SALVO}

    public static final CustomPacketPayload.Type<VehicleActionPayload> TYPE =
            new CustomPacketPayload.Type<>(AlleTiaMod.id("vehicle_action"));

    public static final StreamCodec<FriendlyByteBuf, VehicleActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeByte(pkt.action().ordinal()),
            buf -> {
                int ordinal = buf.readByte();
                Action[] actions = Action.values();
                // readByte is signed and floorMod wraps it into range, so -1 becomes 3 (SALVO) and
                // 5 becomes 1 (PRIMARY).
                return new VehicleActionPayload(actions[Math.floorMod(ordinal, actions.length)]);
            });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
