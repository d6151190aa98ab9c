// Stand-in of Minecraft: a set of door/trapdoor behaviours (whether hands can open it).
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
}
