// Stand-in of Fabric API: ready-made biome selectors for BiomeModifications.
package net.fabricmc.fabric.api.biome.v1;

import java.util.function.Predicate;

public final class BiomeSelectors {

    private BiomeSelectors() {}

    /**
     * Every biome that generates in the overworld. The stand-in world is one flat overworld, so
     * every biome it has passes.
     */
    public static Predicate<BiomeSelectionContext> foundInOverworld() {
        return new Predicate<>() {
            @Override
            public boolean test(BiomeSelectionContext context) {
                return true;
            }

            @Override
            public String toString() {
                return "foundInOverworld";
            }
        };
    }
}
