// Stand-in of Minecraft's client: a vertex buffer that records (rather than uploads) the vertices it gets.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    /** One recorded vertex: position, packed ARGB colour (white until set), uv, packed light. */
    public static final class Vertex {
        public final float x, y, z;
        public int color = 0xFFFFFFFF;
        public float u, v;
        public int overlay;
        public int light;
        public float nx, ny, nz;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private final List<Vertex> vertices = new ArrayList<>();

    private Vertex last() {
        if (vertices.isEmpty()) throw new IllegalStateException("Not building a vertex");
        return vertices.get(vertices.size() - 1);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices.add(new Vertex(x, y, z));
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        last().color = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        last().color = argb;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        Vertex vertex = last();
        vertex.u = u;
        vertex.v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        last().overlay = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        last().light = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        Vertex vertex = last();
        vertex.nx = x;
        vertex.ny = y;
        vertex.nz = z;
        return this;
    }

    public int vertexCount() {
        return vertices.size();
    }

    public List<Vertex> vertices() {
        return Collections.unmodifiableList(vertices);
    }
}
