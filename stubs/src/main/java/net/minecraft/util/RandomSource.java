// Stand-in of Minecraft: a source of random numbers.
package net.minecraft.util;

import java.util.Random;

/**
 * This stub offers fewer draws than Minecraft's RandomSource, which can also fork, reseed and give
 * ints in a range.
 */
public interface RandomSource {
    static RandomSource create() {
        return new Impl(new Random());
    }

    static RandomSource create(long seed) {
        return new Impl(new Random(seed));
    }

    /** Uniform in [0, bound). */
    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    final class Impl implements RandomSource {
        private final Random random;

        Impl(Random random) {
            this.random = random;
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
