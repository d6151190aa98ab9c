package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.client.launcher.LauncherMesh;
import com.alletia.client.vehicle.TrackLoop;
import com.alletia.client.vehicle.VehicleMesh;
import com.alletia.vehicle.TankEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class TankRenderer extends ModEntityRenderer<TankEntity> {

    /**
     * A half width of 0.31 puts the inner band edge at 1.16, flush with the lower hull sides.
     */
    private static final double TRACK_X = 1.47;
    private static final double TRACK_WIDTH = 0.62;

    /** One frame of the rig: everything that moves. */
    public record Pose(float turret, float barrel, float recoil, float travelLeft, float travelRight,
                       float wheelSpin, boolean hatchOpen, boolean nuclear) {
    }

    /**
     * The ends -3.05 and 3.1 and the 0.62 and 0.66 heights match the sprocket and idler wheels in
     * running(). Change them together.
     */
    private static final TrackLoop LOOP =
            new TrackLoop(-3.05, TRACK_WIDTH, 3.1, 0.66, 0.02);
    private static final double[] ROAD_WHEELS = { -2.35, -1.45, -0.55, 0.35, 1.25, 2.15 };

    public TankRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 2.2f;
    }

    @Override
    protected void drawEntity(TankEntity tank, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffers, int light) {
        float bodyYaw = Mth.rotLerp(partialTick, tank.yRotO, tank.getYRot());
        // wrapDegrees makes the turret turn the short way across the ±180 seam. For example,
        // turretO 170 and turretDraw -170 give a step of 20, not -340, so half a tick lands on 180
        // instead of swinging through 0.
        float turret = tank.turretO + Mth.wrapDegrees(tank.turretDraw - tank.turretO) * partialTick;
        float barrel = Mth.lerp(partialTick, tank.barrelO, tank.barrelDraw);
        float recoil = Mth.lerp(partialTick, tank.recoilO, tank.recoil);
        float spin = Mth.lerp(partialTick, tank.wheelAngleO, tank.wheelAngle);
        float left = Mth.lerp(partialTick, tank.trackLeftO, tank.trackLeft);
        float right = Mth.lerp(partialTick, tank.trackRightO, tank.trackRight);

        poseStack.pushPose();
        // Yaw is applied first, so the pitch and roll tilt act in the hull's own frame.
        poseStack.rotate(Axis.YP.rotationDegrees(-bodyYaw));
        poseStack.rotate(Axis.XP.rotationDegrees(-Mth.lerp(partialTick, tank.tiltPitchO, tank.tiltPitch)));
        poseStack.rotate(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, tank.tiltRollO, tank.tiltRoll)));

        // 3 and 10 are the v values vanilla's OverlayTexture.v uses for hurt and not hurt.
        int packedOverlay = OverlayTexture.pack(0, tank.hurtFlash() ? 3 : 10);
        draw(poseStack, buffers, light, packedOverlay, new Pose(turret, barrel, recoil, left, right, spin,
                !tank.getPassengers().isEmpty(), tank.nuclearMode()));
        poseStack.popPose();
    }

    /** Draws the whole tank at the current pose stack transform. */
    public static void draw(PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, Pose pose) {
        // Both passes build the same geometry. The pass only decides which mesh gets the begin
        // flag, so shape changes belong in the shared helpers, never behind a pass check.
        drawPass(poseStack, buffers, light, overlay, pose, 0);
        drawPass(poseStack, buffers, light, overlay, pose, 1);
    }

    /**
     * Builds both meshes with identical transforms; the pass number picks which of the two
     * meshes gets the begin flag set.
     */
    private static void drawPass(PoseStack poseStack, MultiBufferSource buffers, int light, int overlay,
                                 Pose pose, int pass) {
        VehicleMesh m = new VehicleMesh().begin(poseStack, buffers,
                RenderTypes.entityCutout(VehicleMesh.TEXTURE), light, overlay, pass == 0);
        VehicleMesh l = new VehicleMesh().begin(poseStack, buffers,
                RenderTypes.entityCutout(LauncherMesh.TEXTURE), light, overlay, pass == 1);

        hull(m, l);
        running(m, l, pose);

        poseStack.pushPose();
        poseStack.translate(0.0, 1.35, 0.1);
        poseStack.rotate(Axis.YP.rotationDegrees(-pose.turret()));
        // Both meshes take the new transform before any turret geometry is added. The same holds
        // for the gun below.
        m.at(poseStack);
        l.at(poseStack);
        turret(m, l, pose);

        poseStack.pushPose();
        // This is the trunnion point the gun elevates about, 0.42 up and 1.05 forward of the
        // turret pivot.
        poseStack.translate(0.0, 0.42, 1.05);
        // Negating the angle makes a positive barrel value lift the muzzle, since +z turns toward
        // +y.
        poseStack.rotate(Axis.XP.rotationDegrees(-pose.barrel()));
        // Recoil is applied after elevation, so the gun slides back along its own raised axis.
        // Full recoil of 1 moves it 0.55.
        poseStack.translate(0.0, 0.0, -0.55 * pose.recoil());
        m.at(poseStack);
        l.at(poseStack);
        gun(m, l);
        poseStack.popPose();

        poseStack.popPose();
    }

    // --- hull ---------------------------------------------------------------

    private static void hull(VehicleMesh m, VehicleMesh l) {
        // Lower hull between the tracks.
        m.box(-1.16, 0.40, -3.25, 1.16, 1.08, 3.2, 0);
        // Upper hull, then the sloped front plates as quads.
        m.box(-1.82, 1.02, -3.35, 1.82, 1.36, 2.35, 0);
        Vec3 a = new Vec3(1.82, 1.36, 2.35), b = new Vec3(-1.82, 1.36, 2.35);
        Vec3 c = new Vec3(1.16, 0.50, 3.55), d = new Vec3(-1.16, 0.50, 3.55);
        m.quad(a, b, d, c, 0);
        m.quad(new Vec3(1.82, 1.02, 2.35), a, c, new Vec3(1.16, 0.50, 3.55), 0);
        m.quad(b, new Vec3(-1.82, 1.02, 2.35), new Vec3(-1.16, 0.50, 3.55), d, 0);
        m.quad(c, d, new Vec3(-1.16, 0.40, 3.2), new Vec3(1.16, 0.40, 3.2), 0);

        // Track fenders over each band.
        for (int side = -1; side <= 1; side += 2) {
            double x = side * 1.86;
            m.box(x - 0.05, 0.62, -3.30, x + 0.05, 1.30, 2.9, 0);
            // Strip under the fender.
            l.box(x - 0.04, 0.46, -3.25, x + 0.04, 0.62, 2.85, 4);
        }

        // Rear deck and rear plates.
        m.box(-1.2, 1.36, -3.2, 1.2, 1.42, -1.55, 8);
        m.box(-1.5, 0.70, -3.4, -0.6, 1.10, -3.3, 8);
        m.box(0.6, 0.70, -3.4, 1.5, 1.10, -3.3, 8);

        m.box(-0.35, 0.55, -3.42, 0.35, 0.85, -3.3, 14);

        // The driver's hatch and vision block.
        m.box(-0.20, 1.36, 1.7, 0.55, 1.42, 2.25, 0);
        m.box(-0.12, 1.40, 2.22, 0.47, 1.50, 2.30, 9);
        // This pairs with lamp(false) below, so only the two headlight boxes are drawn in lamp
        // mode.
        m.lamp(true);
        m.box(1.35, 1.12, 2.50, 1.62, 1.30, 2.62, 13); // headlights, lit
        m.box(-1.62, 1.12, 2.50, -1.35, 1.30, 2.62, 13);
        m.lamp(false);

        l.box(1.3, 1.10, -3.38, 1.55, 1.25, -3.32, 7);         // exhausts
        l.box(-1.55, 1.10, -3.38, -1.3, 1.25, -3.32, 7);
        l.box(0.7, 0.45, 3.35, 0.9, 0.60, 3.60, 1);           // front tow hooks
        l.box(-0.9, 0.45, 3.35, -0.7, 0.60, 3.60, 1);

        // Spare track links on the front plate.
        for (int i = 0; i < 3; i++) {
            m.box(-0.9 + i * 0.62, 1.02, 2.62 - i * 0.02, -0.4 + i * 0.62, 1.10, 2.9, 6);
        }

        // Rear stowage bins.
        m.box(-1.75, 1.36, -3.3, -1.25, 1.85, -2.7, 10);
        m.box(1.25, 1.36, -3.3, 1.75, 1.85, -2.7, 10);
    }

    // --- running gear -------------------------------------------------------

    private static void running(VehicleMesh m, VehicleMesh l, Pose pose) {
        for (int side = -1; side <= 1; side += 2) {
            double x = side * TRACK_X;
            // With the front at +z, +x is the tank's own left side, so side +1 takes travelLeft.
            float travel = side > 0 ? pose.travelLeft() : pose.travelRight();
            // Track belt plus road wheels behind it.
            LOOP.draw(m, x, 0.62, travel, 6);
            // Each spin divides travel by the wheel's own size argument, so smaller wheels turn
            // faster and the rims keep pace with the belt. For example, travel 0.84 on this 0.42
            // wheel gives 2.0.
            float spin = travel / 0.42f;
            for (double z : ROAD_WHEELS) {
                m.wheel(x, 0.44, z, 0.42, 0.46, spin, 4, 7);
            }
            // Idler, drive sprocket and return rollers all turn with the track travel.
            m.wheel(x, 0.66, 3.1, 0.34, 0.40, travel / 0.34f, 10, 7);
            m.wheel(x, 0.62, -3.05, 0.40, 0.44, travel / 0.40f, 10, 7);
            // This places three rollers at z -1.8, 0 and 1.8.
            for (double z = -1.8; z <= 1.8; z += 1.8) {
                l.wheel(x, 0.98, z, 0.10, 0.30, travel / 0.10f, 4, 1);
            }
        }
    }

    // --- turret -------------------------------------------------------------

    private static void turret(VehicleMesh m, VehicleMesh l, Pose pose) {
        // Turret body and rear bustle.
        m.box(-1.32, 0.0, -1.55, 1.32, 0.58, 1.2, 0);
        m.box(-1.08, 0.08, -2.35, 1.08, 0.52, -1.55, 0);
        for (int side = -1; side <= 1; side += 2) {
            double s = side;
            Vec3 outBot0 = new Vec3(1.32 * s, 0.0, 1.2), outBot1 = new Vec3(0.55 * s, 0.05, 2.05);
            Vec3 outTop1 = new Vec3(0.55 * s, 0.52, 2.05), outTop0 = new Vec3(1.32 * s, 0.58, 1.2);
            // Sloped front cheek; vertex order is flipped on the mirrored side.
            if (side > 0) {
                m.quad(outTop0, outTop1, outBot1, outBot0, 0);
                m.quad(outTop0, new Vec3(0.55, 0.58, 1.2), outTop1, outTop1, 0);
            } else {
                // Mirroring x reverses the winding. entityCutout culls back faces, so without the
                // reversed order this cheek would face inward and not show from outside.
                m.quad(outTop1, outTop0, outBot0, outBot1, 0);
                m.quad(outTop0, outTop1, new Vec3(-0.55, 0.58, 1.2), new Vec3(-0.55, 0.58, 1.2), 0);
            }
            // Inner face of the cheek beside the gun.
            if (side > 0) {
                m.quad(new Vec3(0.5 * s, 0.52, 1.25), new Vec3(0.5 * s, 0.05, 1.25),
                        new Vec3(0.55 * s, 0.05, 2.05), new Vec3(0.55 * s, 0.52, 2.05), 0);
            } else {
                m.quad(new Vec3(0.55 * s, 0.52, 2.05), new Vec3(0.55 * s, 0.05, 2.05),
                        new Vec3(0.5 * s, 0.05, 1.25), new Vec3(0.5 * s, 0.52, 1.25), 0);
            }
            // Short tubes along each turret side.
            for (int i = 0; i < 4; i++) {
                double z = 0.55 - i * 0.20;
                l.tube(new Vec3(1.32 * s, 0.38 + i * 0.03, z), new Vec3(1.55 * s, 0.50 + i * 0.03, z + 0.08),
                        0.06, 0.06, 8, 1, 1);
            }
        }
        // Roof strip between the cheeks.
        m.box(-0.55, 0.52, 1.2, 0.55, 0.58, 2.0, 0);
        // Rack slats over the bustle and its rear rail.
        for (double z = -2.45; z <= -1.55; z += 0.30) {
            l.box(-1.2, 0.50, z - 0.02, 1.2, 0.54, z + 0.02, 1);
        }
        l.box(-1.2, 0.10, -2.47, 1.2, 0.54, -2.43, 1);
        // Commander's cupola ring with six vision blocks around it.
        l.tube(new Vec3(-0.45, 0.58, -0.45), new Vec3(-0.45, 0.82, -0.45), 0.40, 0.37, 18, 0, 3);
        for (int i = 0; i < 6; i++) {
            // The six blocks sit 60 degrees apart on radius 0.33 around the cupola axis at x
            // -0.45, z -0.45.
            double a = i * Math.PI / 3.0;
            m.box(-0.45 + Math.cos(a) * 0.33 - 0.06, 0.66, -0.45 + Math.sin(a) * 0.33 - 0.06,
                    -0.45 + Math.cos(a) * 0.33 + 0.06, 0.76, -0.45 + Math.sin(a) * 0.33 + 0.06, 9);
        }
        // The commander's hatch: an oriented box that swings about the X axis at the hinge line
        // while the tank carries passengers.
        float tilt = pose.hatchOpen() ? 105f : 0f;
        double hinge = -0.79;              // hinge line on the cupola edge
        // The centre sits one out-length from the hinge. At tilt 0 that is z -0.46, over the
        // cupola centre at -0.45. Turning out and up together about X keeps them perpendicular and
        // keeps the hatch end on the hinge line at any tilt.
        Vec3 out = new Vec3(0, -Math.sin(Math.toRadians(tilt)), -Math.cos(Math.toRadians(tilt))).scale(0.33);
        Vec3 up = new Vec3(0, Math.cos(Math.toRadians(tilt)), -Math.sin(Math.toRadians(tilt))).scale(0.03);
        m.obox(new Vec3(-0.45, 0.84, hinge).add(out.scale(-1)), out, up, new Vec3(0.30, 0, 0), 0);
        // Roof box on the right with a lit front pane.
        m.box(0.55, 0.58, 0.55, 1.0, 0.92, 1.05, 0);
        m.lamp(true);
        m.box(0.6, 0.64, 1.05, 0.95, 0.86, 1.08, 9);
        m.lamp(false);
        // Roof mount on the left and its barrel.
        l.box(-0.7, 0.82, -0.15, -0.2, 1.02, 0.25, 1);
        l.tube(new Vec3(-0.45, 0.95, 0.20), new Vec3(-0.45, 0.95, 1.10), 0.04, 0.035, 8, 1, 1);
        // Radio antennas.
        l.tube(new Vec3(1.00, 0.58, -1.90), new Vec3(1.00, 3.20, -1.95), 0.020, 0.008, 6, 1, -1);
        l.tube(new Vec3(-1.00, 0.58, -1.90), new Vec3(-1.02, 2.60, -1.95), 0.020, 0.008, 6, 1, -1);
        m.box(-1.33, 0.18, -1.2, -1.32, 0.46, -0.4, 12);
        // Nuclear-mode indicator on the roof.
        l.lamp(pose.nuclear());
        l.box(0.2, 0.58, -1.2, 0.36, 0.66, -1.04, pose.nuclear() ? 14 : 7);
        l.lamp(false);
    }

    // --- gun ----------------------------------------------------------------

    private static void gun(VehicleMesh m, VehicleMesh l) {
        // Cradle.
        m.box(-0.46, -0.28, -0.25, 0.46, 0.30, 0.3, 0);
        // Tapered tube: breech at z=0.25, muzzle at z=4.9.
        double end = 4.9;
        // Barrel in four sections; the third is the wide one.
        m.tube(new Vec3(0, 0, 0.25), new Vec3(0, 0, 1.6), 0.15, 0.14, 16, 10, 10);
        m.tube(new Vec3(0, 0, 1.6), new Vec3(0, 0, 2.4), 0.14, 0.13, 16, 10, 10);
        m.tube(new Vec3(0, 0, 2.4), new Vec3(0, 0, 3.1), 0.2, 0.2, 16, 10, 10);
        m.tube(new Vec3(0, 0, 3.1), new Vec3(0, 0, end), 0.12, 0.11, 16, 10, 10);
        // Bands along the barrel.
        for (double z = 1.0; z < end - 0.3; z += 0.9) {
            l.tube(new Vec3(0, 0, z), new Vec3(0, 0, z + 0.06), 0.155, 0.155, 16, 1, -1);
        }
        l.box(-0.05, 0.10, end - 0.12, 0.05, 0.20, end, 1);
        // The breech-side recoil cylinder on the right beside the tube.
        l.tube(new Vec3(0.32, -0.05, 0.3), new Vec3(0.32, -0.05, 0.9), 0.035, 0.035, 8, 1, 1);
    }
}
