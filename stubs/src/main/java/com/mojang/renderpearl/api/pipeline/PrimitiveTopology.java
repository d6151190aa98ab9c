// Stand-in of Minecraft's client: how vertices group into primitives.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    QUADS
}
