package com.alletia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.client.renderer.DeferredBuffers;
import com.alletia.client.renderer.MultiBufferSource;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Buffers that record geometry instead of drawing it, and hand everything recorded to the {@link #sink}
 * together, once, in {@link #finish}.
 */
public final class FxBuffers implements MultiBufferSource {

    /** Destination for recorded geometry; while null, {@link #finish} draws nothing. */
    public static DeferredBuffers.Sink sink;

    private final DeferredBuffers recorded = new DeferredBuffers();

    /**
     * Each call gives a fresh set with nothing recorded, so geometry never carries over between
     * uses.
     */
    public static FxBuffers begin() {
        return new FxBuffers();
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return recorded.getBuffer(type);
    }

    /**
     * Does nothing: recorded geometry stays held until finish emits all of it at once.
     */
    public void endBatch(RenderType type) {}

    /** Emit everything recorded through the {@link #sink}. A no-op when it is null. */
    public void finish(PoseStack pose) {
        // The sink is read at finish time; while it is null the recorded geometry is never drawn.
        if (sink != null) {
            recorded.submit(pose, sink);
        }
    }
}
