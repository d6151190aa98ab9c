// Stand-in of Minecraft: the common type of the numeric NBT tags.
package net.minecraft.nbt;

import java.util.Optional;

public abstract class NumericTag implements Tag {
    private final Number value;
    private final byte id;
    private final String suffix;

    /** value: the boxed number; id: the TAG_* type; suffix: what toString appends to the number ("b", "L", ...). */
    protected NumericTag(Number value, byte id, String suffix) {
        this.value = value;
        this.id = id;
        this.suffix = suffix;
    }

    public Number box() {
        return value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && value.equals(((NumericTag) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value + suffix;
    }
}
