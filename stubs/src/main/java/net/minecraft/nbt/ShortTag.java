// Stand-in of Minecraft: an NBT short tag.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private ShortTag(short value) {
        super(value, TAG_SHORT, "s");
    }

    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }
}
