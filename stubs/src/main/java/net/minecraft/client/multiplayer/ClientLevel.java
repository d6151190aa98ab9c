// Stand-in of Minecraft's client: the client's copy of the world, kept in step with the server by the connection.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/** A client-side overworld: blocks, block entities and entities as the connection copies them from the server. */
public class ClientLevel extends Level {

    public ClientLevel() {
        super();
    }

    /** Every entity in the level, in the order they were added. */
    public Iterable<Entity> entitiesForRendering() {
        return allEntities();
    }

    /** Every block entity in the loaded chunks. */
    public List<BlockEntity> blockEntitiesForRendering() {
        List<BlockEntity> found = new ArrayList<>();
        for (LevelChunk chunk : loadedChunks()) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (!blockEntity.isRemoved()) found.add(blockEntity);
            }
        }
        return found;
    }

    /** Particles go to the client's particle engine (through their type's provider, when it has one). */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level == this) {
            minecraft.particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
        }
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
                                         double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }
}
