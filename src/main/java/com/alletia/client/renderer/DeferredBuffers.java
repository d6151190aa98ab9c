package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * A {@link MultiBufferSource} that remembers its geometry instead of drawing it.
 *
 * <p>Vertices written to it are recorded per render type and later re-emitted as custom
 * geometry, at whatever pose is passed to {@code submit}. Vertices are kept lane by lane in
 * growable arrays, and only the lanes a vertex actually set are replayed.
 */
public final class DeferredBuffers implements MultiBufferSource {

    /**
     * Insertion order is kept, so render types are replayed in the order they were first
     * requested.
     */
    private final Map<RenderType, Recorder> recorders = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        return recorders.computeIfAbsent(renderType, t -> new Recorder());
    }

    /** Re-emits everything recorded into a submit node collector, then forgets it. */
    public void submit(PoseStack pose, SubmitNodeCollector collector) {
        // Adapts the collector's submitCustomGeometry to a Sink, so both overloads share one
        // replay path.
        submit(pose, (Sink) ((OrderedSubmitNodeCollector) collector)::submitCustomGeometry);
    }

    /** Re-emits everything recorded into a sink, then forgets it. */
    public void submit(PoseStack pose, Sink collector) {
        for (Map.Entry<RenderType, Recorder> entry : recorders.entrySet()) {
            Recorder recorder = entry.getValue();
            // Render types that were requested but received no vertices are skipped.
            if (recorder.count > 0) {
                // The lambda keeps its own reference to the recorder, so clearing the map below
                // does not lose geometry the collector has yet to draw.
                collector.submitCustomGeometry(pose, entry.getKey(),
                        (p, consumer) -> recorder.replay(consumer));
            }
        }
        // Each submit starts the next frame with fresh recorders.
        recorders.clear();
    }

    /** Where replayed geometry lands. */
    @FunctionalInterface
    public interface Sink {
        void submitCustomGeometry(PoseStack pose, RenderType type,
                                  SubmitNodeCollector.CustomGeometryRenderer renderer);
    }

    private static final class Recorder implements VertexConsumer {
        /**
         * Bit flags, one per optional lane, OR-ed into flags[i].
         */
        private static final int COLOR = 1, UV = 2, UV1 = 4, UV2 = 8, NORMAL = 16;

        private int count;
        /**
         * Every lane starts with room for 64 vertices.
         */
        private float[] position = new float[192];   // three floats per vertex
        private float[] uv = new float[128];         // two floats per vertex
        private float[] normal = new float[192];     // three floats per vertex
        private int[] color = new int[64];           // packed ARGB, alpha in the high byte
        private int[] uv1 = new int[64];             // u in the low 16 bits, v in the high 16
        private int[] uv2 = new int[64];
        // Which optional lanes each vertex wrote, so only those are replayed.
        private int[] flags = new int[64];

        private int last() {
            return count - 1;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // flags.length is the shared capacity; all lanes double together, so index i is valid
            // in each of them.
            if (count == flags.length) {
                int size = count * 2;
                position = Arrays.copyOf(position, size * 3);
                uv = Arrays.copyOf(uv, size * 2);
                normal = Arrays.copyOf(normal, size * 3);
                color = Arrays.copyOf(color, size);
                uv1 = Arrays.copyOf(uv1, size);
                uv2 = Arrays.copyOf(uv2, size);
                flags = Arrays.copyOf(flags, size);
            }
            int i = count++;
            position[i * 3] = x;
            position[i * 3 + 1] = y;
            position[i * 3 + 2] = z;
            // Reset the lane flags so the slot replays only what is set after this addVertex.
            flags[i] = 0;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Every setter writes to the latest vertex; calling one before any addVertex indexes
            // -1 and throws.
            int i = last();
            // Example: r 255, g 128, b 0, a 64 packs to 0x40FF8000.
            color[i] = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
            flags[i] |= COLOR;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            int i = last();
            color[i] = argb;
            flags[i] |= COLOR;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            int i = last();
            uv[i * 2] = u;
            uv[i * 2 + 1] = v;
            flags[i] |= UV;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            int i = last();
            // Both halves are kept to 16 bits, u by the mask and v by the shift; for example u
            // 240, v 15 packs to 0x000F00F0.
            uv1[i] = u & 0xFFFF | v << 16;
            flags[i] |= UV1;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            int i = last();
            uv2[i] = u & 0xFFFF | v << 16;
            flags[i] |= UV2;
            return this;
        }

        // Not recorded.
        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            int i = last();
            normal[i * 3] = x;
            normal[i * 3 + 1] = y;
            normal[i * 3 + 2] = z;
            flags[i] |= NORMAL;
            return this;
        }

        // Not recorded.
        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        void replay(VertexConsumer out) {
            for (int i = 0; i < count; i++) {
                int f = flags[i];
                out.addVertex(position[i * 3], position[i * 3 + 1], position[i * 3 + 2]);
                if ((f & COLOR) != 0) {
                    int c = color[i];
                    // The unsigned shift gives alpha as 0–255 instead of a sign-extended negative.
                    out.setColor(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF, c >>> 24);
                }
                if ((f & UV) != 0) out.setUv(uv[i * 2], uv[i * 2 + 1]);
                if ((f & UV1) != 0) out.setUv1(uv1[i] & 0xFFFF, uv1[i] >>> 16);
                if ((f & UV2) != 0) out.setUv2(uv2[i] & 0xFFFF, uv2[i] >>> 16);
                if ((f & NORMAL) != 0) out.setNormal(normal[i * 3], normal[i * 3 + 1], normal[i * 3 + 2]);
            }
        }
    }
}
