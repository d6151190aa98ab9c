// Stand-in of Minecraft's client: a depth comparison.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    LESS_THAN_OR_EQUAL
}
