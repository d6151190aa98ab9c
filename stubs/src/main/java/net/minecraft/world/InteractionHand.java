// Stand-in of Minecraft: the hand a player uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
