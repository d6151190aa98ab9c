// Stand-in of Minecraft: an int drawn uniformly from [min, max].
package net.minecraft.util.valueproviders;

/** Nothing here draws from it, so the stand-in keeps no bounds ({@link #of} only checks them). */
public final class UniformInt extends IntProvider {
    private UniformInt() {
    }

    public static UniformInt of(int minInclusive, int maxInclusive) {
        if (maxInclusive < minInclusive) {
            throw new IllegalArgumentException("Max must be at least min, min_inclusive: " + minInclusive + ", max_inclusive: " + maxInclusive);
        }
        return new UniformInt();
    }
}
