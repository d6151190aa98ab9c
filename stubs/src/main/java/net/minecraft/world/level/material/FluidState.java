// Stand-in of Minecraft: the fluid in a block (empty for most blocks).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/**
 * Holds only a fluid and an amount, while Minecraft's is a state holder with properties.
 */
public final class FluidState {
    private final Fluid type;
    private final int amount;

    FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return type.isSourceFluid();
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.inTag(tag);
    }

    @Override
    public String toString() {
        return "FluidState{" + type + ", amount=" + amount + "}";
    }
}
