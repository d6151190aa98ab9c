package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alletia.AlleTiaMod;
import com.alletia.block.entity.AssemblyTableBlockEntity;
import com.alletia.client.launcher.LauncherMesh;
import com.alletia.client.model.WarheadMesh;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// The assembly table: a workbench under a small gantry crane, with two robot arms, a
/// status lamp stack and a progress screen, building the queued warhead on its cradle.
/// Status lamps: red while materials are missing, amber while working, green when done.
public class AssemblyTableRenderer extends ModBlockEntityRenderer<AssemblyTableBlockEntity> {
    public static final Identifier TEXTURE = AlleTiaMod.id("textures/entity/assembly_table.png");

    private static final int FULL_BRIGHT = 0xF000F0;

    // Texture sheet regions.
    static final int STEEL = 0, DARK = 1, HAZARD = 2, TREAD = 3, RUBBER = 4, CHROME = 5, SCREEN = 6, LENS = 7;
    static final int PLAIN = 8, PANEL = 9, YELLOW = 10, CABLE = 11, VENT = 12, ROBOT = 13, COPPER = 14, GRID = 15;

    static final double TOP = 0.80;       // worksurface height
    static final double CRADLE = 0.86;     // height the warhead rests at
    /**
     * L1 and L2 are the arm's two link lengths, so its full reach is 0.60; BEAM is the underside
     * of the gantry beam.
     */
    private static final double L1 = 0.30, L2 = 0.30, BEAM = 1.72;

    public static final int PRIMER = 0xFF8E9399;

    public record Frame(AssemblyTableBlockEntity.State state, float progress, @Nullable Warhead warhead, float time) {}

    public AssemblyTableRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(AssemblyTableBlockEntity table, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Level level = table.getLevel();
        // The partial tick is added so animations move smoothly between ticks; with no level, time
        // is 0.
        float time = level == null ? 0 : level.getGameTime() + partial;
        Frame frame = new Frame(table.state(), table.progress(partial), table.job(), time);

        pose.pushPose();
        // Only x and z are centred, because the local frame's origin sits on the block floor.
        pose.translate(0.5, 0, 0.5);
        pose.rotate(Axis.YP.rotationDegrees(-table.facing().toYRot()));   // turn into the table's facing
        draw(pose, buffers, light, overlay, frame);
        pose.popPose();
    }

