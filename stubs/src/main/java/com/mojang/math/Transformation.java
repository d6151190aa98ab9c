// Stand-in of Minecraft's client: an affine transformation (translation, left rotation, scale, right rotation) and its codec.
package com.mojang.math;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Quaternionfc;

public final class Transformation {
    /**
     * The four parts, each written out in full (the form display entities store):
     * {@code {translation:[x,y,z], left_rotation:[x,y,z,w], scale:[x,y,z], right_rotation:[x,y,z,w]}}.
     */
    public static final Codec<Transformation> EXTENDED_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Transformation t, DynamicOps<T> ops, T prefix) {
            // The prefix is ignored and a new map is returned, unlike Minecraft, whose
            // record-built codec merges the four fields into the given prefix.
            return DataResult.success(ops.createMap(Stream.of(
                    Pair.of(ops.createString("translation"), floats(ops, t.translation.x(), t.translation.y(), t.translation.z())),
                    Pair.of(ops.createString("left_rotation"), floats(ops, t.leftRotation.x(), t.leftRotation.y(),
                            t.leftRotation.z(), t.leftRotation.w())),
                    Pair.of(ops.createString("scale"), floats(ops, t.scale.x(), t.scale.y(), t.scale.z())),
                    Pair.of(ops.createString("right_rotation"), floats(ops, t.rightRotation.x(), t.rightRotation.y(),
                            t.rightRotation.z(), t.rightRotation.w())))));
        }

        @Override
        public <T> DataResult<Pair<Transformation, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                float[] translation = read(ops, map, "translation", 3);
                // Both rotations are read only as a list of four numbers, unlike Minecraft, which
                // also accepts an object with an angle and an axis for left_rotation and
                // right_rotation.
                float[] left = read(ops, map, "left_rotation", 4);
                float[] scale = read(ops, map, "scale", 3);
                float[] right = read(ops, map, "right_rotation", 4);
                if (translation == null || left == null || scale == null || right == null) {
                    return DataResult.error(() -> "Not a transformation: " + input);
                }
                return DataResult.success(Pair.of(new Transformation(
                        new Vector3f(translation[0], translation[1], translation[2]),
                        new Quaternionf(left[0], left[1], left[2], left[3]).normalize(),
                        new Vector3f(scale[0], scale[1], scale[2]),
                        new Quaternionf(right[0], right[1], right[2], right[3]).normalize()), input));
            });
        }

        private <T> T floats(DynamicOps<T> ops, float... values) {
            Stream.Builder<T> list = Stream.builder();
            for (float v : values) list.add(ops.createFloat(v));
            return ops.createList(list.build());
        }

        @Nullable
        private <T> float[] read(DynamicOps<T> ops, MapLike<T> map, String key, int size) {
            T value = map.get(key);
            if (value == null) return null;
            List<T> items = ops.getStream(value).result().map(Stream::toList).orElse(null);
            if (items == null || items.size() != size) return null;
            float[] out = new float[size];
            for (int i = 0; i < size; i++) {
                Number n = ops.getNumberValue(items.get(i)).result().orElse(null);
                if (n == null) return null;
                out[i] = n.floatValue();
            }
            return out;
        }
    };

    private final Vector3fc translation;
    private final Quaternionfc leftRotation;
    private final Vector3fc scale;
    private final Quaternionfc rightRotation;

    /** A null part is the identity (no translation, no rotation, scale 1). */
    public Transformation(@Nullable Vector3fc translation, @Nullable Quaternionfc leftRotation,
                          @Nullable Vector3fc scale, @Nullable Quaternionfc rightRotation) {
        this.translation = translation != null ? new Vector3f(translation) : new Vector3f();
        this.leftRotation = leftRotation != null ? new Quaternionf(leftRotation) : new Quaternionf();
        this.scale = scale != null ? new Vector3f(scale) : new Vector3f(1.0F, 1.0F, 1.0F);
        this.rightRotation = rightRotation != null ? new Quaternionf(rightRotation) : new Quaternionf();
    }
}
