// Stand-in of Minecraft's client: a vertex buffer that records (rather than uploads) the vertices it gets.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private int vertexCount;

    /** The setters change the last vertex added: there must be one. */
    private VertexConsumer lastVertex() {
        if (vertexCount == 0) throw new IllegalStateException("Not building a vertex");
        return this;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertexCount++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        return lastVertex();
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return lastVertex();
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return lastVertex();
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return lastVertex();
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return lastVertex();
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return lastVertex();
    }

    public int vertexCount() {
        return vertexCount;
    }
}
