/*
 * Carries an Assembly Table button press from the client. It holds the table position, an action
 * and a warhead id. The codec writes the action as its enum ordinal, so the declaration order of
 * Action is part of the wire format.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Assembly Table button press: build or blueprint action for the given warhead. */
public record AssemblyActionPayload(BlockPos table, Action action, String warhead) implements CustomPacketPayload {
    public static final Type<AssemblyActionPayload> TYPE = new Type<>(AlleTiaMod.id("assembly_action"));
    public static final StreamCodec<FriendlyByteBuf, AssemblyActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> { buf.writeBlockPos(pkt.table()); buf.writeVarInt(pkt.action().ordinal()); buf.writeUtf(pkt.warhead(), 128); },
            buf -> new AssemblyActionPayload(buf.readBlockPos(), Action.values()[Math.floorMod(buf.readVarInt(), Action.values().length)], buf.readUtf(128)));
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public enum Action { BUILD, BLUEPRINT }
}
