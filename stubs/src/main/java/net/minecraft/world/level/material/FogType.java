// Stand-in of Minecraft: what the camera is inside of, for fog.
package net.minecraft.world.level.material;

public enum FogType {
    WATER,
    NONE
}
