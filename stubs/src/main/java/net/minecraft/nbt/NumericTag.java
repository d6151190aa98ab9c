// Stand-in of Minecraft: the common type of the numeric NBT tags.
package net.minecraft.nbt;

import java.util.Optional;

public abstract class NumericTag implements Tag {
    public abstract Number box();

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(box());
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && box().equals(((NumericTag) o).box());
    }

    @Override
    public int hashCode() {
        return box().hashCode();
    }
}
