// Stand-in of Minecraft's client: the world pass of a frame: entity and block-entity renderers, then particles.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class LevelRenderer {
    private final Minecraft minecraft;
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = new HashMap<>();
    private boolean loaded;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Builds one renderer per registered entity and block-entity type (the game does this on resource reload). */
    public void reloadRenderers() {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        entityRenderers.clear();
        entityRenderers.putAll(EntityRenderers.createEntityRenderers(context));
        EntityRendererRegistry.all().forEach((type, provider) -> entityRenderers.put(type, provider.create(context)));
        blockEntityRenderers.clear();
        blockEntityRenderers.putAll(BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context()));
        loaded = true;
    }

    /**
     * Only entities, block entities and the particle pass are submitted here; the game's world
     * pass also draws terrain sections, sky, clouds and weather.
     */
    public void renderLevel(Camera camera, DeltaTracker deltaTracker, SubmitNodeCollector collector) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        if (!loaded) reloadRenderers();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        CameraRenderState cameraState = new CameraRenderState();
        cameraState.pos = camera.position();
        Vec3 cam = camera.position();
        // This frustum culls only by distance from the camera (the render distance in blocks plus
        // 64), while the game builds its frustum from the camera's view and projection matrices.
        Frustum frustum = new Frustum(minecraft.options.getEffectiveRenderDistance() * 16.0 + 64.0);
        frustum.prepare(cam.x, cam.y, cam.z);

        boolean firstPerson = minecraft.options.getCameraType().isFirstPerson();
        for (Entity entity : level.entitiesForRendering()) {
            if (firstPerson && entity == camera.entity()) continue;
            EntityRenderer<?, ?> renderer = entityRenderers.get(entity.getType());
            if (renderer != null) submitEntity(renderer, entity, frustum, cam, partialTick, collector, cameraState);
        }
        for (BlockEntity blockEntity : level.blockEntitiesForRendering()) {
            BlockEntityRenderer<?, ?> renderer = blockEntityRenderers.get(blockEntity.getType());
            if (renderer != null) submitBlockEntity(renderer, blockEntity, frustum, cam, partialTick, collector, cameraState);
        }
        new ParticlesRenderState().submit(collector, cameraState);
    }

    @SuppressWarnings("unchecked")
    private static <E extends Entity, S extends EntityRenderState> void submitEntity(
            EntityRenderer<?, ?> raw, Entity entity, Frustum frustum, Vec3 cam, float partialTick,
            SubmitNodeCollector collector, CameraRenderState cameraState) {
        EntityRenderer<E, S> renderer = (EntityRenderer<E, S>) raw;
        E e = (E) entity;
        if (!renderer.shouldRender(e, frustum, cam.x, cam.y, cam.z, partialTick)) return;
        S state = renderer.createRenderState();
        renderer.extractRenderState(e, state, partialTick);
        PoseStack pose = new PoseStack();
        pose.translate(state.x - cam.x, state.y - cam.y, state.z - cam.z);
        renderer.submit(state, pose, collector, cameraState);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity, S extends BlockEntityRenderState> void submitBlockEntity(
            BlockEntityRenderer<?, ?> raw, BlockEntity blockEntity, Frustum frustum, Vec3 cam, float partialTick,
            SubmitNodeCollector collector, CameraRenderState cameraState) {
        BlockEntityRenderer<T, S> renderer = (BlockEntityRenderer<T, S>) raw;
        T be = (T) blockEntity;
        BlockPos pos = be.getBlockPos();
        if (!renderer.shouldRenderOffScreen() && !frustum.isVisible(renderer.getRenderBoundingBox(be))) return;
        double dx = pos.getX() + 0.5 - cam.x, dy = pos.getY() + 0.5 - cam.y, dz = pos.getZ() + 0.5 - cam.z;
        double view = renderer.getViewDistance();
        if (dx * dx + dy * dy + dz * dz > view * view) return;
        S state = renderer.createRenderState();
        // No block-breaking progress is ever passed, so renderers get no crumbling overlay,
        // whereas the game passes the block's current breaking progress when there is one.
        renderer.extractRenderState(be, state, partialTick, cam, null);
        PoseStack pose = new PoseStack();
        pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
        renderer.submit(state, pose, collector, cameraState);
    }
}
