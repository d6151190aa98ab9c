// Stand-in of Fabric API: what a biome selector is shown about a biome (nothing it reads here: one flat overworld).
package net.fabricmc.fabric.api.biome.v1;

public interface BiomeSelectionContext {
}
