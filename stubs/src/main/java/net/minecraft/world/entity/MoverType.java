// Stand-in of Minecraft: what moves an entity in Entity.move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
