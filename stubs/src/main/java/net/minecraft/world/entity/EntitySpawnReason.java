// Stand-in of Minecraft: why an entity is created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    COMMAND,
    SPAWN_ITEM_USE,
    EVENT,
    LOAD,
    TRIGGERED
}
