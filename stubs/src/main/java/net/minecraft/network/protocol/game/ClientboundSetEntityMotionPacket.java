// Stand-in of Minecraft: the packet setting an entity's motion on clients.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final Vec3 movement;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.getId(), entity.getDeltaMovement());
    }

    public ClientboundSetEntityMotionPacket(int id, Vec3 movement) {
        this.id = id;
        this.movement = movement;
    }

    public int getId() {
        return id;
    }

    public Vec3 getMovement() {
        return movement;
    }
}
