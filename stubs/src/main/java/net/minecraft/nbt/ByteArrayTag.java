// Stand-in of Minecraft: an NBT byte array tag.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] getAsArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public Tag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Elements print bare, as [B;1,2]; Minecraft suffixes each one, as [B;1B,2B].
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            b.append(i == 0 ? "" : ",").append(data[i]);
        }
        return b.append(']').toString();
    }
}
