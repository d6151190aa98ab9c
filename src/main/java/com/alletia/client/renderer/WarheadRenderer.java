/*
 * Builds, caches and draws warhead meshes at world scale. mesh keys each mesh by warhead id and
 * builds it on first request; clear empties the cache so later calls rebuild. worldScale turns a
 * mesh's length into the warhead's display length, and the three render methods share it: each
 * scales, puts the mesh's base or centre on the origin, then draws the mesh with the shared cutout
 * type, its markings and corrupt decoration in that pose, inside its own push and pop.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.client.model.WarheadMesh;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/**
 * Draws a {@link Warhead} from its cached mesh, scaled to the warhead's display length.
 */
public final class WarheadRenderer {

    /**
     * Two warheads with equal ids get the same mesh, built from whichever was requested first.
     */
    private static final Map<String, WarheadMesh> CACHE = new HashMap<>();

    private WarheadRenderer() {
    }

    /** Cached per warhead id. */
    public static WarheadMesh mesh(Warhead warhead) {
        return CACHE.computeIfAbsent(warhead.id(), id -> WarheadMesh.build(warhead));
    }

    public static void clear() {
        CACHE.clear();
    }

    public static RenderType renderType() {
        return RenderTypes.entityCutout(WarheadMesh.TEXTURE);
    }

    /** The warhead's display length mapped onto a world-space mesh scale. */
    public static float worldScale(Warhead warhead) {
        WarheadMesh mesh = mesh(warhead);
        // Example: display length 3 with mesh length 12 gives 0.25; the 0.01 floor keeps a
        // zero-length mesh from dividing by zero.
        return (float) (WarheadShape.displayLength(warhead) / Math.max(0.01F, mesh.length()));
    }

    /** Resting on the ground: upright when the shape's axis is vertical, otherwise lying down. */
    public static void renderResting(Warhead warhead, PoseStack poseStack, MultiBufferSource buffer,
                                     int packedLight, int packedOverlay, boolean cap, float time,
                                     float uniform) {
        WarheadShape shape = WarheadShape.of(warhead);
        WarheadMesh mesh = mesh(warhead);
        // uniform multiplies on top of the world scale.
        float scale = worldScale(warhead) * uniform;
        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        if (shape.axisVertical()) {
            // Buried cores settle below the block line.
            float sink = shape.mount() == WarheadShape.Mount.BURIED ? mesh.length() * 0.35F : 0.0F;
            // The translate comes before the 90-degree turn about Z, which maps the mesh's X onto
            // Y, so subtracting minX puts its base at the origin; a buried mesh with minX -2 and
            // length 4 sinks 1.4, leaving its base at -1.4.
            poseStack.translate(0.0F, -mesh.minX() - sink, 0.0F);
            poseStack.rotate(Axis.ZP.rotationDegrees(90.0F));
        } else {
            // Lying shapes keep their axis horizontal and only lift their underside onto the
            // origin.
            poseStack.translate(0.0F, -mesh.minY(), 0.0F);
        }
        mesh.render(poseStack, buffer.getBuffer(renderType()), packedLight, packedOverlay,
                com.alletia.client.fx.CorruptItemFx.colour(warhead), cap, time);
        WarheadMarks.draw(warhead, mesh, poseStack, buffer, packedLight, packedOverlay);
        com.alletia.client.fx.CorruptItemFx.decorate(warhead, mesh, poseStack, buffer);
        poseStack.popPose();
    }

    /** Upright, with the base of the mesh at the origin. */
    public static void renderStanding(Warhead warhead, PoseStack poseStack, MultiBufferSource buffer,
                                      int packedLight, int packedOverlay, boolean cap, float time) {
        WarheadMesh mesh = mesh(warhead);
        float scale = worldScale(warhead);
        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        // Same base placement as a vertical resting warhead, but never sunk and with no extra
        // scale.
        poseStack.translate(0.0F, -mesh.minX(), 0.0F);
        poseStack.rotate(Axis.ZP.rotationDegrees(90.0F));
        mesh.render(poseStack, buffer.getBuffer(renderType()), packedLight, packedOverlay,
                com.alletia.client.fx.CorruptItemFx.colour(warhead), cap, time);
        WarheadMarks.draw(warhead, mesh, poseStack, buffer, packedLight, packedOverlay);
        com.alletia.client.fx.CorruptItemFx.decorate(warhead, mesh, poseStack, buffer);
        poseStack.popPose();
    }

    /**
     * Centred along the mesh's length; orientation is left to the caller.
     */
    public static void renderCentred(Warhead warhead, PoseStack poseStack, MultiBufferSource buffer,
                                     int packedLight, int packedOverlay) {
        WarheadMesh mesh = mesh(warhead);
        float scale = worldScale(warhead);
        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        // Only X is centred; Y and Z keep the mesh's own origin, and the mesh is drawn with time 0
        // and no cap.
        poseStack.translate(-(mesh.minX() + mesh.maxX()) / 2.0F, 0.0F, 0.0F);
        mesh.render(poseStack, buffer.getBuffer(renderType()), packedLight, packedOverlay,
                com.alletia.client.fx.CorruptItemFx.colour(warhead), false, 0);
        WarheadMarks.draw(warhead, mesh, poseStack, buffer, packedLight, packedOverlay);
        com.alletia.client.fx.CorruptItemFx.decorate(warhead, mesh, poseStack, buffer);
        poseStack.popPose();
    }
}
