// Stand-in of Minecraft: the codec of chat components (a plain string, or a map with text/translate, with, extra and formats).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import net.minecraft.ChatFormatting;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(write(ops, input));
        }

        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(c -> Pair.of(c, ops.empty()));
        }
    };

    private ComponentSerialization() {
    }

    private static <T> T write(DynamicOps<T> ops, Component component) {
        if (!(component instanceof MutableComponent c)) {
            // A component that is not a MutableComponent is written as its plain text only, unlike
            // Minecraft, which keeps its contents and style.
            return ops.createString(component.getString());
        }
        if (c.contents() instanceof MutableComponent.Literal literal && c.siblings().isEmpty() && c.formats().isEmpty()) {
            return ops.createString(literal.value());
        }
        Map<T, T> map = new java.util.LinkedHashMap<>();
        if (c.contents() instanceof MutableComponent.Translatable t) {
            map.put(ops.createString("translate"), ops.createString(t.key()));
            if (t.args().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object a : t.args()) {
                    // Non-component arguments are all written as strings, where Minecraft keeps
                    // numbers and booleans as such.
                    args.add(a instanceof Component ac ? write(ops, ac) : ops.createString(String.valueOf(a)));
                }
                map.put(ops.createString("with"), ops.createList(args.stream()));
            }
        } else {
            map.put(ops.createString("text"), ops.createString(c.contents().text()));
        }
        for (ChatFormatting f : c.formats()) {
            String name = f.name().toLowerCase(Locale.ROOT);
            if (f.ordinal() <= ChatFormatting.WHITE.ordinal()) {
                map.put(ops.createString("color"), ops.createString(name));
            } else {
                map.put(ops.createString(name), ops.createBoolean(true));
            }
        }
        if (!c.siblings().isEmpty()) {
            map.put(ops.createString("extra"), ops.createList(c.siblings().stream().map(s -> write(ops, s))));
        }
        return ops.createMap(map);
    }

    private static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
        DataResult<String> string = ops.getStringValue(input);
        if (string.isSuccess()) {
            return DataResult.success(Component.literal(string.getOrThrow()));
        }
        DataResult<MapLike<T>> mapResult = ops.getMap(input);
        if (mapResult.isError()) {
            return DataResult.error(() -> "Not a component: " + input);
        }
        MapLike<T> map = mapResult.getOrThrow();
        MutableComponent out;
        T translate = map.get("translate");
        if (translate != null) {
            String key = ops.getStringValue(translate).result().orElse("");
            List<Object> args = new ArrayList<>();
            T with = map.get("with");
            if (with != null) {
                for (T a : ops.getStream(with).result().orElse(Stream.empty()).toList()) {
                    args.add(read(ops, a).result().map(Object.class::cast).orElse(""));
                }
            }
            out = Component.translatable(key, args.toArray());
        } else {
            T text = map.get("text");
            // A map with neither translate nor text, or with unreadable values, gives an empty or
            // partial component here, not the decode error Minecraft returns.
            out = Component.literal(text == null ? "" : ops.getStringValue(text).result().orElse(""));
        }
        T color = map.get("color");
        if (color != null) {
            ops.getStringValue(color).result().ifPresent(name -> {
                for (ChatFormatting f : ChatFormatting.values()) {
                    if (f.name().equalsIgnoreCase(name)) {
                        out.withStyle(f);
                    }
                }
            });
        }
        for (ChatFormatting f : ChatFormatting.values()) {
            T flag = map.get(f.name().toLowerCase(Locale.ROOT));
            if (f.ordinal() > ChatFormatting.WHITE.ordinal() && flag != null
                    && ops.getNumberValue(flag).result().map(n -> n.byteValue() != 0).orElse(false)) {
                out.withStyle(f);
            }
        }
        T extra = map.get("extra");
        if (extra != null) {
            for (T e : ops.getStream(extra).result().orElse(Stream.empty()).toList()) {
                read(ops, e).result().ifPresent(out::append);
            }
        }
        return DataResult.success(out);
    }
}
