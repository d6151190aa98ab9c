package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alletia.client.fx.FxRenderTypes;
import com.alletia.client.launcher.LauncherMesh;
import com.alletia.client.vehicle.VehicleMesh;
import com.alletia.vehicle.Airframe;
import com.alletia.vehicle.BomberEntity;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Assembles the {@link BomberEntity} from {@link VehicleMesh} and {@link LauncherMesh} pieces:
 * a lathed fuselage with cockpit, swept wings with ailerons, underwing engine pods, a tail with
 * rudder and elevators, a bomb bay with clamshell doors, and retractable gear. Every moving part
 * is a function of the smoothed controls in the {@link Pose}.
 *
 * <p>Model units are metres: {@code +Z} forward, {@code +X} starboard, {@code +Y} up.
 */
public class BomberRenderer extends ModEntityRenderer<BomberEntity> {

    /** The smoothed controls one frame is drawn from. */
    public record Pose(float bay, float gear, float fan, float pitch, float roll, float yaw, float throttle,
                       int bombs, float time) {}

    /** Fuselage section rings, tail to nose: ring position along Z, centre height, and the
     *  horizontal and vertical radii. */
    private static final double[] Z = {-11.00, -9.40, -7.50, -4.00, 4.00, 7.20, 9.00, 10.20, 11.00, 11.35};
    /**
     * All four ring arrays are read index by index, so they must stay the same length (ten rings)
     * and in the same tail-to-nose order as Z.
     */
    private static final double[] Y = {2.65, 2.50, 2.30, 2.05, 2.00, 2.00, 1.97, 1.90, 1.83, 1.80};
    private static final double[] RX = {0.22, 0.50, 0.85, 1.15, 1.20, 1.17, 1.02, 0.75, 0.38, 0.06};
    private static final double[] RY = {0.32, 0.62, 0.98, 1.28, 1.30, 1.26, 1.10, 0.82, 0.42, 0.07};

