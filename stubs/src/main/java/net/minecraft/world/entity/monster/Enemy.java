// Stand-in of Minecraft: marks hostile creatures.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
