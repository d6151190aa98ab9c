/*
 * Draws the missile launcher every frame from boxes, cylinders and tubes rather than a baked
 * model. The render method samples the block entity into an immutable Pose record and moves to the
 * block centre. It then calls draw, which layers a fixed base, a turret slewed by yaw, and a rail
 * tilted by elevation inside that frame. The loaded warhead goes through the warhead renderer, and
 * light effects go to a separate glow buffer. Each draw step pushes and pops the shared PoseStack
 * and re-syncs the LauncherMesh with it before adding geometry, so frames never leak between
 * steps.
 */
package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.block.entity.MissileLauncherBlockEntity;
import com.alletia.client.fx.FxRenderTypes;
import com.alletia.client.fx.PlumeRenderer;
import com.alletia.client.launcher.LauncherMesh;
import com.alletia.client.model.WarheadMesh;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Renders the missile launcher from procedural launcher geometry. */
public class MissileLauncherRenderer extends ModBlockEntityRenderer<MissileLauncherBlockEntity> {

    @SuppressWarnings("UnusedVariable")
    private static final int FULL_BRIGHT = 0xF000F0;

    public MissileLauncherRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(MissileLauncherBlockEntity entity, float partialTick, PoseStack pose,
                       MultiBufferSource source, int packedLight, int packedOverlay) {
        Level level = entity.getLevel();
        // Animation clock in ticks, including the fraction of the current tick; it is 0 when there
        // is no level.
        float time = level == null ? 0f : level.getGameTime() + partialTick;
        // Light is sampled two blocks above the launcher rather than at its own block.
        int light = level == null
            ? packedLight
            : net.minecraft.util.LightCoordsUtil.getLightCoords(level, entity.getBlockPos().above(2));
        float ignition = 0f;
        if (entity.phase() == MissileLauncherBlockEntity.Phase.IGNITION) {
            // Ignition ramps to full over 12 ticks. Example: with phaseTicks 34 and partialTick 0,
            // elapsed is 6, giving 0.5. The 0.05 floor keeps ignition above zero for the whole
            // phase, which railSpace and drawLight test to decide on shake and plume.
            float elapsed = 40 - entity.phaseTicks() + partialTick;
            ignition = net.minecraft.util.Mth.clamp(elapsed
                / 12f, 0.05f, 1f);
        }
        // The rail lamp's steady light depends on this, and it needs both a loaded warhead and a
        // launchable firing solution.
        boolean ready = entity.loaded() && entity.solution().status().launchable();
        // Every phase other than IDLE counts as a running sequence.
        Pose drawPose = new Pose(entity.yaw(partialTick), entity.elevation(partialTick),
            entity.warhead(), entity.beaconOn(),
            entity.phase() != MissileLauncherBlockEntity.Phase.IDLE, ignition, ready, time);
        pose.pushPose();
        // Moves to the block's horizontal centre, because draw builds all geometry around its own
        // origin.
        pose.translate(0.5d, 0d, 0.5d);
        draw(pose, source, light, packedOverlay, drawPose);
        pose.popPose();
    }

    /** Everything a frame of the launcher needs from the entity state. */
    public record Pose(float yaw, float elevation, @Nullable Warhead warhead, boolean beacon, boolean sequence,
                       float ignition, boolean ready, float time) {}

