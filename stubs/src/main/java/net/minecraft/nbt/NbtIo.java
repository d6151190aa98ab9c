// Stand-in of Minecraft: reads and writes NBT in its binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /** Writes the compound as an unnamed root compound. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    /** Reads a root compound written by write. */
    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return (CompoundTag) readPayload(type, in, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag.getId()) {
            case Tag.TAG_END -> {
            }
            case Tag.TAG_BYTE -> out.writeByte(((NumericTag) tag).box().byteValue());
            case Tag.TAG_SHORT -> out.writeShort(((NumericTag) tag).box().shortValue());
            case Tag.TAG_INT -> out.writeInt(((NumericTag) tag).box().intValue());
            case Tag.TAG_LONG -> out.writeLong(((NumericTag) tag).box().longValue());
            case Tag.TAG_FLOAT -> out.writeFloat(((NumericTag) tag).box().floatValue());
            case Tag.TAG_DOUBLE -> out.writeDouble(((NumericTag) tag).box().doubleValue());
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] a = ((ByteArrayTag) tag).getAsArray();
                out.writeInt(a.length);
                out.write(a);
            }
            case Tag.TAG_STRING -> out.writeUTF(((StringTag) tag).value());
            case Tag.TAG_LIST -> {
                ListTag list = (ListTag) tag;
                byte elementType = list.isEmpty() ? Tag.TAG_END : list.get(0).getId();
                boolean mixed = false;
                for (Tag t : list) {
                    mixed |= t.getId() != elementType;
                }
                if (mixed) {
                    // Mixed lists are written as lists of compounds, each element wrapped under "".
                    out.writeByte(Tag.TAG_COMPOUND);
                    out.writeInt(list.size());
                    for (Tag t : list) {
                        // Minecraft wraps a compound whose only key is "" and leaves an empty one
                        // as it is, so both read back unchanged. This stub wraps only empty
                        // compounds, so a compound holding just "" is read back as its inner tag.
                        CompoundTag wrap = t instanceof CompoundTag c && !c.isEmpty() ? c : wrap(t);
                        writePayload(wrap, out);
                    }
                } else {
                    out.writeByte(elementType);
                    out.writeInt(list.size());
                    for (Tag t : list) {
                        writePayload(t, out);
                    }
                }
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = (CompoundTag) tag;
                for (String key : c.keySet()) {
                    Tag t = c.get(key);
                    out.writeByte(t.getId());
                    out.writeUTF(key);
                    writePayload(t, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = ((IntArrayTag) tag).getAsArray();
                out.writeInt(a.length);
                for (int v : a) {
                    out.writeInt(v);
                }
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] a = ((LongArrayTag) tag).getAsArray();
                out.writeInt(a.length);
                for (long v : a) {
                    out.writeLong(v);
                }
            }
            default -> throw new IOException("Unknown tag type " + tag.getId());
        }
    }

    private static CompoundTag wrap(Tag t) {
        CompoundTag c = new CompoundTag();
        c.put("", t);
        return c;
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        // Throws IOException here, while Minecraft's reader throws its unchecked
        // NbtAccounterException once the depth passes 512.
        if (depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) {
                    Tag t = readPayload(elementType, in, depth + 1);
                    // Unwrap elements of mixed lists.
                    if (t instanceof CompoundTag c && c.size() == 1 && c.contains("")) {
                        t = c.get("");
                    }
                    list.add(t);
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    c.put(key, readPayload(t, in, depth + 1));
                }
                return c;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return new LongArrayTag(a);
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }
}