    /// Draws the whole table in its local frame; also used for the item.
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light, int overlay, Frame f) {
        LauncherMesh mesh = new LauncherMesh();
        VertexConsumer solid = buffers.getBuffer(RenderTypes.entityCutout(TEXTURE));
        mesh.begin(pose, solid, light, overlay);

        boolean working = f.state == AssemblyTableBlockEntity.State.WORKING;
        float p = f.progress;

        bench(mesh);
        gantry(mesh, pose, f, working, p);

        Vec3 left = target(f, false), right = target(f, true);
        // Arms rest in their home pose unless the table is working.
        arm(mesh, pose, -0.36, 0.34, working ? left : null, f.time, false, f, p);
        // The 7-tick offset keeps the two torches from flickering in step.
        arm(mesh, pose, 0.36, 0.34, working ? right : null, f.time + 7F, true, f, p);

        lampsAndScreen(mesh, f, working, p);

        // The warhead shows only while WORKING or DONE; DONE forces full progress so the paint and
        // markings are complete.
        if (f.warhead != null && f.state != AssemblyTableBlockEntity.State.IDLE
                && f.state != AssemblyTableBlockEntity.State.MISSING) {
            bomb(pose, buffers, light, overlay, f.warhead,
                    f.state == AssemblyTableBlockEntity.State.DONE ? 1F : p, f.time);
        }
    }

    /// The bench: legs with rubber feet, a lower shelf with stock on it, the worksurface
    /// with its hazard edge and a vent below, and the cradle blocks on top.
    private static void bench(LauncherMesh m) {
        // legs and feet
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            double x = sx * 0.43, z = sz * 0.43;
            m.box(x - 0.05, 0, z - 0.05, x + 0.05, TOP - 0.10, z + 0.05, DARK);
            m.box(x - 0.065, 0, z - 0.065, x + 0.065, 0.03, z + 0.065, RUBBER);
        }
        m.box(-0.45, 0.14, -0.45, 0.45, 0.19, 0.45, STEEL, TREAD);
        // stock on the lower shelf
        m.box(-0.40, 0.19, -0.30, -0.12, 0.36, 0.05, YELLOW, GRID);
        m.box(-0.08, 0.19, -0.30, 0.18, 0.31, 0.05, HAZARD, GRID);
        m.box(0.22, 0.19, -0.32, 0.40, 0.42, -0.02, COPPER, CHROME);
        // worksurface, its hazard edge and the vent below it
        m.box(-0.5, TOP - 0.10, -0.5, 0.5, TOP, 0.5, STEEL, TREAD);
        m.box(-0.5, TOP - 0.10, 0.5, 0.5, TOP - 0.02, 0.515, HAZARD);
        m.box(-0.46, TOP - 0.20, 0.44, 0.46, TOP - 0.10, 0.47, VENT);
        // cradle blocks the warhead rests on
        for (int s = -1; s <= 1; s += 2) {
            double x = s * 0.20;
            m.box(x - 0.04, TOP, -0.13, x + 0.04, TOP + 0.03, 0.13, DARK);
            m.box(x - 0.035, TOP + 0.03, -0.13, x + 0.035, 0.845, -0.07, DARK);
            m.box(x - 0.035, TOP + 0.03, 0.07, x + 0.035, 0.845, 0.13, DARK);
            m.box(x - 0.03, TOP + 0.03, -0.07, x + 0.03, TOP + 0.045, 0.07, RUBBER);
        }
    }

    /// The gantry crane: two posts, a beam, and a trolley whose hook drifts while working
    /// and drops to the bed to carry the warhead core during the hoist phase.
    private static void gantry(LauncherMesh m, PoseStack pose, Frame f, boolean working, float p) {
        for (int s = -1; s <= 1; s += 2) {
            double x = s * 0.47;
            m.box(x - 0.035, TOP, -0.05, x + 0.035, 1.78, 0.05, YELLOW, DARK);
            // foot plates
            m.box(x - 0.06, TOP, -0.08, x + 0.06, TOP + 0.04, 0.08, DARK);
        }
        m.box(-0.52, BEAM, -0.05, 0.52, 1.80, 0.05, YELLOW, HAZARD);
        // trolley and hook
        double trolleyX = 0, hookY = CRADLE + 0.61;
        // Hoist phase, progress 0.30 to 0.55; the hand targets and screen marks use the same
        // bounds.
        if (working && p >= 0.30F && p < 0.55F) {
            // k maps the phase onto 0..1; for example p = 0.40 gives k = 0.4 and down = 0.67.
            float k = (p - 0.30F) / 0.25F;
            double down = k < 0.6F ? k / 0.6F : 1 - (k - 0.6F) / 0.4F;       // down over the first 60% of the phase, back up over the rest
            // The hook hangs 0.61 above the cradle at rest and drops to 0.16 above it.
            hookY = Mth.lerp(down, CRADLE + 0.61, CRADLE + 0.16);
        } else if (working) {
            trolleyX = Mth.sin(f.time * 0.03F) * 0.3;
            hookY = 1.42 + Mth.sin(f.time * 0.05F) * 0.05;
        }
        m.box(trolleyX - 0.08, 1.65, -0.07, trolleyX + 0.08, 1.72, 0.07, DARK, VENT);
        m.box(trolleyX - 0.04, BEAM - 0.10, -0.04, trolleyX + 0.04, 1.65, 0.04, CHROME);
        // The cable runs from the hook block's top up to the trolley, so it lengthens as the hook
        // drops.
        m.box(trolleyX - 0.008, hookY + 0.04, -0.008, trolleyX + 0.008, BEAM - 0.10, 0.008, CABLE);
        // hook block
        m.box(trolleyX - 0.035, hookY, -0.035, trolleyX + 0.035, hookY + 0.05, 0.035, CHROME);
        m.box(trolleyX - 0.012, hookY - 0.05, -0.012, trolleyX + 0.012, hookY, 0.012, CHROME);
        // the core hangs glowing from the hook until it is set down
        if (working && p >= 0.30F && p < 0.55F && f.warhead != null && (p - 0.30F) / 0.25F < 0.58F) {
            m.lamp(true).colour(coreColour(f.warhead));
            m.cylinderY(trolleyX, hookY - 0.15, 0, 0.065, 0.1, 10, LENS, LENS);
            // Glow and tint are reset so later parts are not drawn lit or coloured.
            m.lamp(false).colour(0xFFFFFFFF);
            m.box(trolleyX - 0.07, hookY - 0.06, -0.07, trolleyX + 0.07, hookY - 0.045, 0.07, DARK);
        }
    }

    /// Glow colour of the core carried by the hook, by payload.
    static int coreColour(Warhead w) {
        CustomDesign d = CustomDesign.parse(w.id());
        // A null parse falls back to the nuclear green; nuclear or radiological wins over EMP, and
        // EMP wins over incendiary.
        if (d == null || d.has(CustomDesign.Payload.NUCLEAR) || d.has(CustomDesign.Payload.RADIOLOGICAL)) return 0xFF8CFF4A;
        if (d.has(CustomDesign.Payload.EMP)) return 0xFF5AE6FF;
        if (d.has(CustomDesign.Payload.INCENDIARY) || d.has(CustomDesign.Payload.THERMOBARIC)) return 0xFFFF7A2A;
        return 0xFFFFC040;
    }

    /// The lamp post with its status stack, the progress screen, and the control panel.
    private static void lampsAndScreen(LauncherMesh m, Frame f, boolean working, float p) {
        // the lamp post
        double x = -0.42, z = -0.42;
        m.box(x - 0.025, TOP, z - 0.025, x + 0.025, TOP + 0.50, z + 0.025, DARK);
        // status stack: red = materials missing, amber = working, green = done
        boolean blink = Mth.sin(f.time * 0.35F) > -0.2F;
        int[] colours = {0xFFFF3020, 0xFFFFB020, 0xFF30FF50};
        // Green stays lit without blinking.
        boolean[] lit = {f.state == AssemblyTableBlockEntity.State.MISSING && blink, working && blink,
                f.state == AssemblyTableBlockEntity.State.DONE};
        for (int i = 0; i < 3; i++) {
            // Lamps stack upward from TOP + 0.50 at 0.075 steps, red at the bottom.
            double y = TOP + 0.50 + i * 0.075;
            m.lamp(lit[i]).colour(lit[i] ? colours[i] : dim(colours[i]));
            m.cylinderY(x, y, z, 0.045, 0.065, 10, LENS, LENS);
        }
        m.lamp(false).colour(0xFFFFFFFF);
        // cap over the stack
        m.cylinderY(x, 1.5250000000000001, z, 0.05, 0.02, 10, DARK, DARK);
        // screen on its post: dark bezel, face lit unless the table is idle
        double sx = 0.30;
        m.box(sx - 0.02, TOP, -0.46, sx + 0.02, TOP + 0.22, -0.42, DARK);
        m.box(sx - 0.17, TOP + 0.20, -0.47, sx + 0.17, TOP + 0.42, -0.42, DARK, DARK);
        boolean on = f.state != AssemblyTableBlockEntity.State.IDLE;
        // Even when idle the face gets a dim grey-green instead of going black.
        m.lamp(true).colour(on ? 0xFFFFFFFF : 0xFF3A5040);
        m.box(sx - 0.15, TOP + 0.22, -0.42, sx + 0.15, TOP + 0.40, -0.415, SCREEN);
        // progress bar and phase marks, coloured by state
        if (on) {
            float shown = f.state == AssemblyTableBlockEntity.State.DONE ? 1F : p;
            int bar = f.state == AssemblyTableBlockEntity.State.MISSING ? 0xFFFF4030
                    : f.state == AssemblyTableBlockEntity.State.DONE ? 0xFF40FF60 : 0xFFFFC040;
            m.colour(0xFF102010);
            m.box(sx - 0.13, 1.045, -0.415, sx + 0.13, TOP + 0.27, -0.412, PLAIN);
            m.colour(bar);
            // The bar grows from its left end by 0.26 × shown; at shown 0.5 it is 0.13 wide. Its
            // face sits slightly in front of the background's.
            m.box(sx - 0.13, 1.045, -0.413, sx - 0.13 + 0.26 * shown, TOP + 0.27, -0.410, PLAIN);
            // one mark per build phase
            float[] marks = {0.00F, 0.30F, 0.55F, 0.80F};
            for (int i = 0; i < 4; i++) {
                double px = sx - 0.12 + i * 0.075;
                m.colour(shown >= marks[i] ? bar : 0xFF203020);
                m.box(px, TOP + 0.30, -0.413, px + 0.05, 1.17, -0.410, PLAIN);
            }
        }
        m.lamp(false).colour(0xFFFFFFFF);
        // control panel on the worksurface edge
        m.box(-0.18, TOP - 0.02, 0.38, 0.18, TOP + 0.05, 0.50, DARK, PANEL);
    }

    private static int dim(int argb) {
        // Each channel is quartered and alpha is forced opaque; 0xFFFF3020 becomes 0xFF3F0C08.
        int r = ((argb >> 16) & 0xFF) / 4, g = ((argb >> 8) & 0xFF) / 4, b = (argb & 0xFF) / 4;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /// Hand positions in table-local space for the current build phase.
    @Nullable
    private static Vec3 target(Frame f, boolean right) {
        float p = f.progress;
        // A small jitter of at most ±0.012, at a different rate for each arm.
        double walk = Mth.sin(f.time * (right ? 0.9F : 1.1F)) * 0.012;
        double h = CRADLE + 0.10;
        if (p < 0.30F) {
            // hands over the bed, drifting side to side
            double lateral = Mth.sin(f.time * 0.08F + (right ? 1.6F : 0)) * 0.16;
            return new Vec3((right ? 0.12 : -0.12) + lateral * 0.5 + walk, h + 0.02, right ? 0.09 : -0.09);
        } else if (p < 0.55F) {
            // hands held still while the hoist works
            return new Vec3(right ? 0.20 : -0.20, h + 0.06, right ? 0.14 : -0.14);
        } else if (p < 0.80F) {
            // hands bobbing low around the work
            double orbit = Mth.sin(f.time * 0.06F + (right ? 2.0F : 0)) * 0.06;
            return new Vec3((right ? -0.20 : -0.34) + walk, h + orbit, right ? 0.10 : -0.10);
        } else if (right) {
            // the right arm reaches in, then backs off
            float q = (p - 0.80F) / (1F - 0.80F);
            // For example p = 0.84 gives q = 0.2 and x = 0.4; from q = 0.4 onward x holds at 0.36.
            double reach = q < 0.4F ? 0.6 - q : 0.36;
            return new Vec3(reach, CRADLE + 0.10, 0.04);
        } else {
            // the left hand sweeps above the work
            return new Vec3(Mth.sin(f.time * 0.12F) * 0.30, h + 0.18, -0.20);
        }
    }

    /// One two-link arm reaching `target`, or folded home when `target` is null: a swing
    /// bearing on the worksurface, riser post, upper arm, forearm and a tool head.
    private static void arm(LauncherMesh m, PoseStack pose, double bx, double bz, @Nullable Vec3 target, float time, boolean right, Frame f, float p) {
        double by = TOP + 0.11;
        double yaw, a, b;
        if (target == null) {
            // Home pose: facing the table centre with fixed shoulder and elbow angles.
            yaw = Math.atan2(-bx, -bz);
            a = Math.toRadians(70);
            b = Math.toRadians(-125);
        } else {
            double dx = target.x - bx, dz = target.z - bz;
            yaw = Math.atan2(dx, dz);
            // Planar reach is clamped to at least 0.05 and just under L1 + L2, so the arm never
            // straightens fully.
            double reach = Math.min(L1 + L2 - 0.01, Math.max(0.05, Math.sqrt(dx * dx + dz * dz) - 0.06));
            // Height is measured from the shoulder at TOP + 0.11.
            double up = target.y + 0.05 - by;
            double reach3 = Math.min(L1 + L2 - 0.01, Math.sqrt(reach * reach + up * up));
            // Law of cosines for the elbow; a reach of 0.42 gives cos2 = -0.02 and a bend of about
            // 91°.
            double cos2 = (reach3 * reach3 - L1 * L1 - L2 * L2) / (2 * L1 * L2);
            // The clamp keeps acos defined when rounding pushes cos2 past ±1.
            double ang2 = Math.acos(Mth.clamp(cos2, -1, 1));
            b = -ang2;
            // Shoulder angle is the elevation to the target plus the inner angle that the bent
            // elbow adds.
            a = Math.atan2(up, reach) + Math.atan2(L2 * Math.sin(ang2), L1 + L2 * Math.cos(ang2));
        }

        pose.pushPose();
        pose.translate(bx, TOP, bz);
        // Each change to the pose is followed by m.at(pose) before drawing in it.
        m.at(pose);
        m.cylinderY(0, 0, 0, 0.075, 0.04, 12, DARK, DARK);      // swing bearing on the worksurface
        pose.rotate(Axis.YP.rotation((float) yaw));
        m.at(pose);
        m.box(-0.055, 0.04, -0.055, 0.055, 0.11, 0.055, ROBOT, DARK);   // riser post
        pose.translate(0, 0.11, 0);
        // The arm extends along +Z, so rotating by -a lifts it for positive a.
        pose.rotate(Axis.XP.rotation((float) -a));
        m.at(pose);
        // shoulder joint, upper arm and the cable along it
        m.cylinderX(-0.05, 0.05, 0, 0, 0.035, 10, DARK, CHROME);
        m.box(-0.03, -0.03, 0, 0.03, 0.03, L1, ROBOT, DARK);
        m.box(-0.012, 0.03, 0.04, 0.012, 0.045, L1 - 0.04, CABLE);
        pose.translate(0, 0, L1);
        pose.rotate(Axis.XP.rotation((float) -b));
        m.at(pose);
        // elbow joint and forearm
        m.cylinderX(-0.04, 0.04, 0, 0, 0.028, 10, DARK, CHROME);
        m.box(-0.024, -0.024, 0, 0.024, 0.024, L2, ROBOT, DARK);
        pose.translate(0, 0, L2);
        pose.rotate(Axis.XP.rotation((float) (a + b) + 1.45F));   // tool head tilts with the arm
        m.at(pose);
        // tool head and its nozzle
        m.box(-0.020, -0.020, 0, 0.020, 0.020, 0.03, DARK);
        m.tube(new Vec3(0, 0, 0.03), new Vec3(0, 0, 0.075), 0.016, 0.008, 8, COPPER, CHROME);
        // fuse phase: the right tool carries a glowing tip
        boolean fuse = target != null && right && p >= 0.80F && p < 0.88F;
        if (fuse) {
            m.cylinderX(-0.02, 0.02, 0, 0.08, 0.018, 8, CHROME, CHROME);
            m.lamp(true).colour(0xFFFF3020);
            m.box(-0.01, -0.01, 0.095, 0.01, 0.01, 0.105, PLAIN);
            m.lamp(false).colour(0xFFFFFFFF);
        }
        // flickering torch while working, except during the hoist and the right arm's last phase
        boolean flame = target != null && !(right && p >= 0.80F) && !(p >= 0.30F && p < 0.55F);
        if (flame && Mth.sin(time * 1.7F) > 0) {
            m.lamp(true).colour(0xFFC8E8FF);
            m.box(-0.006, -0.006, 0.075, 0.006, 0.006, 0.095, PLAIN);
            m.lamp(false).colour(0xFFFFFFFF);
        }
        pose.popPose();
        // The mesh is re-pointed after the pop so later parts do not inherit the arm's transform.
        m.at(pose);
    }

    /// The warhead on the cradle: scaled to fit, grown along its length early in the build,
    /// and tinted from primer to its own colour at the end.
    static void bomb(PoseStack pose, MultiBufferSource buffers, int light, int overlay, Warhead warhead, float p, float time) {
        WarheadMesh mesh = WarheadRenderer.mesh(warhead);
        // Length and cross-section are floored at 0.01 to avoid dividing by zero.
        float len = Math.max(0.01F, mesh.length());
        float ref = Math.max(mesh.maxY() - mesh.minY(), mesh.maxZ() - mesh.minZ());
        // Fits the length within 0.86 and the thickness within 0.34; length 2 with a cross-section
        // of 0.5 gives min(0.43, 0.68) = 0.43.
        float fit = Math.min(0.86F / len, 0.34F / Math.max(0.01F, ref));
        // Grows from 20% to full length over the first 30%; p = 0.15 gives 0.6.
        float grow = p < 0.30F ? 0.2F + 0.8F * (p / 0.30F) : 1F;
        // Paint blends over the last 10%; p = 0.95 gives 0.5.
        float paint = p >= 1F ? 1F : p < 0.9F ? 0F : (p - 0.9F) / 0.1F;
        int colour = lerpColour(PRIMER, 0xFF000000 | warhead.colour(), paint);
        pose.pushPose();
        // Lifts by half the scaled height so the bottom lands 0.02 below CRADLE.
        pose.translate(0, CRADLE + (mesh.maxY() - mesh.minY()) * 0.5F * fit - 0.02, 0);
        pose.scale(fit, fit, fit);
        // Read upward: the mesh's min-X end moves to 0 and y and z are centred, then it stretches
        // from that end, then shifts so the full length is centred.
        pose.translate(-len * 0.5F, 0, 0);
        pose.scale(grow, 1, 1);
        pose.translate(-mesh.minX(), -(mesh.minY() + mesh.maxY()) / 2, -(mesh.minZ() + mesh.maxZ()) / 2);
        mesh.render(pose, buffers.getBuffer(WarheadRenderer.renderType()), light, overlay, colour, false, time);
        // markings only once fully painted
        if (paint >= 1F) WarheadMarks.draw(warhead, mesh, pose, buffers, light, overlay);
        pose.popPose();
    }

    private static int lerpColour(int from, int to, float f) {
        int r = (int) Mth.lerp(f, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int g = (int) Mth.lerp(f, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = (int) Mth.lerp(f, from & 0xFF, to & 0xFF);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public boolean shouldRenderOffScreen() {
        return true; // the rig reaches well above its block
    }

    public AABB getRenderBoundingBox(AssemblyTableBlockEntity table) {
        var pos = table.getBlockPos();
        // A 2 × 2 footprint centred on the block and 2 high, enough to cover the gantry up to
        // 1.80.
        return new AABB(pos.getX() - 0.5, pos.getY(), pos.getZ() - 0.5, pos.getX() + 1.5, pos.getY() + 2.0, pos.getZ() + 1.5);
    }
}
