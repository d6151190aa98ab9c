// Stand-in of Minecraft: the direction of a redstone update (not tracked here; neighbours get null).
package net.minecraft.world.level.redstone;

public final class Orientation {
    private Orientation() {
    }
}