    /** Draws the launcher at the origin of the supplied transform. */
    // ~ render the launcher
    public static void draw(
            PoseStack pose,
            MultiBufferSource source,
            int light,
            int overlay,
            Pose p
    ) {
        // A fresh mesh is made on every call and bound to the cutout buffer, light and overlay
        // before any geometry is added.
        LauncherMesh mesh = new LauncherMesh();
        VertexConsumer consumer = source.getBuffer(RenderTypes.entityCutout(LauncherMesh.TEXTURE));
        mesh.begin(pose, consumer, light, overlay);

        // The base is drawn before any rotation, so it stays fixed while the turret slews.
        drawBase(mesh);

        pose.pushPose();
        pose.rotate(com.mojang.math.Axis.YP.rotationDegrees(-p.yaw()));
        // After every push, rotate or pop, the pose is handed to the mesh again before drawing, so
        // each part lands in the frame that is current at that moment.
        mesh.at(pose);
        drawTurret(mesh, pose, p);
        drawRam(mesh, p);

        pose.pushPose();
        railSpace(pose, p);
        mesh.at(pose);
        drawRail(mesh, p);
        pose.popPose();
        pose.popPose();

        // The earlier frames have been popped, so the yaw and rail transforms are rebuilt for the
        // warhead.
        if (p.warhead() != null) {
            pose.pushPose();
            pose.rotate(com.mojang.math.Axis.YP.rotationDegrees(-p.yaw()));
            railSpace(pose, p);
            double length = WarheadShape.displayLength(p.warhead());
            // The cradle centre height is 0.58, and the warhead's rear sits 0.45 along the rail.
            // Example: a display length of 3 gives z 1.95, so the centred warhead spans 0.45 to
            // 3.45.
            pose.translate(0, 0.58d, 0.45d + length / 2d);
            pose.rotate(com.mojang.math.Axis.YP.rotationDegrees(-90f));
            WarheadRenderer.renderCentred(p.warhead(), pose, source, light, overlay);
            pose.popPose();
        }
        // Runs last, on its own buffer, after all the opaque geometry.
        drawLight(pose, source, p);
    }

    // ~ move to the rail house in the slewed elevation frame
    private static void railSpace(PoseStack pose, Pose p) {
        // The pivot at y 1.62, z -0.95 matches the trunnion cylinder in drawTurret and the pivot
        // that drawRam computes.
        pose.translate(0, 1.62d, -0.95d);
        pose.rotate(com.mojang.math.Axis.XP.rotationDegrees(-p.elevation()));
        // Shake applies only during ignition. The amplitude is 0.02 blocks at full ignition, and
        // because the vertical term takes an absolute value it only ever lifts the rail.
        if (p.ignition() > 0f) {
            float shake = 0.020f * p.ignition();
            pose.translate(
                net.minecraft.util.Mth.sin(p.time() * 3.1f) * shake,
                Math.abs(net.minecraft.util.Mth.sin(p.time() * 4.7f)) * shake,
                net.minecraft.util.Mth.cos(p.time() * 2.9f) * shake);
        }
    }

