// Stand-in of Minecraft's client: the built-in vertex layouts.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", List.of("Position", "Color"));

    private DefaultVertexFormat() {
    }
}
