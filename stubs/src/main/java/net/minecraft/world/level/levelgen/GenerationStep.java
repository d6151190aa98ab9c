// Stand-in of Minecraft: the steps of world generation (features are not generated here).
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    private GenerationStep() {
    }

    public enum Decoration {
        UNDERGROUND_ORES
    }
}
