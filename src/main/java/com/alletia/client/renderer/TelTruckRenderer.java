package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alletia.client.launcher.LauncherMesh;
import com.alletia.client.vehicle.VehicleMesh;
import com.alletia.vehicle.TelTruckEntity;
import com.alletia.vehicle.VehicleGeometry;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** A TEL truck with its erector rail, ground jacks, tube covers and the carried missile. */
public class TelTruckRenderer extends ModEntityRenderer<TelTruckEntity> {

    /** The truck's pose — erection, wheeling and the state lamps, so the item renderer can build one too. */
    public record Pose(float erect, float spin, float steer, @Nullable Warhead missile,
                       boolean alert, boolean ready, float time) {}

    /** Axle stations along the chassis and road wheel size. */
    private static final double[] AXLES = {3.95, 2.5, -2.3, -3.75};
    private static final double WHEEL_R = 0.62;
    private static final double COVER_R = 0.62;
    /**
     * The covers run from COVER_FROM to COVER_TO along the chassis: 6.85 long, centred at -1.525.
     */
    private static final double COVER_FROM = -4.949999999999999;
    private static final double COVER_TO = 1.9;

    public TelTruckRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 2.0F;
    }

    @Override
    protected void drawEntity(TelTruckEntity truck, float partialTick, PoseStack pose,
                              MultiBufferSource buffers, int light) {
        float yaw = Mth.rotLerp(partialTick, truck.yRotO, truck.getYRot());
        float time = truck.tickCount + partialTick;

        pose.pushPose();
        pose.rotate(Axis.YP.rotationDegrees(-yaw));
        float erect = Mth.lerp(partialTick, truck.erectO, truck.erectDraw);
        // Tilt and roll belong to the wheels — gone once the jacks take the load, so the
        // truck stands level while erected.
        float settle = 1.0F - VehicleGeometry.telJacks(erect);
        // Once telJacks reaches 1, settle is 0 and both tilt rotations vanish; at 0.25 the truck
        // keeps three quarters of its wheel tilt.
        pose.rotate(Axis.XP.rotationDegrees(-Mth.lerp(partialTick, truck.tiltPitchO, truck.tiltPitch) * settle));
        pose.rotate(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, truck.tiltRollO, truck.tiltRoll) * settle));
        // Overlay row 3 is the red hurt tint and row 10 the plain one, the rows vanilla living
        // entities use.
        int overlay = OverlayTexture.pack(0, truck.hurtFlash() ? 3 : 10);
        // Alert means a countdown is running; ready means nothing refuses the launch.
        draw(pose, buffers, light, overlay, new Pose(erect,
                Mth.lerp(partialTick, truck.wheelAngleO, truck.wheelAngle),
                truck.steer(), truck.missile(), truck.countdown() > 0,
                truck.refusal() == null, time));
        pose.popPose();
    }

    /** Draws the truck from a pose alone, so the item renderer can use it too. */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light, int overlay, Pose p) {
        // one pass per texture: the vehicle texture first, then the launcher texture
        drawPass(pose, buffers, light, overlay, p, 0);
        drawPass(pose, buffers, light, overlay, p, 1);
    }

    /** One pass: pass 0 draws with the vehicle texture, pass 1 with the launcher texture and the missile. */
    private static void drawPass(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                 Pose p, int pass) {
        // Both meshes get the same geometry calls on every pass, but the final flag is true for
        // exactly one of them: m on pass 0, l on pass 1.
        VehicleMesh m = new VehicleMesh().begin(pose, buffers,
                RenderTypes.entityCutout(VehicleMesh.TEXTURE), light, overlay, pass == 0);
        VehicleMesh l = new VehicleMesh().begin(pose, buffers,
                RenderTypes.entityCutout(LauncherMesh.TEXTURE), light, overlay, pass == 1);
        chassis(m, l, p);
        cab(m, l, p);
        wheels(m, l, p);
        jacks(m, l, p);
        covers(m, pose, p);
        // Everything fixed to the chassis is laid; the ram follows, then the erector turns
        // about its hinge.
        m.at(pose);
        l.at(pose);
        ram(l, p);
        pose.pushPose();
        // The hinge sits at y 2.2, z -5.1, and ram() repeats these numbers, so both must change
        // together.
        pose.translate(0.0, 2.2, -5.1);
        pose.rotate(Axis.XP.rotationDegrees(-VehicleGeometry.telRail(p.erect())));
        m.at(pose);
        l.at(pose);
        erector(m, l);
        // The rocket rides the erector, drawn about its body centre along the rail.
        if (pass == 1 && p.missile() != null) {
            double length = WarheadShape.displayLength(p.missile());
            pose.pushPose();
            // Lifted 0.62 above the rail and pushed out by half its length, so the tail starts
            // 0.35 from the hinge; a length of 4 puts the centre at z 2.35.
            pose.translate(0.0, 0.62, 0.35 + length / 2.0);
            pose.rotate(Axis.YP.rotationDegrees(-90.0F));
            WarheadRenderer.renderCentred(p.missile(), pose, buffers, light, overlay);
            pose.popPose();
        }
        pose.popPose();
        // Back in the chassis frame; both meshes are re-bound so nothing later keeps the rail's
        // rotation.
        m.at(pose);
        l.at(pose);
    }

    /** The chassis frame and everything fixed along it behind the cab. */
    private static void chassis(VehicleMesh m, VehicleMesh l, Pose p) {
        // the frame and the deck above it
        l.box(-0.95, 0.72, -5.7, 0.95, 1.12, 3.20, 1);
        m.box(-1.45, 1.12, -5.6, 1.45, 1.42, 2.15, 1);
        // wheel arches over each wheel of the four axles
        for (double z : AXLES) {
            for (int side = -1; side <= 1; side += 2) {
                m.box(side * 1.05, 1.28, z - 0.78, side * 1.55, 1.36, z + 0.78, 1);
                m.box(side * 1.52, 0.95, z - 0.78, side * 1.56, 1.36, z + 0.78, 1);
            }
        }
        // the body behind the cab with its side panel
        m.box(-1.45, 1.42, 1.95, 1.45, 2.75, 3.10, 1);
        m.box(1.46, 1.70, 2.10, 1.47, 2.50, 2.95, 11);
        // status lamps: ready and alert
        l.lamp(p.ready());
        // Colour 9 while ready, 7 otherwise; each lit run is closed by lamp(false) before plain
        // parts follow.
        l.box(1.47, 2.30, 2.20, 1.49, 2.42, 2.32, p.ready() ? 9 : 7);
        l.lamp(p.alert());
        l.box(1.47, 2.30, 2.40, 1.49, 2.42, 2.52, 14);
        l.lamp(false);
        m.box(-1.47, 1.80, 2.20, -1.46, 2.60, 2.90, 8);
        // tanks along each side, and the rear bumper with its lights
        l.tube(new Vec3(1.25, 1.2, -1.5), new Vec3(1.25, 1.2, 1.0), 0.18, 0.18, 12, 0, 5);
        l.tube(new Vec3(-1.25, 1.2, -1.5), new Vec3(-1.25, 1.2, 1.0), 0.18, 0.18, 12, 0, 5);
        l.box(-1.45, 0.75, -5.8, 1.45, 1.05, -5.62, 2);
        l.box(1.1, 0.90, -5.82, 1.35, 1.02, -5.80, 7);
        l.box(-1.35, 0.90, -5.82, -1.1, 1.02, -5.80, 7);
        l.box(-1.2, 1.42, -5.6, 1.2, 1.55, -4.7, 3);
    }

    /** The cab over the front axles. */
    private static void cab(VehicleMesh m, VehicleMesh l, Pose p) {
        // the cab body
        m.box(-1.45, 1.12, 3.2, 1.45, 2.55, 5.25, 1);
        // the sloped windscreen, the roof and the glazed side windows
        m.quad(new Vec3(1.45, 2.55, 5.25), new Vec3(1.45, 2.95, 4.60), new Vec3(-1.45, 2.95, 4.60), new Vec3(-1.45, 2.55, 5.25), 9);
        m.box(-1.45, 2.55, 3.2, 1.45, 2.95, 4.6, 1);
        // The repeated corner folds each quad into the triangle that closes the side under the
        // sloped windscreen.
        m.quad(new Vec3(1.45, 2.55, 5.25), new Vec3(1.45, 2.55, 4.60), new Vec3(1.45, 2.95, 4.60), new Vec3(1.45, 2.95, 4.60), 9);
        m.quad(new Vec3(-1.45, 2.95, 4.60), new Vec3(-1.45, 2.55, 4.60), new Vec3(-1.45, 2.55, 5.25), new Vec3(-1.45, 2.95, 4.60), 9);
        m.box(1.45, 1.95, 3.8, 1.47, 2.50, 4.9, 9);
        m.box(-1.47, 1.95, 3.8, -1.45, 2.50, 4.9, 9);
        // the front panel
        m.box(-1.2, 1.25, 5.25, 1.2, 2.2, 5.3, 8);
        // the front bumper and the headlights
        l.box(-1.5, 0.80, 5.25, 1.5, 1.15, 5.60, 1);
        m.lamp(true);
        m.box(0.85, 1.45, 5.26, 1.3, 1.7, 5.34, 13);
        m.box(-1.3, 1.45, 5.26, -0.85, 1.7, 5.34, 13);
        m.lamp(false);
        // steps
        l.box(1.45, 0.95, 4.0, 1.65, 1.10, 4.7, 3);
        l.box(-1.65, 0.95, 4.0, -1.45, 1.10, 4.7, 3);
        // mirrors
        l.box(1.5, 2.1, 5.0, 1.75, 2.45, 5.05, 5);
        l.box(-1.75, 2.1, 5.0, -1.5, 2.45, 5.05, 5);
        // the beacon on the cab roof — flashing during the countdown
        boolean flash = p.alert() && (int) (p.time() / 4.0F) % 2 == 0;
        l.lamp(flash);
        l.tube(new Vec3(0, 2.95, 3.9), new Vec3(0, 3.18, 3.9), 0.16, 0.13, 12, 14, 14);
        l.lamp(false);
        // the stack behind the cab
        m.tube(new Vec3(1.2, 1.5, 3.12), new Vec3(1.2, 3.1, 3.12), 0.10, 0.10, 10, 14, 14);
        m.box(1.44, 2.1, 3.3, 1.46, 2.45, 3.7, 12);
    }

    private static void wheels(VehicleMesh m, VehicleMesh l, Pose p) {
        for (int i = 0; i < AXLES.length; i++) {
            double z = AXLES[i];
            // front two axles steer
            float steer = i < 2 ? p.steer() * (i == 0 ? 28.0F : 18.0F) : 0.0F;
            for (int side = -1; side <= 1; side += 2) {
                double x = side * 1.28;
                if (steer != 0.0F) {
                    // a turned wheel is built from its own swivelled frame
                    Vec3 centre = new Vec3(x, WHEEL_R, z);
                    steeredWheel(m, centre, steer, p.spin());
                } else {
                    // Spin is negated here as in steeredWheel, so straight and turned wheels roll
                    // the same way.
                    m.wheel(x, WHEEL_R, z, WHEEL_R, 0.50, -p.spin(), 4, 5);
                }
            }
            // axle beam
            l.tube(new Vec3(-1.05, WHEEL_R, z), new Vec3(1.05, WHEEL_R, z), 0.09, 0.09, 8, 1, -1);
        }
    }

    /** A steered wheel — tread segments and hub discs on a frame that swivels with the steer and
     *  rolls with the spin. */
    private static void steeredWheel(VehicleMesh m, Vec3 centre, float steerDegrees, float spin) {
        double a = Math.toRadians(steerDegrees);
        Vec3 axle = new Vec3(Math.cos(a), 0, -Math.sin(a));
        Vec3 forward = new Vec3(Math.sin(a), 0, Math.cos(a));
        int segments = 16;
        // the hub faces on either side of the tread
        Vec3 left = centre.add(axle.scale(0.25));
        Vec3 right = centre.subtract(axle.scale(0.25));
        // spin the tread frame about the axle
        Vec3 u = new Vec3(0, Math.cos(-spin), 0).add(forward.scale(Math.sin(-spin)));
        Vec3 v = new Vec3(0, -Math.sin(-spin), 0).add(forward.scale(Math.cos(-spin)));
        for (int i = 0; i < segments; i++) {
            double t = Math.PI * 2 * (i + 0.5) / segments;
            Vec3 radial = u.scale(Math.cos(t)).add(v.scale(Math.sin(t)));
            Vec3 tangent = u.scale(-Math.sin(t)).add(v.scale(Math.cos(t)));
            // half a segment's arc of tread at the wheel radius
            m.obox(centre.add(radial.scale(0.56)), tangent.scale(Math.PI * WHEEL_R / segments),
                    radial.scale(0.06), axle.scale(0.25), 4);
        }
        m.disc(left, axle, u, v, WHEEL_R, segments, 5);
        m.disc(right, axle.scale(-1), v, u, WHEEL_R, segments, 5);
    }

    /** The four levelling jacks: drop legs and pads lowered as the launcher erects. */
    private static void jacks(VehicleMesh m, VehicleMesh l, Pose p) {
        float down = VehicleGeometry.telJacks(p.erect());
        for (double z : new double[]{-5.2, 1.75}) {
            for (int side = -1; side <= 1; side += 2) {
                double x = side * 1.55;
                // the mount plate on the frame edge
                double foot = 0.95 - down * 0.93;
                l.box(x - 0.18, 0.95, z - 0.18, x + 0.18, 1.30, z + 0.18, 0);
                // the drop leg and pad
                l.tube(new Vec3(x, 1.0, z), new Vec3(x, foot + 0.06, z), 0.09, 0.09, 10, 5, 5);
                l.box(x - 0.28, foot, z - 0.28, x + 0.28, foot + 0.07, z + 0.28, 4);
            }
        }
    }

    /** The two launch covers: quarter-cylinder doors hinged along the sides, swinging open
     *  as the launcher erects. */
    private static void covers(VehicleMesh m, PoseStack pose, Pose p) {
        float open = VehicleGeometry.telCovers(p.erect()) * 112.0F;
        double axisY = 2.7 + 0.12;
        double length = COVER_TO - COVER_FROM;
        double centre = (COVER_FROM + COVER_TO) / 2.0;
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            // Hinges sit at x ±COVER_R, and each arc runs from its hinge to the centreline, so
            // closed doors meet on top, 0.62 above the pivot.
            pose.translate(side * COVER_R, axisY - 0.05, 0.0);
            // swing about the long axis; each door's curve is built from straight chords
            pose.rotate(Axis.ZP.rotationDegrees(-side * open));
            m.at(pose);
            int segments = 6;
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI / 2 * i / segments;
                double a1 = Math.PI / 2 * (i + 1) / segments;
                Vec3 startPoint = new Vec3(side * (-COVER_R + COVER_R * Math.cos(a0)), COVER_R * Math.sin(a0), 0);
                Vec3 endPoint = new Vec3(side * (-COVER_R + COVER_R * Math.cos(a1)), COVER_R * Math.sin(a1), 0);
                Vec3 mid = startPoint.add(endPoint).scale(0.5);
                Vec3 along = endPoint.subtract(startPoint).scale(0.5);
                Vec3 outward = new Vec3(side * Math.cos((a0 + a1) / 2), Math.sin((a0 + a1) / 2), 0).scale(0.03);
                m.obox(mid.add(0, 0, centre), along, outward, new Vec3(0, 0, length / 2), 1);
            }
            // the closed front end
            m.obox(new Vec3(side * -COVER_R * 0.5, COVER_R * 0.5, COVER_TO),
                    new Vec3(side * COVER_R * 0.5, 0, 0), new Vec3(0, COVER_R * 0.5, 0), new Vec3(0, 0, 0.03), 1);
            pose.popPose();
        }
    }

    /** The ram pushing the rail up: the visible piston between chassis and rail. */
    private static void ram(VehicleMesh l, Pose p) {
        double a = Math.toRadians(VehicleGeometry.telRail(p.erect()));
        Vec3 base = new Vec3(0, 1.45, -2.4);
        // This is the rail point 3.0 out and 0.1 below the spine, carried through the hinge
        // rotation: (0, 2.1, -2.1) lying flat, (0, 5.2, -5.0) at 90°.
        Vec3 onRail = new Vec3(0, 2.2 + Math.sin(a) * 3.0 - Math.cos(a) * 0.1,
                -5.1 + Math.cos(a) * 3.0 + Math.sin(a) * 0.1);
        // The wide barrel takes the lower 55% and the thin rod the rest.
        Vec3 mid = base.add(onRail.subtract(base).scale(0.55));
        l.tube(base, mid, 0.16, 0.16, 12, 0, 1);
        l.tube(mid, onRail, 0.10, 0.10, 12, 5, 5);
    }

    /** The erector rail, drawn in the hinge frame. */
    private static void erector(VehicleMesh m, VehicleMesh l) {
        // the rail: spine, ridge and cradle ribs
        l.box(-0.28, -0.12, -0.1, 0.28, 0.12, 6.6, 0);
        l.box(-0.08, 0.12, 0.0, 0.08, 0.3, 6.5, 1);
        // Ribs land at z 0.8, 2.5, 4.2 and 5.9; the next, 7.6, would be past the rail.
        for (double z = 0.8; z < 6.4; z += 1.7) {
            l.box(-0.5, 0.1, z, 0.5, 0.3, z + 0.3, 1);
            l.box(-0.52, 0.3, z, -0.42, 0.95, z + 0.3, 2);
            l.box(0.42, 0.3, z, 0.52, 0.95, z + 0.3, 2);
        }
        // the pivot collar at the hinge
        l.tube(new Vec3(-0.6, 0.0, 0.0), new Vec3(0.6, 0.0, 0.0), 0.18, 0.18, 12, 5, 1);
        // the end plate at the hinge
        l.box(-0.5, 0.15, -0.05, 0.5, 1.05, 0.20, 3);
    }
}
