// Stand-in of Minecraft: the chunk, block and block-entity packets of the connection, applied to the client level.
package net.fabricmc.loader.impl.game;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The chunk map's part of the connection: chunks within {@link #VIEW_DISTANCE} of the player are
 * sent whole (sections and block entities), later block changes in sent chunks are sent one by
 * one with the update packet of any block entity there, as the game's chunk holders do.
 */
final class ClientWorld {

    /** Chunks sent around the player, in each direction. */
    static final int VIEW_DISTANCE = 8;

    private final ServerLevel server;
    private final ClientLevel client;
    private final Set<Long> sent = new HashSet<>();

    ClientWorld(ServerLevel server, ClientLevel client) {
        this.server = server;
        this.client = client;
    }

    /** The chunks around the player the client does not have yet. */
    void sendChunksAround(ServerPlayer player) {
        int cx = player.blockPosition().getX() >> 4;
        int cz = player.blockPosition().getZ() >> 4;
        for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
            for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) {
                long key = ChunkPos.pack(cx + dx, cz + dz);
                if (!sent.contains(key)) {
                    sent.add(key);
                    sendChunk(cx + dx, cz + dz);
                }
            }
        }
    }

    /** The level-chunk packet: copies of the sections, heightmaps and block entities of a server chunk. */
    private void sendChunk(int cx, int cz) {
        LevelChunk from = server.getChunk(cx, cz);
        LevelChunk to = client.getChunk(cx, cz);
        for (BlockPos pos : new ArrayList<>(to.getBlockEntities().keySet())) {
            to.removeBlockEntity(pos);
        }
        LevelChunkSection[] source = from.getSections();
        LevelChunkSection[] target = to.getSections();
        for (int i = 0; i < target.length && i < source.length; i++) {
            target[i] = new LevelChunkSection(source[i].getStates().copy());
        }
        for (Heightmap.Types type : Heightmap.Types.values()) {
            to.getOrCreateHeightmapUnprimed(type).prime();
        }
        for (BlockEntity be : new ArrayList<>(from.getBlockEntities().values())) {
            addBlockEntity(be);
        }
    }

    /** A block entity as the chunk packet carries it: type, position and update tag. */
    private void addBlockEntity(BlockEntity serverBe) {
        BlockPos pos = serverBe.getBlockPos();
        BlockState state = client.getBlockState(pos);
        BlockEntity be = client.getBlockEntity(pos);
        if (be == null || be.getType() != serverBe.getType()) {
            if (!serverBe.getType().isValid(state)) {
                return;
            }
            be = serverBe.getType().create(pos, state);
            if (be == null) {
                return;
            }
            client.setBlockEntity(be);
        }
        be.loadFromTag(serverBe.getUpdateTag(server.registryAccess()), client.registryAccess());
    }

    /** Block-update packets for the blocks the server changed, plus their block entities' update packets. */
    void sendBlockChanges(Consumer<Packet<?>> packets) {
        client.setGameTime(server.getGameTime());
        client.setRainLevel(server.getRainLevel(1.0F));
        for (BlockPos pos : server.getChunkSource().takeChangedBlocks()) {
            if (!sent.contains(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) {
                continue;
            }
            BlockState state = server.getBlockState(pos);
            if (client.getBlockState(pos) != state) {
                // As the client applies a server-verified block: neighbours and clients told, shape known.
                client.setBlock(pos, state, 19);
            }
            if (state.hasBlockEntity()) {
                BlockEntity be = server.getBlockEntity(pos);
                if (be != null) {
                    Packet<?> update = be.getUpdatePacket();
                    if (update != null) {
                        packets.accept(update);
                    }
                }
            }
        }
    }

    /** The block-entity data packet: the client's block entity there loads the tag. */
    void blockEntityData(ClientboundBlockEntityDataPacket data) {
        BlockEntity be = client.getBlockEntity(data.getPos());
        if (be == null && data.getType().isValid(client.getBlockState(data.getPos()))) {
            be = data.getType().create(data.getPos(), client.getBlockState(data.getPos()));
            if (be != null) {
                client.setBlockEntity(be);
            }
        }
        if (be != null && be.getType() == data.getType() && data.getTag() != null && !data.getTag().isEmpty()) {
            be.loadFromTag(data.getTag(), client.registryAccess());
        }
    }
}
