// Stand-in of Minecraft: a placed world-generation feature (only named by key here; features are not generated).
package net.minecraft.world.level.levelgen.placement;

public final class PlacedFeature {
    private PlacedFeature() {
    }
}
