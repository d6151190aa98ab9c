// Stand-in of Minecraft: the packet telling clients that an entity had an event (a one-byte id).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public final class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final byte eventId;

    public ClientboundEntityEventPacket(Entity entity, byte eventId) {
        this.entityId = entity.getId();
        this.eventId = eventId;
    }

    public int getEntityId() {
        return entityId;
    }

    public byte getEventId() {
        return eventId;
    }
}