    public BomberRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 4.0F;
    }

    @Override
    protected void drawEntity(BomberEntity bomber, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffers, int light) {
        Quaternionf attitude = new Quaternionf(bomber.orientationO)
                .slerp(bomber.orientation(), partialTick);
        int axes = bomber.packedAxes();
        float time = bomber.tickCount + partialTick;
        Pose pose = new Pose(
                Mth.lerp(partialTick, bomber.bayO, bomber.bayDraw),
                Mth.lerp(partialTick, bomber.gearO, bomber.gearDraw),
                Mth.lerp(partialTick, bomber.fanAngleO, bomber.fanAngle),
                Airframe.Input.unpackPitch(axes), Airframe.Input.unpackRoll(axes), Airframe.Input.unpackYaw(axes),
                bomber.throttle(), bomber.bombCount(), time);

        poseStack.pushPose();
        poseStack.translate(0.0, 1.9, 0.0);      // rotate about a pivot at the body's centreline height
        poseStack.rotate(attitude);
        // Undo the lift after rotating, so the attitude turns the model about y = 1.9 without
        // moving its origin; the three steps only work in this order.
        poseStack.translate(0.0, -1.9, 0.0);
        // Overlay row 3 gives the red hurt tint and row 10 the untinted overlay.
        draw(poseStack, buffers, light, OverlayTexture.pack(0, bomber.hurtFlash() ? 3 : 10), pose);
        poseStack.popPose();
    }

    /** Draws the aircraft underneath {@code poseStack} in two passes: the first emits the
     *  vehicle-textured mesh, the second the launcher-textured detail and the engine glow. */
    public static void draw(PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, Pose p) {
        // Both passes build the whole aircraft; the last argument to begin makes only one of the
        // two meshes active per pass, so each texture's geometry is emitted once.
        drawPass(poseStack, buffers, light, overlay, p, 0);
        drawPass(poseStack, buffers, light, overlay, p, 1);
    }

    private static void drawPass(PoseStack poseStack, MultiBufferSource buffers, int light,
                                 int overlay, Pose p, int pass) {
        VehicleMesh m = new VehicleMesh().begin(poseStack, buffers,
                RenderTypes.entityCutout(VehicleMesh.TEXTURE), light, overlay, pass == 0);
        VehicleMesh l = new VehicleMesh().begin(poseStack, buffers,
                RenderTypes.entityCutout(LauncherMesh.TEXTURE), light, overlay, pass == 1);
        fuselage(m, l, p);
        for (int side = -1; side <= 1; side += 2) wing(m, l, p, side);
        tail(m, p);
        bay(m, l, poseStack, buffers, light, overlay, p);
        gear(m, l, p);
        // The glow is tied to the second pass so it is submitted once per frame, not once per
        // pass.
        if (pass == 1) glow(poseStack, buffers, p);
    }

    /** The fuselage body with its nose cap, cockpit, dorsal spine and antennas, beacon, side
     *  panels, tail cone and tail probes. */
    private static void fuselage(VehicleMesh m, VehicleMesh l, Pose p) {
        m.lathe(Z, Y, RX, RY, 24, 2, true, 3);
        // Tapered nose cap.
        m.lathe(new double[]{10.20, 11.00, 11.36}, new double[]{1.90, 1.83, 1.80},
                new double[]{0.77, 0.40, 0.07}, new double[]{0.84, 0.44, 0.08}, 24, 3, false, 3);
        // Cockpit block and its sloped windscreen.
        m.box(-0.72, 2.95, 7.9, 0.72, 3.38, 9.25, 9);
        m.quad(new Vec3(0.72, 3.38, 9.25), new Vec3(0.80, 2.92, 9.95),
                new Vec3(-0.80, 2.92, 9.95), new Vec3(-0.72, 3.38, 9.25), 9);

        // Cockpit roof and canopy ribs.
        m.box(-0.74, 3.38, 7.9, 0.74, 3.42, 8.6, 2);
        for (double z = 8.2; z < 9.3; z += 0.45) {
            l.box(-0.74, 2.95, z, 0.74, 3.40, z + 0.04, 1);          // canopy ribs
        }
        // Dorsal spine and two antennas.
        m.box(-0.28, 3.20, -6.0, 0.28, 3.42, 6.5, 2);
        l.box(-0.03, 3.42, 2.0, 0.03, 3.90, 2.25, 1);
        l.box(-0.03, 3.42, -3.0, 0.03, 3.75, -2.8, 1);
        // Dorsal beacon, lit for one period in three.
        boolean beacon = (int) (p.time() / 10F) % 3 == 0;
        l.lamp(beacon);
        l.tube(new Vec3(0, 3.42, 0.5), new Vec3(0, 3.58, 0.5), 0.10, 0.08, 10, 7, 7);
        l.lamp(false);

        // Side panels, tail cone and twin tail probes.
        m.box(1.19, 1.70, -2.2, 1.21, 2.50, -1.4, 12);
        m.box(-1.21, 1.70, -2.2, -1.19, 2.50, -1.4, 12);
        l.tube(new Vec3(0, 2.6, -11.00), new Vec3(0, 2.6, -11.50), 0.26, 0.20, 12, 1, 6);
        l.tube(new Vec3(0.1, 2.55, -11.5), new Vec3(0.1, 2.55, -12.3), 0.03, 0.03, 6, 1, 1);
        l.tube(new Vec3(-0.1, 2.55, -11.5), new Vec3(-0.1, 2.55, -12.3), 0.03, 0.03, 6, 1, 1);
    }

    /** The wing planform: leading edge, trailing edge and height as functions of span. */
    private static double lead(double x) { return 2.4 - (x - 1.1) * 0.58; }
    /**
     * Planform functions take the unsigned span. At the root (x = 1.1) the chord runs from z 2.4
     * to -3.4; at the tip (x = 13) from about -4.50 to -6.97, with the wing lowered to y ≈ 2.33.
     */
    private static double trail(double x) { return -3.4 - (x - 1.1) * 0.30; }
    private static double wingY(double x) { return 2.75 - (x - 1.1) * 0.035; }

    private static void wing(VehicleMesh m, VehicleMesh l, Pose p, int side) {
        // side is -1 for port and +1 for starboard; every x is multiplied by s so one routine
        // mirrors both wings.
        double s = side;
        double root = 1.05, tip = 13.0, hingeFrom = 8.0;
        Vec3 up = new Vec3(0, 1, 0);

        // Main wing.
        m.slab(new Vec3(root * s, wingY(root), lead(root)), new Vec3(tip * s, wingY(tip), lead(tip)),
                new Vec3(tip * s, wingY(tip), trail(tip) + 0.8), new Vec3(root * s, wingY(root), trail(root) + 0.8),
                up, 0.32, 2, 3);
        // Inboard trailing-edge panel, then the outboard aileron, which deflects on roll input.
        m.slab(new Vec3(root * s, wingY(root), trail(root) + 0.8),
                new Vec3(hingeFrom * s, wingY(hingeFrom), trail(hingeFrom) + 0.8),
                new Vec3(hingeFrom * s, wingY(hingeFrom), trail(hingeFrom)),
                new Vec3(root * s, wingY(root), trail(root)), up, 0.20, 2, 3);
        // The sign flips per side so a roll input deflects the two ailerons in opposite
        // directions, 18° per unit of roll.
        double aileron = Math.toRadians(p.roll() * 18.0 * (side > 0 ? -1 : 1));
        Vec3 h0 = new Vec3(hingeFrom * s, wingY(hingeFrom), trail(hingeFrom) + 0.8);
        Vec3 h1 = new Vec3(tip * s, wingY(tip), trail(tip) + 0.8);
        // At zero deflection this points straight back, 0.8 long, matching the 0.8 strip the main
        // wing leaves behind its trailing edge.
        Vec3 down = new Vec3(0, -Math.sin(aileron), -Math.cos(aileron)).scale(0.8);
        m.slab(h0, h1, h1.add(down), h0.add(down), up, 0.16, 2, 3);

        // Wingtip navigation light.
        l.lamp(true);
        l.box(tip * s - 0.08, wingY(tip) - 0.10, lead(tip) - 0.5,
                tip * s + 0.08, wingY(tip) + 0.10, lead(tip) - 0.2, side > 0 ? 7 : 8);
        l.lamp(false);
        if (side < 0) {                                   // tinted lamp on the port tip
            l.colour(0xFF40FF60).lamp(true);
            // This box sits 0.01 inside the plain tip lamp on every face, so the tint shows over
            // it.
            l.box(tip * s - 0.07, wingY(tip) - 0.09, lead(tip) - 0.49,
                    tip * s + 0.07, wingY(tip) + 0.09, lead(tip) - 0.21, 8);
            // Return l to its plain state so the pods that follow are not tinted.
            l.plain();
        }

        // Two underwing engine pods per side.
        for (double x : new double[]{4.6, 8.4}) pod(m, l, p, x * s, wingY(x) - 1.05, lead(x) + 0.9);
    }

    /**
     * Each pod carries two nacelles 0.46 either side of x, so four engines per wing; glow()
     * repeats these positions and must change with them.
     */
    private static void pod(VehicleMesh m, VehicleMesh l, Pose p, double x, double y, double front) {
        // A short strut to the wing keeps the pod seated against it.
        m.box(x - 0.10, y + 0.30, front - 3.2, x + 0.10, y + 1.0, front - 0.4, 2);
        for (int k = -1; k <= 1; k += 2) {
            double cx = x + k * 0.46;
            // Nacelle profile from exhaust to intake.
            double[] z = {front - 3.6, front - 3.2, front - 1.2, front - 0.1, front};
            double[] ys = {y, y, y, y, y};
            double[] r = {0.26, 0.36, 0.42, 0.42, 0.38};
            nacelle(m, cx, z, ys, r);
            // Intake face with a spinning fan just inside it.
            Vec3 fanCentre = new Vec3(cx, y, front - 0.12);
            l.disc(fanCentre, new Vec3(0, 0, 1), new Vec3(1, 0, 0), new Vec3(0, 1, 0), 0.36, 16, 1);
            for (int b = 0; b < 12; b++) {
                // Twelve blades spaced π/6 (30°) apart, all turned together by the smoothed fan
                // angle.
                double a = p.fan() + b * Math.PI / 6.0;
                Vec3 dir = new Vec3(Math.cos(a), Math.sin(a), 0);
                Vec3 cross = new Vec3(-Math.sin(a), Math.cos(a), 0);
                // The 0.01 forward offset keeps each blade in front of the intake disc instead of
                // coplanar with it.
                l.obox(fanCentre.add(dir.scale(0.2)).add(0, 0, 0.01), dir.scale(0.16),
                        cross.scale(0.03), new Vec3(0, 0, 0.01), 5);
            }
            l.tube(new Vec3(cx, y, front - 0.4), new Vec3(cx, y, front - 0.1), 0.07, 0.10, 10, 5, 5);
            // The exhaust ring ends at front - 3.75, the same z glow() places its discs at.
            m.tube(new Vec3(cx, y, front - 3.75), new Vec3(cx, y, front - 3.55), 0.22, 0.26, 12, 14, -1);
        }
    }

    /** One tapered nacelle body built from joined frusta. */
    private static void nacelle(VehicleMesh m, double cx, double[] z, double[] y, double[] r) {
        // n profile points give n - 1 joined frusta; the z, y and r arrays must be the same
        // length, and fewer than two points draw nothing.
        for (int i = 0; i + 1 < z.length; i++) {
            m.tube(new Vec3(cx, y[i], z[i]), new Vec3(cx, y[i + 1], z[i + 1]), r[i], r[i + 1], 16, 2, -1);
        }
    }

    private static void tail(VehicleMesh m, Pose p) {
        // The vertical fin on the centreline, with a rudder that swings on yaw input.
        Vec3 spanWise = new Vec3(1, 0, 0);
        m.slab(new Vec3(0, 3.00, -6.6), new Vec3(0, 8.20, -9.9), new Vec3(0, 8.20, -11.0),
                new Vec3(0, 3.00, -10.2), spanWise, 0.24, 2, 3);
        // 20° of rudder per unit of yaw, negated so the trailing edge swings to match the yaw
        // direction.
        double rudder = Math.toRadians(-p.yaw() * 20.0);
        Vec3 back = new Vec3(Math.sin(rudder), 0, -Math.cos(rudder)).scale(0.9);
        Vec3 r0 = new Vec3(0, 3.2, -10.25), r1 = new Vec3(0, 8.1, -11.0);
        m.slab(r0, r1, r1.add(back), r0.add(back), spanWise, 0.16, 2, 3);
        // Horizontal stabilisers on each side of the fin.
        double elevator = Math.toRadians(p.pitch() * 20.0);
        Vec3 up = new Vec3(0, 1, 0);
        for (int side = -1; side <= 1; side += 2) {
            double s = side;
            m.slab(new Vec3(0.2 * s, 2.95, -8.2), new Vec3(5.2 * s, 3.10, -10.5),
                    new Vec3(5.2 * s, 3.10, -11.2), new Vec3(0.2 * s, 2.95, -10.6), up, 0.2, 2, 3);
            // Elevator: deflects about the stabiliser's trailing edge on pitch input.
            Vec3 e0 = new Vec3(0.3 * s, 2.95, -10.6), e1 = new Vec3(5.1 * s, 3.10, -11.2);
            // Positive pitch swings the elevator's trailing edge up by 20° per unit; at zero it
            // extends 0.7 straight back.
            Vec3 eback = new Vec3(0, Math.sin(elevator), -Math.cos(elevator)).scale(0.7);
            m.slab(e0, e1, e1.add(eback), e0.add(eback), up, 0.14, 2, 3);
        }
        // Lamp at the top of the fin.
        m.lamp(true);
        m.box(-0.06, 8.00, -11.12, 0.06, 8.15, -11.00, 15);
        m.lamp(false);
    }

    private static void bay(VehicleMesh m, VehicleMesh l, PoseStack poseStack, MultiBufferSource buffers,
                            int light, int overlay, Pose p) {
        double z0 = -3.2, z1 = 3.2;
        double bottom = 0.78;
        // Bay floor lining.
        m.box(-0.95, bottom + 0.02, z0, 0.95, bottom + 0.06, z1, 3);
        for (double z = z0; z <= z1; z += 0.8) {          // bay frames
            l.box(-0.95, bottom + 0.06, z - 0.03, 0.95, 1.6, z + 0.03, 1);
        }

        // Clamshell doors hinged at the bay edges, swinging out and down as the bay opens.
        double swing = Math.toRadians(88.0 * p.bay());
        for (int side = -1; side <= 1; side += 2) {
            Vec3 hinge = new Vec3(0.95 * side, bottom, 0);
            // At swing 0 this points inboard with half-width 0.475, so the door box centres at x =
            // ±0.475 and covers the full 0.95 from hinge to centreline; the two doors meet there
            // when closed.
            Vec3 across = new Vec3(-Math.cos(swing) * side, -Math.sin(swing), 0).scale(0.475);
            Vec3 thick = new Vec3(-Math.sin(swing) * side, Math.cos(swing), 0).normalize().scale(0.03);
            // The z half-extent (z1 - z0) / 2 = 3.2 centred on z = 0 spans the whole bay.
            m.obox(hinge.add(across), across, thick, new Vec3(0, 0, (z1 - z0) / 2.0), 2);
        }

        // Bombs carried in the open bay, drawn in pairs along its length.
        if (l.active() && p.bay() > 0.05F && p.bombs() > 0) {
            Warhead shape = Warheads.byId("b61_mod3");
            if (shape != null) {
                for (int i = 0; i < p.bombs(); i++) {
                    poseStack.pushPose();
                    // Even indices go starboard, odd port; i / 2 is integer division, so rows step
                    // back 1.5: bombs 0–1 at z 2.3, 2–3 at 0.8, 4–5 at -0.7, 6–7 at -2.2.
                    poseStack.translate(i % 2 == 0 ? 0.42 : -0.42, 1.25, 2.3 - i / 2 * 1.5);
                    poseStack.rotate(Axis.YP.rotationDegrees(-90F));
                    poseStack.scale(0.8f, 0.8f, 0.8f);
                    WarheadRenderer.renderCentred(shape, poseStack, buffers, light, overlay);
                    poseStack.popPose();
                }
            }
            // Rebind both meshes to the pose stack after the warheads drew through it.
            m.at(poseStack);
            l.at(poseStack);
        }
    }

    private static void gear(VehicleMesh m, VehicleMesh l, Pose p) {
        // Legs fold up as the gear retracts; the doors close behind them.
        double fold = Math.toRadians(95.0 * (1 - p.gear()));
        for (double z : new double[]{4.2, -4.6}) {           // fuselage bogies
            Vec3 hinge = new Vec3(0, 1.00, z);
            Vec3 leg = new Vec3(0, -Math.cos(fold), Math.sin(fold)).scale(0.55);
            Vec3 axle = hinge.add(leg);
            l.tube(hinge, axle, 0.09, 0.07, 10, 5, 1);       // strut
            for (int k = -1; k <= 1; k += 2) {
                for (int j = -1; j <= 1; j += 2) {           // twin axles, tandem wheels
                    double wx = k * 0.42;
                    // Tandem spacing shrinks with cos(fold), so the wheels close up as the leg
                    // folds.
                    Vec3 wheel = axle.add(0, 0, j * 0.5 * Math.cos(fold));
                    l.wheel(wx, wheel.y, wheel.z, 0.42, 0.30, p.fan() * 0.0F, 4, 1);
                }
            }
            // Doors: flush to the belly when closed, hanging open when the gear is down.
            double door = Math.toRadians(80.0 * Math.min(1.0, p.gear() * 1.5));
            for (int side = -1; side <= 1; side += 2) {
                Vec3 h = new Vec3(0.55 * side, 0.82, z);
                Vec3 across = new Vec3(-Math.cos(door) * side, -Math.sin(door), 0).scale(0.27);
                m.obox(h.add(across), across, new Vec3(0, 0.02, 0), new Vec3(0, 0, 0.75), 2);
            }
        }
        // Outrigger wheels under each wing, folding outboard as the gear retracts.
        for (int side = -1; side <= 1; side += 2) {
            double x = 9.6 * side;
            double top = wingY(9.6) - 0.15;
            double fold2 = Math.toRadians(90.0 * (1 - p.gear()));
            Vec3 hinge = new Vec3(x, top, lead(9.6) - 1.4);
            // Leg length top - 0.3 puts the wheel centre at y ≈ 0.3 when down (top ≈ 2.30); at
            // full retraction the leg lies horizontal, pointing outboard.
            Vec3 leg = new Vec3(Math.sin(fold2) * side, -Math.cos(fold2), 0).scale(top - 0.3);
            l.tube(hinge, hinge.add(leg), 0.05, 0.04, 8, 5, 1);
            Vec3 wheel = hinge.add(leg);
            l.wheel(wheel.x, wheel.y, wheel.z, 0.28, 0.16, 0.0F, 4, 1);
        }
    }

    /** Additive engine exhaust discs behind every nacelle, scaled by throttle. */
    private static void glow(PoseStack poseStack, MultiBufferSource buffers, Pose p) {
        // Below 5% throttle no glow is submitted at all.
        if (p.throttle() < 0.05F) return;
        VertexConsumer buffer = buffers.getBuffer(FxRenderTypes.GLOW);
        Matrix4f pose = poseStack.last().pose();
        // Intensity runs from 0.25 at idle to 0.85 at full throttle.
        float heat = 0.25F + p.throttle() * 0.6F;
        for (int side = -1; side <= 1; side += 2) {
            for (double x : new double[]{4.6, 8.4}) {
                for (int k = -1; k <= 1; k += 2) {
                    double cx = x * side + k * 0.46;
                    double y = wingY(x) - 1.05;
                    double z = lead(x) + 0.9 - 3.75;
                    // Flicker stays between 0.7 and 1.0; adding cx to the phase keeps the engines
                    // from pulsing in unison.
                    float flicker = 0.85F + 0.15F * Mth.sin(p.time() * 1.7F + (float) cx);
                    disc(buffer, pose, (float) cx, (float) y, (float) z, 0.20F,
                            1.0F, 0.55F * flicker, 0.20F, heat * flicker);            // engine
                    // The exhaust disc moves back 0.4 per unit of throttle.
                    disc(buffer, pose, (float) cx, (float) y, (float) z - 0.4F * p.throttle(),
                            0.12F, 0.6F, 0.7F, 1.0F, heat * 0.6F);                    // exhaust
                }
            }
        }
    }

    private static void disc(VertexConsumer buffer, Matrix4f pose, float x, float y, float z,
                             float r, float red, float green, float blue, float alpha) {
        int segments = 12;
        // Six quads, each made of the centre and three rim points covering two segments, so
        // segments must stay even. The opaque centre and transparent rim make each disc fade
        // outward.
        for (int i = 0; i < segments; i += 2) {              // one quad per two rim segments
            double a0 = 2 * Math.PI * i / segments;
            double a1 = 2 * Math.PI * (i + 1) / segments;
            double a2 = 2 * Math.PI * (i + 2) / segments;
            buffer.addVertex(pose, x, y, z).setColor(red, green, blue, alpha);
            buffer.addVertex(pose, x + (float) Math.cos(a0) * r, y + (float) Math.sin(a0) * r, z)
                    .setColor(red, green, blue, 0F);
            buffer.addVertex(pose, x + (float) Math.cos(a1) * r, y + (float) Math.sin(a1) * r, z)
                    .setColor(red, green, blue, 0F);
            buffer.addVertex(pose, x + (float) Math.cos(a2) * r, y + (float) Math.sin(a2) * r, z)
                    .setColor(red, green, blue, 0F);
        }
    }
}
