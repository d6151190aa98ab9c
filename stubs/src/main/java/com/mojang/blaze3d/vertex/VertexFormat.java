// Stand-in of Minecraft's client: a vertex layout (a name and its element names; nothing is uploaded).
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(String name, List<String> elements) {
}
