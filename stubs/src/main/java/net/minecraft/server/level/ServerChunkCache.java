// Stand-in of Minecraft: the server level's chunk source (tickets load chunks at once; block changes are collected).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    private static final int MAX_PENDING_CHANGES = 1_000_000;
    private final ServerLevel serverLevel;
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.serverLevel = level;
    }

    /** Keeps the chunks within radius of pos loaded (loading them now); nothing is unloaded here. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                serverLevel.getChunk(pos.x() + dx, pos.z() + dz);
            }
        }
    }

    /** Notes a changed block for the clients. */
    public void blockChanged(BlockPos pos) {
        if (changedBlocks.size() < MAX_PENDING_CHANGES) {
            changedBlocks.add(pos.immutable());
        }
    }

    /** Stand-in helper: the blocks changed since the last call (for the connection to send), then forgets them. */
    public List<BlockPos> takeChangedBlocks() {
        List<BlockPos> list = new ArrayList<>(changedBlocks);
        changedBlocks.clear();
        return list;
    }
}