    private static void drawBase(LauncherMesh m) {
        m.box(-1.5d, 0.0d, -1.5d, 1.5d, 0.5625d, 1.5d, 0, 3);
        // Four thin strips wrap the base's perimeter between 1.49 and 1.51 from centre.
        m.box(-1.51d, 0.36d, -1.51d, 1.51d, 0.50d, -1.49d, 2);
        m.box(-1.51d, 0.36d, 1.49d, 1.51d, 0.50d, 1.51d, 2);
        m.box(-1.51d, 0.36d, -1.49d, -1.49d, 0.50d, 1.49d, 2);
        m.box(1.49d, 0.36d, -1.49d, 1.51d, 0.50d, 1.49d, 2);

        // sx and sz take -1 and 1, so the loop visits the four corners. Each outrigger spans 1.50
        // to 1.86 on both axes, and cx and cz, at ±1.68, are its midpoint, where the jack foot
        // sits.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                double cx = sx * 1.68d;
                double cz = sz * 1.68d;
                m.box(sx * 1.50d, 0.26d, sz * 1.50d, sx * 1.86d, 0.54d, sz * 1.86d, 1);
                m.box(cx - 0.05d, 0.20d, cz - 0.05d, cx + 0.05d, 0.27d, cz + 0.05d, 1);
                m.cylinderY(cx, 0.06d, cz, 0.075d, 0.22d, 10, 5, 5);
                m.box(cx - 0.22d, 0.0d, cz - 0.22d, cx + 0.22d, 0.07d, cz + 0.22d, 4);
            }
        }

        m.box(-0.45d, 0.0d, -1.78d, 0.45d, 0.19d, -1.50d, 3, 3);
        m.box(-0.45d, 0.19d, -1.64d, 0.45d, 0.38d, -1.50d, 3, 3);
        // A disk of radius 1.42 sits on the base's top face at 0.5625.
        m.cylinderY(0, 0.5625d, 0, 1.4200000000000002d, 0.10d, 32, 1, 1);
    }

    private static void drawTurret(LauncherMesh m, PoseStack pose, Pose p) {
        double ringBottom = 0.6625d;
        // The ring runs from 0.6625 up to the turret deck at 0.875.
        m.cylinderY(0, ringBottom, 0, 1.35d, 0.875d - ringBottom, 32, 0, 3);
        // Forty ribs at 9 degrees each cover the full 360.
        for (int i = 0; i < 40; i++) {
            pose.pushPose();
            pose.rotate(com.mojang.math.Axis.YP.rotationDegrees(i * 9f));
            m.at(pose);
            m.box(1.33d, 0.6625d, -0.035d, 1.4100000000000001d, 0.7625d, 0.035d, 1);
            pose.popPose();
        }
        // Re-syncs the mesh with the unrotated yaw frame after the rib loop's pops.
        m.at(pose);

        m.box(-1.3d, 0.875d, -1.5d, 1.3d, 1.0d, 1.15d, 0, 3);
        m.box(-1.31d, 0.9d, 1.14d, 1.31d, 0.99d, 1.16d, 2);
        m.box(-0.76d, 1.0d, -1.3d, -0.52d, 1.82d, -0.6d, 0, 1);
        m.box(0.52d, 1.0d, -1.3d, 0.76d, 1.82d, -0.6d, 0, 1);
        m.box(-0.78d, 1.0d, -1.34d, -0.50d, 1.12d, -0.56d, 1);
        m.box(0.50d, 1.0d, -1.34d, 0.78d, 1.12d, -0.56d, 1);
        // Trunnion cylinder centred on the rail pivot that railSpace uses.
        m.cylinderX(-0.86d, 0.86d, 1.62d, -0.95d, 0.11d, 14, 5, 1);

        drawCabin(m, pose, p);

        m.box(-1.3d, 1.0d, -1.45d, -0.84d, 1.72d, -0.15d, 0, 1);
        m.box(-1.31d, 1.12d, -1.35d, -1.30d, 1.62d, -0.25d, 12);
        m.box(-1.24d, 1.72d, -1.38d, -0.90d, 1.78d, -0.22d, 1);
        m.box(-1.30d, 1.0d, -0.14d, -1.29d, 1.20d, 0.10d, 2);

        m.cylinderY(-1.05d, 1.0d, 0.52d, 0.20d, 0.62d, 16, 0, 1);
        m.cylinderY(-1.05d, 1.62d, 0.52d, 0.08d, 0.08d, 10, 1, 1);
        m.tube(new Vec3(-0.90d, 1.30d, 0.52d), new Vec3(-0.18d, 1.06d, 0.28d), 0.035d,
            0.035d, 8, 4, -1);
        m.tube(new Vec3(-0.90d, 1.18d, 0.60d), new Vec3(-0.18d, 1.02d, 0.08d), 0.030d,
            0.030d, 8, 4, -1);

        // Five posts stand at x = -1.20, -0.60, 0, 0.60 and 1.20, and the following box spans them
        // as a handrail.
        for (int i = 0; i < 5; i++) {
            double x = -1.20d + i * 0.60d;
            m.box(x - 0.025d, 1.0d, -1.47d, x + 0.025d, 1.55d, -1.42d, 1);
        }
        m.box(-1.22d, 1.52d, -1.48d, 1.22d, 1.57d, -1.41d, 2);
    }

    private static void drawCabin(LauncherMesh m, PoseStack pose, Pose p) {
        m.box(0.80d, 1.0d, -1.42d, 1.32d, 2.12d, 0.42d, 0, 0);
        m.box(0.85d, 1.52d, 0.42d, 1.27d, 1.98d, 0.445d, 6);
        m.box(1.32d, 1.52d, -0.25d, 1.345d, 1.98d, 0.30d, 6);
        m.box(1.32d, 1.02d, -1.25d, 1.34d, 1.94d, -0.50d, 1);
        m.box(1.34d, 1.42d, -0.60d, 1.36d, 1.47d, -0.54d, 5);
        m.box(1.325d, 1.10d, -0.42d, 1.335d, 1.40d, 0.30d, 11);
        // In this file, lamp(true) is always closed by lamp(false) before unrelated geometry.
        m.lamp(true);
        m.box(0.88d, 1.50d, 0.36d, 1.24d, 1.56d, 0.40d, 9);
        m.lamp(false);

        m.box(0.86d, 1.25d, -1.43d, 1.26d, 1.75d, -1.42d, 12);
        m.box(0.78d, 2.12d, -1.44d, 1.34d, 2.18d, 0.44d, 1);
        m.cylinderY(1.26d, 2.18d, -1.30d, 0.04d, 0.06d, 8, 1, 1);
        m.box(1.25d, 2.24d, -1.31d, 1.27d, 3.35d, -1.29d, 1);
        m.box(0.9500000000000001d, 2.18d, 0.16999999999999998d, 1.1500000000000001d, 2.26d, 0.33d, 1);
        m.box(0.90d, 2.22d, 0.22d, 0.93d, 2.44d, 0.28d, 1);
        m.box(1.17d, 2.22d, 0.22d, 1.20d, 2.44d, 0.28d, 1);

        pose.pushPose();
        pose.translate(1.05d, 2.42d, 0.25d);
        // The sensor head tilts with the rail but stops at 45 degrees.
        pose.rotate(com.mojang.math.Axis.XP.rotationDegrees(-Math.min(45f, p.elevation())));
        m.at(pose);
        m.box(-0.11d, -0.09d, -0.16d, 0.11d, 0.09d, 0.14d, 8, 1);
        m.tube(new Vec3(0.0d, 0.0d, 0.14d), new Vec3(0.0d, 0.0d, 0.22d), 0.075d, 0.065d,
            12, 1, 13);
        m.box(-0.13d, 0.09d, -0.18d, 0.13d, 0.11d, 0.20d, 1);
        m.lamp(true);
        // Switches every 10 ticks. Example: time 25 gives 2, so index 7 is used; time 12 gives 1,
        // so index 1 is used.
        m.box(0.06d, 0.03d, 0.14d, 0.09d, 0.06d, 0.15d, (int) (p.time() / 10f) % 2 == 0 ? 7 : 1);
        pose.popPose();
        // Returns the mesh to the unrotated cabin frame.
        m.at(pose);

        m.lamp(false);
        m.cylinderY(1.05d, 2.18d, -0.95d, 0.15d, 0.06d, 16, 1, 1);
        // The beacon dome is lit only while the beacon is on.
        if (p.beacon()) {
            m.lamp(true);
        }
        m.tube(new Vec3(1.05d, 2.24d, -0.95d), new Vec3(1.05d, 2.46d, -0.95d), 0.125d, 0.10d, 16,
            7, 7);
        m.lamp(false);
        m.cylinderY(1.05d, 2.46d, -0.95d, 0.06d, 0.03d, 10, 1, 1);
    }

    private static void drawRam(LauncherMesh m, Pose p) {
        // The ram's lower end is fixed on the turret. Its upper end, eye, is the rail-space point
        // at 0.30 below and 2.30 along the rail, rotated by hand with the same rotation railSpace
        // applies. This keeps the ram attached to the rail while it is drawn only in the yaw
        // frame. At elevation 0, eye is (0, 1.32, 1.35).
        Vec3 base = new Vec3(0.0d, 0.98d, 0.18d);
        double e = Math.toRadians(p.elevation());
        double along = 2.30d;
        double under = -0.30d;
        Vec3 eye = new Vec3(
            0.0d,
            1.62d + Math.sin(e) * along + Math.cos(e) * under,
            -0.95d + Math.cos(e) * along - Math.sin(e) * under);

        Vec3 axis = eye.subtract(base);
        double length = axis.length();
        // The eye stays about 2.32 from the pivot and the base about 1.30, so length is never
        // below about 1.02 and never zero.
        Vec3 dir = axis.scale(1.0d / length);
        // Example at elevation 0: length is about 1.218, barrel is 0.974, and the second stage
        // ends at about 1.108.
        double barrel = Math.min(1.0d, length * 0.80d);
        Vec3 barrelEnd = base.add(dir.scale(barrel));
        double stage = barrel + (length - barrel) * 0.55d;
        Vec3 stageEnd = base.add(dir.scale(Math.min(length, stage)));

        m.box(-0.20d, 0.95d, 0.02d, 0.20d, 1.08d, 0.34d, 1);
        m.tube(base, barrelEnd, 0.15d, 0.15d, 14, 0, 1);
        // Each stage starts slightly behind the previous end, 0.08 and 0.06 back, so the
        // telescoping tubes overlap without gaps.
        m.tube(barrelEnd.subtract(dir.scale(0.08d)), stageEnd, 0.11d, 0.11d, 14,
            5, 1);
        m.tube(stageEnd.subtract(dir.scale(0.06d)), eye, 0.075d, 0.075d, 12,
            5, 1);
    }

    private static void drawRail(LauncherMesh m, Pose p) {
        double radius = 0.30d;
        // Without a warhead the rail uses a default radius of 0.30 and length of 4. With one, the
        // radius comes from the warhead mesh height times its world scale, shrunk to 62 percent.
        double length = 4.0d;
        if (p.warhead() != null) {
            WarheadMesh missile = WarheadRenderer.mesh(p.warhead());
            radius = (missile.maxY() - missile.minY()) * 0.5d
                * WarheadRenderer.worldScale(p.warhead()) * 0.62d;
            length = WarheadShape.displayLength(p.warhead());
        }
        // Example: with no warhead, length 4 gives end 4.8. A length of 7 would give 7.8, clamped
        // to 6.4.
        double end = net.minecraft.util.Mth.clamp(0.45d + length + 0.35d, 4.4d, 6.4d);

        m.box(-0.20d, -0.34d, -0.55d, 0.20d, -0.02d, end, 0, 1);
        m.box(-0.47d, -0.10d, -0.20000000000000007d, -0.34d, 0.06d, end - 0.10d, 1);
        m.box(0.34d, -0.10d, -0.20000000000000007d, 0.47d, 0.06d, end - 0.10d, 1);
        // With end 4.8, ties are placed at z = 0, 1, 2, 3 and 4, since each is below 4.6.
        for (double z = 0.0d; z < end - 0.20d; z += 1.0d) {
            m.box(-0.50d, -0.26d, z, 0.50d, -0.10d, z + 0.12d, 0);
        }
        m.box(-0.21d, -0.35d, end - 0.35d, 0.21d, -0.01d, end, 2);
        m.box(-0.12d, -0.44d, 2.18d, 0.12d, -0.34d, 2.42d, 1);

        double bottom = 0.58d - radius;
        double top = 0.58d + radius;
        // Three cradles sit at 15, 50 and 82 percent along the warhead from z 0.45. For length 4
        // that is 1.05, 2.45 and 3.73.
        for (double z : new double[] {0.45d + length * 0.15d, 0.45d + length * 0.50d,
                0.45d + length * 0.82d}) {
            m.box(-0.53d, -0.08d, z, -0.44d, top + 0.04d, z + 0.16d, 1);
            m.box(0.44d, -0.08d, z, 0.53d, top + 0.04d, z + 0.16d, 1);
            // Each saddle reaches the warhead's underside, but never drops below 0.05.
            m.box(-0.36d, 0.0d, z, 0.36d, Math.max(0.05d, bottom), z + 0.16d,
                4, 4);
            if (p.warhead() != null) {
                m.box(-0.53d, top, z + 0.02d, 0.53d, top + 0.07d, z + 0.14d,
                    0, 1);
            }
        }

        m.tube(new Vec3(0.32d, -0.12d, 0.05d),
            new Vec3(0.20d, 0.58d - radius * 0.3d, 0.80d), 0.035d, 0.035d,
            8, 4, -1);

        // During a sequence the lamp blinks every 4 ticks; otherwise it stays on only while ready.
        boolean on = p.sequence()
            ? ((int) (p.time() / 4f) % 2) == 0
            : p.ready();
        if (on) {
            m.lamp(true);
        }
        m.colour(p.sequence() ? 0xFFFFFFFF : 0xFF55FF66);
        m.box(0.22d, -0.06d, 0.02d, 0.32d, 0.04d, 0.14d, p.sequence() ? 7 : 15);
        // Colour is restored to opaque white after the status lamp.
        m.colour(0xFFFFFFFF);
        m.lamp(false);
    }

    /** Emitted light cones need the additive pipeline, not the opaque mesh. */
    private static void drawLight(PoseStack pose, MultiBufferSource source, Pose p) {
        // The plume needs both ignition and a loaded warhead. The method returns early if neither
        // the plume nor the beacon is shown, so the glow buffer is not fetched.
        boolean plume = p.ignition() > 0f && p.warhead() != null;
        if (!plume && !p.beacon()) {
            return;
        }
        VertexConsumer consumer = source.getBuffer(FxRenderTypes.GLOW);
        pose.pushPose();
        pose.rotate(com.mojang.math.Axis.YP.rotationDegrees(-p.yaw()));
        if (p.beacon()) {
            pose.pushPose();
            pose.translate(1.05d, 2.35d, -0.95d);
            // The beams turn 21 degrees per tick. The pulse swings between 0 and 1 and grows the
            // halo's size and alpha.
            float spin = (p.time() * 21f) % 360f;
            float pulse = 0.5f + 0.5f * net.minecraft.util.Mth.sin(p.time() * 2.2f);
            com.alletia.client.fx.PlumeRenderer.halo(pose, consumer, 0.32f + pulse * 0.08f,
                1f, 0.10f, 0.05f, 0.35f + pulse * 0.2f);
            // Two beams, 180 degrees apart and each tilted 4 degrees, form the rotating beacon.
            for (int i = 0; i < 2; i++) {
                pose.pushPose();
                pose.rotate(com.mojang.math.Axis.YP.rotationDegrees(spin + i * 180f));
                pose.rotate(com.mojang.math.Axis.XP.rotationDegrees(4f));
                PlumeRenderer.beam(pose, consumer, 4.5f, 0.07f, 1.25f, 1f, 0.08f, 0.04f, 0.42f);
                pose.popPose();
            }
            pose.popPose();
        }
        if (plume) {
            pose.pushPose();
            railSpace(pose, p);
            WarheadMesh missile = WarheadRenderer.mesh(p.warhead());
            // Unlike drawRail, this radius has no 62 percent factor. The plume width is 55 percent
            // of it, with a floor of 0.2.
            float radius = (missile.maxY() - missile.minY()) * 0.5f
                * WarheadRenderer.worldScale(p.warhead());
            // z 0.40 sits just behind the warhead's rear at 0.45.
            pose.translate(0, 0.58d, 0.40d);
            PlumeRenderer.plume(pose, consumer, Math.max(0.2f, radius * 0.55f), 6.5f,
                p.time(), p.ignition());
            pose.popPose();
        }
        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // Drawing continues while the block itself is out of view, because the model reaches well
        // beyond its block.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(MissileLauncherBlockEntity entity) {
        BlockPos p = entity.getBlockPos();
        // The box runs from 7 blocks below to 8 above each horizontal coordinate, 15 blocks wide
        // and centred on the block, and from 1 block below to 10 above vertically.
        return new AABB(p.getX() - 7.0d, p.getY() - 1.0d, p.getZ() - 7.0d,
            p.getX() + 8.0d, p.getY() + 10.0d, p.getZ() + 8.0d);
    }

    @Override
    public int getViewDistance() {
        return 256;
    }
}
