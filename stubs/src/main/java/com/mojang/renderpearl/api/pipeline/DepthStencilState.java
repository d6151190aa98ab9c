// Stand-in of Minecraft's client: how a pipeline tests and writes depth (an inert value).
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
