package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.client.launcher.LauncherMesh;
import com.alletia.client.vehicle.TrackLoop;
import com.alletia.client.vehicle.VehicleMesh;
import com.alletia.vehicle.ArtilleryEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws an {@link ArtilleryEntity} as a tracked self-propelled gun. {@link Pose} is a plain value, so the
 * rig can be drawn from any source of state through {@link #draw}.
 */
public class ArtilleryRenderer extends ModEntityRenderer<ArtilleryEntity> {

    /**
     * Everything the gun is doing this instant. {@code travelLeft}/{@code travelRight} are each track's
     * travel, driving its belt and every wheel on that side with one value.
     */
    public record Pose(
            float traverse, float elevation, float recoil,
            float travelLeft, float travelRight,
            float deploy, boolean nuclear) {}

    private static final double TRACK_X = 1.4;
    private static final TrackLoop LOOP = new TrackLoop(-3.35, 0.62, 3.20, 0.66, 0.02);
    private static final double[] ROAD_WHEELS = { -2.65, -1.75, -0.85, 0.05, 0.95, 1.85, 2.60 };

    public ArtilleryRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 2.2F;
    }

    @Override
    protected void drawEntity(ArtilleryEntity gun, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light) {
        float bodyYaw = Mth.rotLerp(partialTick, gun.yRotO, gun.getYRot());
        poseStack.pushPose();
        poseStack.rotate(Axis.YP.rotationDegrees(-bodyYaw));
        poseStack.rotate(Axis.XP.rotationDegrees(-Mth.lerp(partialTick, gun.tiltPitchO, gun.tiltPitch)));
        poseStack.rotate(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, gun.tiltRollO, gun.tiltRoll)));
        // Interpolates through the wrapped difference so the turret takes the short way across
        // ±180. Example: 170 to -170 wraps to +20, so at half a tick it draws 180, not 0.
        float traverse = gun.traverseO + Mth.wrapDegrees(gun.traverseDraw - gun.traverseO) * partialTick;
        // Hurt flash is carried by the overlay's second coordinate.
        int overlay = OverlayTexture.pack(0, gun.hurtFlash() ? 3 : 10);
        draw(poseStack, buffers, light, overlay, new Pose(traverse,
                Mth.lerp(partialTick, gun.elevationO, gun.elevationDraw),
                Mth.lerp(partialTick, gun.recoilO, gun.recoil),
                Mth.lerp(partialTick, gun.trackLeftO, gun.trackLeft),
                Mth.lerp(partialTick, gun.trackRightO, gun.trackRight),
                Mth.lerp(partialTick, gun.deployO, gun.deployDraw) / 40.0F,
                gun.nuclearMode()));
        poseStack.popPose();
    }

    /** The whole rig in the vehicle frame: hull at the root, turret at the ring, barrel on the trunnions. */
    public static void draw(PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, Pose p) {
        // The whole rig is emitted twice. The last begin flag is true for the hull mesh only in
        // pass 0 and for the launcher mesh only in pass 1.
        drawPass(poseStack, buffers, light, overlay, p, 0);
        drawPass(poseStack, buffers, light, overlay, p, 1);
    }

    private static void drawPass(PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, Pose p,
            int pass) {
        VehicleMesh m = new VehicleMesh().begin(poseStack, buffers,
                RenderTypes.entityCutout(VehicleMesh.TEXTURE), light, overlay, pass == 0);
        VehicleMesh l = new VehicleMesh().begin(poseStack, buffers,
                RenderTypes.entityCutout(LauncherMesh.TEXTURE), light, overlay, pass == 1);

        hull(m, l, p);
        running(m, l, p);
        spade(m, l, p);

        // Turret ring: everything from here rotates in traverse.
        poseStack.pushPose();
        poseStack.translate(0.0, 1.55, -1.7);
        poseStack.rotate(Axis.YP.rotationDegrees(-p.traverse()));
        // Both meshes are given the pose again after every transform, so later parts land in the
        // new frame.
        m.at(poseStack);
        l.at(poseStack);
        mount(m, l);

        // Trunnion: everything from here rotates in elevation.
        poseStack.pushPose();
        poseStack.translate(0.0, 0.75, 0.35);
        poseStack.rotate(Axis.XP.rotationDegrees(-p.elevation()));
        m.at(poseStack);
        l.at(poseStack);
        cradle(m, l);

        // Recoil slides only the barrel back along -Z in the elevated frame, 1.1 per unit, so the
        // cradle stays put. Example: recoil 0.5 moves it back 0.55.
        poseStack.translate(0.0, 0.0, -1.1 * p.recoil());
        m.at(poseStack);
        l.at(poseStack);
        barrel(m, l);

        // The two pops match the ring and trunnion pushes, which leaves the caller's pose as it
        // was.
        poseStack.popPose();
        poseStack.popPose();
    }

    static void hull(VehicleMesh m, VehicleMesh l, Pose p) {
        // Armoured tub and glacis.
        m.box(-1.1, 0.4, -3.6, 1.1, 1.1, 3.35, 0);
        m.box(-1.72, 1.02, -3.7, 1.72, 1.3, 1.45, 0);
        m.box(-1.72, 1.02, 1.45, 1.72, 2.05, 3.0, 0);
        m.quad(new Vec3(1.72, 2.05, 3.0), new Vec3(1.72, 1.1, 3.55),
                new Vec3(-1.72, 1.1, 3.55), new Vec3(-1.72, 2.05, 3.0),
                0);

        m.box(-1.3, 1.6, 2.98, 1.3, 1.95, 3.02, 9);
        m.box(1.72, 1.55, 1.7, 1.74, 1.95, 2.7, 9);
        m.box(-1.74, 1.55, 1.7, -1.72, 1.95, 2.7, 9);
        l.box(-0.12, 2.05, 2.55, 0.12, 2.60, 2.75, 0);
        l.box(-0.35, 2.50, 2.55, 0.35, 2.62, 2.75, 2);
        m.box(-1.0, 1.3, 0.3, 1.0, 1.36, 1.35, 8);
        // Lamps.
        m.lamp(true);
        m.box(1.3, 1.25, 3.2, 1.6, 1.45, 3.3, 13);
        m.box(-1.6, 1.25, 3.2, -1.3, 1.45, 3.3, 13);
        m.lamp(false);

        // Hull skirting along each track.
        for (int side = -1; side <= 1; side += 2) {
            m.box(side * 1.74, 0.70, -3.6, side * 1.80, 1.28, 3.2, 0);
            l.box(side * 1.73, 0.50, -3.55, side * 1.79, 0.70, 3.15, 4);
        }

        // Rear deck plate and the mode lamp, lit in nuclear mode.
        l.box(-1.6, 1.30, -3.70, 1.6, 1.36, -2.6, 3);
        l.lamp(p.nuclear());
        l.box(1.4, 1.30, -2.5, 1.6, 1.50, -2.3, p.nuclear() ? 14 : 7);
        l.lamp(false);

        m.box(1.73, 1.4, 0.2, 1.75, 1.9, 1.0, 12);
    }

    static void running(VehicleMesh m, VehicleMesh l, Pose p) {
        for (int side = -1; side <= 1; side += 2) {
            double x = side * TRACK_X;
            // Each belt turns by its own travel so rotating in place shows the tracks counter-rotating.
            float travel = side > 0 ? p.travelLeft() : p.travelRight();
            LOOP.draw(m, x, 0.60, travel, 6);
            for (double z : ROAD_WHEELS) {
                // The spin angle is travel divided by the wheel's radius, so each wheel rolls in
                // step with its belt. Example: travel 0.84 turns a 0.42 road wheel by 2 radians.
                m.wheel(x, 0.44, z, 0.42, 0.44, travel / 0.42F, 4, 7);
            }
            // Sprocket and idler.
            m.wheel(x, 0.66, 3.20, 0.34, 0.40, travel / 0.34F, 10, 7);
            m.wheel(x, 0.62, -3.35, 0.40, 0.44, travel / 0.40F, 10, 7);
        }
    }

    static void spade(VehicleMesh m, VehicleMesh l, Pose p) {
        // Swings from 20 to 145 degrees as it deploys.
        double angle = Math.toRadians(20.0 + 125.0 * p.deploy());
        Vec3 hinge = new Vec3(0.0, 1.05, -3.75);
        // Half the blade length, 0.7, along the swing direction. The blade box is centred at hinge
        // + down, so it runs from the hinge to hinge + 2·down.
        Vec3 down = new Vec3(0.0, Math.cos(angle), -Math.sin(angle)).scale(0.70);
        Vec3 across = new Vec3(0.0, Math.sin(angle), Math.cos(angle)).scale(0.06);
        m.obox(hinge.add(down), down, across, new Vec3(1.45, 0.0, 0.0), 0);
        // Toothed digging edge at the blade's far end.
        Vec3 tip = hinge.add(down.scale(2.0));
        // Seven teeth 0.40 apart span x = -1.2 to 1.2, inside the blade's 1.45 half-width.
        for (int i = -3; i <= 3; i++) {
            l.obox(tip.add(i * 0.40, 0.0, 0.0).add(down.normalize().scale(0.08)),
                    down.normalize().scale(0.08), across, new Vec3(0.10, 0.0, 0.0), 1);
        }
        // Struts from the superstructure to the blade.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 base = new Vec3(side * 1.20, 1.30, -3.20);
            // Struts meet the blade 1.2 along its length, so they follow the swing.
            Vec3 attach = hinge.add(down.scale(1.2)).add(side * 1.2, 0, 0);
            l.tube(base, attach, 0.07, 0.06, 8, 5, 1);
        }
    }

    /** Turret ring and mount. */
    static void mount(VehicleMesh m, VehicleMesh l) {
        l.tube(new Vec3(0, -0.20, 0), new Vec3(0, 0.10, 0), 1.25, 1.25, 24, 1, 3);
        for (int side = -1; side <= 1; side += 2) {
            m.box(side * 0.55, 0.1, -0.90, side * 0.75, 1.05, 1.10, 0);
        }
        // Box on the right side.
        l.box(0.85, 0.10, -0.40, 1.25, 0.60, 0.20, 0);
        l.box(0.85, 0.60, 0.0, 1.25, 1.00, 0.20, 9);
    }

    private static void cradle(VehicleMesh m, VehicleMesh l) {
        // Trunnions.
        l.tube(new Vec3(-0.60, 0, 0), new Vec3(0.60, 0, 0), 0.20, 0.20, 12, 5, 1);
        // Cradle cheeks that cup the barrel.
        m.box(-0.36, -0.30, -0.90, 0.36, 0.28, 2.20, 0);
        // Recoil cylinders.
        for (int side = -1; side <= 1; side += 2) {
            l.tube(new Vec3(side * 0.20, 0.42, -0.60), new Vec3(side * 0.20, 0.42, 2.40),
                0.13, 0.13, 12, 0, 5);
        }
    }

    private static void barrel(VehicleMesh m, VehicleMesh l) {
        double len = 7.6;
        // Breech.
        l.box(-0.32, -0.32, -1.5, 0.32, 0.32, -0.8, 1);
        // Stepped barrel and sleeve, base at origin pointing along +Z.
        m.tube(new Vec3(0, 0, -0.8), new Vec3(0, 0, 3.5), 0.22, 0.19, 18, 10, 10);
        // Ends at len - 0.7 = 6.9, where the muzzle brake begins.
        m.tube(new Vec3(0, 0, 3.5), new Vec3(0, 0, len - 0.7), 0.17, 0.16, 18, 10, 10);
        m.tube(new Vec3(0, 0, 4.4), new Vec3(0, 0, 5.1), 0.23, 0.23, 18, 10, 10);
        // Muzzle brake.
        l.box(-0.28, -0.24, len - 0.7, 0.28, 0.24, len, 1);
        l.box(-0.29, -0.10, len - 0.5, 0.29, 0.10, len - 0.2, 12);
        // Bore face at the muzzle.
        l.box(-0.08, -0.08, len - 0.01, 0.08, 0.08, len + 0.005, 4);
    }
}
