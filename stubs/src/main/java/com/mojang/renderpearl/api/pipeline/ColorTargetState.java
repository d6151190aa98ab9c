// Stand-in of Minecraft's client: how a pipeline writes colour (an inert value).
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
