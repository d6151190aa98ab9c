// Stand-in of Minecraft: the DynamicOps of NBT tags (codecs read and write CompoundTag & co. through it).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    /** Keeps the number's type (a Byte becomes a ByteTag, an Integer an IntTag, ...); other numbers become a DoubleTag. */
    @Override
    public Tag createNumeric(Number value) {
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        // This always gives a ListTag. Minecraft's NbtOps packs a stream made only of int, long or
        // byte tags into an int, long or byte array tag.
        ListTag list = new ListTag();
        input.filter(t -> t != EndTag.INSTANCE).forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(p -> {
            if (p.getSecond() != EndTag.INSTANCE) {
                tag.put(p.getFirst().asString().orElseThrow(() -> new IllegalArgumentException("Map key is no string: " + p.getFirst())),
                        p.getSecond());
            }
        });
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        List<Tag> out = new ArrayList<>();
        if (input instanceof ListTag list) {
            out.addAll(list);
        } else if (input instanceof IntArrayTag a) {
            for (int v : a.getAsArray()) {
                out.add(IntTag.valueOf(v));
            }
        } else if (input instanceof LongArrayTag a) {
            for (long v : a.getAsArray()) {
                out.add(LongTag.valueOf(v));
            }
        } else if (input instanceof ByteArrayTag a) {
            for (byte v : a.getAsArray()) {
                out.add(ByteTag.valueOf(v));
            }
        } else {
            return DataResult.error(() -> "Not a list: " + input);
        }
        return DataResult.success(out.stream());
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        List<Pair<Tag, Tag>> out = new ArrayList<>();
        for (String key : c.keySet()) {
            out.add(Pair.of(StringTag.valueOf(key), c.get(key)));
        }
        return DataResult.success(out.stream());
    }

    /** NBT to NBT keeps the tags as they are (typed arrays stay arrays). */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            return (U) input;
        }
        return DynamicOps.super.convertTo(outOps, input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
