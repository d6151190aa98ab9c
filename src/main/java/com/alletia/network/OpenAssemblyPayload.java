/*
 * Sends one block position from the server to the client. The codec writes it with writeBlockPos
 * and reads it back with readBlockPos. ModNetwork's client table passes pos to
 * AssemblyTableScreen.open.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: open the bench screen at this table. */
public record OpenAssemblyPayload(BlockPos pos) implements CustomPacketPayload {
    /**
     * The id is built by AlleTiaMod.id under the name open_assembly; both sides must register the
     * same id for the packet to match.
     */
    public static final Type<OpenAssemblyPayload> TYPE =
            new Type<>(AlleTiaMod.id("open_assembly"));

    public static final StreamCodec<FriendlyByteBuf, OpenAssemblyPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> buf.writeBlockPos(p.pos()),
                    buf -> new OpenAssemblyPayload(buf.readBlockPos()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
