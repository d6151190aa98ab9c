// Stand-in of Minecraft: a fluid type (water, lava, empty).
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final boolean source;
    private final Set<TagKey<Fluid>> tags = new HashSet<>();
    private final FluidState defaultState;

    Fluid(String name, boolean source, int amount) {
        this.name = name;
        this.source = source;
        this.defaultState = new FluidState(this, amount);
    }

    void addTag(TagKey<Fluid> tag) {
        tags.add(tag);
    }

    /**
     * Membership is only what Fluids adds at class setup, not tags loaded from data as in
     * Minecraft.
     */
    boolean inTag(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    boolean isSourceFluid() {
        return source;
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Fluid{minecraft:" + name + "}";
    }
}
