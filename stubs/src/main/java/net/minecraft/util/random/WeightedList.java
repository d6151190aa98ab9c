// Stand-in of Minecraft: a list of values with weights, picked at random by weight.
package net.minecraft.util.random;

/** Nothing here picks from the list, so the stand-in keeps no values. */
public final class WeightedList<E> {
    private WeightedList() {
    }

    public static <E> Builder<E> builder() {
        return new Builder<>();
    }

    public static final class Builder<E> {
        /** Adds the value with weight 1. */
        public Builder<E> add(E value) {
            return add(value, 1);
        }

        public Builder<E> add(E value, int weight) {
            return this;
        }

        public WeightedList<E> build() {
            return new WeightedList<>();
        }
    }
}
