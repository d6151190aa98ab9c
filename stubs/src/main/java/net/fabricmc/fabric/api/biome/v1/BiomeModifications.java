// Stand-in of Fabric API: biome modifications (recorded; the flat stand-in world generates no features).
package net.fabricmc.fabric.api.biome.v1;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class BiomeModifications {

    /** One feature added to the selected biomes in one generation step. */
    public record FeatureAddition(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step,
                                  ResourceKey<PlacedFeature> feature) {}

    private static final List<FeatureAddition> FEATURES = Collections.synchronizedList(new ArrayList<>());

    private BiomeModifications() {}

    /** Adds the placed feature to every biome the selector picks, in the given generation step. */
    public static void addFeature(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step,
                                  ResourceKey<PlacedFeature> placedFeatureKey) {
        if (selector == null || step == null || placedFeatureKey == null)
            throw new IllegalArgumentException("addFeature needs a selector, a step and a placed feature key");
        FEATURES.add(new FeatureAddition(selector, step, placedFeatureKey));
    }

    /** Every feature added so far, in order. */
    public static List<FeatureAddition> featureAdditions() {
        synchronized (FEATURES) {
            return List.copyOf(FEATURES);
        }
    }

    /** Where the data file of a placed feature lives: {@code data/<ns>/worldgen/placed_feature/<path>.json}. */
    public static String placedFeatureFile(ResourceKey<PlacedFeature> key) {
        Identifier id = key.identifier();
        return "data/" + id.getNamespace() + "/worldgen/placed_feature/" + id.getPath() + ".json";
    }

    /**
     * Checks, as the game does when it applies the modifications on server start, that every added
     * feature names a placed feature shipped as data on the class path; throws naming the missing ones.
     */
    public static void checkPlacedFeatures() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
            loader = BiomeModifications.class.getClassLoader();
        List<String> missing = new ArrayList<>();
        for (FeatureAddition f : featureAdditions()) {
            String file = placedFeatureFile(f.feature());
            URL url = loader.getResource(file);
            if (url == null)
                missing.add(f.feature().identifier() + " (" + file + ")");
        }
        if (!missing.isEmpty())
            throw new IllegalStateException("Biome modification names unknown placed features: " + missing);
    }
}
