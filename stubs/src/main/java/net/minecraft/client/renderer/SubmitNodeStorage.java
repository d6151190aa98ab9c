// Stand-in of Minecraft's client: the frame's collector; runs each custom-geometry submission into a recording buffer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Nothing is drawn: every submission is run at once and its vertices are recorded per render type. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    /** One submission: its render type and the vertices its renderer wrote. */
    public record Submission(RenderType renderType, BufferBuilder buffer) {
    }

    private final List<Submission> submissions = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
        BufferBuilder buffer = new BufferBuilder();
        renderer.render(pose.last(), buffer);
        submissions.add(new Submission(renderType, buffer));
    }

    /** Vertices recorded this frame per render type, in first-submitted order. */
    public Map<RenderType, Integer> vertexCounts() {
        Map<RenderType, Integer> counts = new LinkedHashMap<>();
        for (Submission s : submissions) counts.merge(s.renderType(), s.buffer().vertexCount(), Integer::sum);
        return counts;
    }

    public int vertexCount() {
        int total = 0;
        for (Submission s : submissions) total += s.buffer().vertexCount();
        return total;
    }
}
