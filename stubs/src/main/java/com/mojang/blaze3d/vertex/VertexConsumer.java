// Stand-in of Minecraft's client: the vertex sink renderers write their geometry into.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x(), p.y(), p.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        float length = n.length();
        if (length > 0.0F) n.div(length);
        return setNormal(n.x(), n.y(), n.z());
    }
}
