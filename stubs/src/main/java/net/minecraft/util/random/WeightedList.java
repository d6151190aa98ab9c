// Stand-in of Minecraft: a list of values with weights, picked at random by weight.
package net.minecraft.util.random;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

public final class WeightedList<E> {
    private final List<E> values;
    private final List<Integer> weights;
    private final int total;

    private WeightedList(List<E> values, List<Integer> weights) {
        this.values = List.copyOf(values);
        this.weights = List.copyOf(weights);
        int sum = 0;
        for (int w : weights) {
            sum += w;
        }
        this.total = sum;
    }

    public static <E> Builder<E> builder() {
        return new Builder<>();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Optional<E> getRandom(RandomSource random) {
        if (total <= 0) {
            return Optional.empty();
        }
        int pick = random.nextInt(total);
        for (int i = 0; i < values.size(); i++) {
            pick -= weights.get(i);
            if (pick < 0) {
                return Optional.of(values.get(i));
            }
        }
        return Optional.empty();
    }

    public static final class Builder<E> {
        private final List<E> values = new ArrayList<>();
        private final List<Integer> weights = new ArrayList<>();

        /** Adds the value with weight 1. */
        public Builder<E> add(E value) {
            return add(value, 1);
        }

        public Builder<E> add(E value, int weight) {
            values.add(value);
            weights.add(weight);
            return this;
        }

        public WeightedList<E> build() {
            return new WeightedList<>(values, weights);
        }
    }
}
