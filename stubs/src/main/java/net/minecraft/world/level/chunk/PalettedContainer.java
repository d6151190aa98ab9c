// Stand-in of Minecraft: a 16x16x16 store of values through a palette (single value until written otherwise).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class PalettedContainer<T> {
    private static final int SIZE = 4096;

    private final List<T> palette;
    private final Map<T, Integer> ids;
    /** Palette index per cell (y << 8 | z << 4 | x); null while every cell holds palette entry 0. */
    @Nullable
    private short[] data;

    public PalettedContainer(T value) {
        this.palette = new ArrayList<>();
        this.ids = new IdentityHashMap<>();
        palette.add(value);
        ids.put(value, 0);
    }

    private PalettedContainer(PalettedContainer<T> other) {
        this.palette = new ArrayList<>(other.palette);
        this.ids = new IdentityHashMap<>(other.ids);
        this.data = other.data == null ? null : other.data.clone();
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    public T get(int x, int y, int z) {
        return data == null ? palette.get(0) : palette.get(data[index(x, y, z)]);
    }

    private int idFor(T value) {
        Integer id = ids.get(value);
        if (id == null) {
            id = palette.size();
            palette.add(value);
            ids.put(value, id);
        }
        return id;
    }

    public T getAndSetUnchecked(int x, int y, int z, T value) {
        int i = index(x, y, z);
        int id = idFor(value);
        if (data == null) {
            if (id == 0) {
                return palette.get(0);
            }
            data = new short[SIZE];
        }
        T old = palette.get(data[i]);
        data[i] = (short) id;
        return old;
    }

    public void set(int x, int y, int z, T value) {
        // No lock is taken here; Minecraft's set acquires the container's thread check first.
        getAndSetUnchecked(x, y, z, value);
    }

    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(this);
    }

    public boolean maybeHas(Predicate<T> predicate) {
        for (T value : palette) {
            if (predicate.test(value)) {
                return true;
            }
        }
        return false;
    }

    /** Calls back with each value and how many cells hold it. */
    public void count(CountConsumer<T> consumer) {
        if (data == null) {
            consumer.accept(palette.get(0), SIZE);
            return;
        }
        int[] counts = new int[palette.size()];
        for (short id : data) {
            counts[id]++;
        }
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0) {
                consumer.accept(palette.get(i), counts[i]);
            }
        }
    }

    @FunctionalInterface
    public interface CountConsumer<T> {
        void accept(T value, int count);
    }
}
