package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * The getBuffer-per-RenderType sink the procedural meshes draw into.
 */
public interface MultiBufferSource {

	/**
	 * Hands out the vertex buffer that draws with this render type.
	 */
	VertexConsumer getBuffer(RenderType renderType);

}
