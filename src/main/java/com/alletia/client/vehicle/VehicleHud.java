/*
 * Draws the driver's heads-up display for whatever vehicle VehicleInput reports as ridden, as a 2D
 * overlay in draw and as world-space impact rings in onRenderLevel. draw paints the shared vitals
 * panel, then picks one gauge routine by the vehicle's runtime type; those routines reuse the
 * reload, stage and line helpers. onRenderLevel asks predictImpact to replay the bomb's fall tick
 * by tick with FallingBombEntity.step until it meets the ground, then draws two glowing rings
 * there. The class keeps no state of its own: every frame reads the vehicle afresh, and the only
 * fields are colour constants.
 */
package com.alletia.client.vehicle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.client.fx.FxRenderTypes;
import com.alletia.client.render.FxBuffers;
import com.alletia.entity.FallingBombEntity;
import com.alletia.vehicle.AbstractVehicle;
import com.alletia.vehicle.Airframe;
import com.alletia.vehicle.ArtilleryEntity;
import com.alletia.vehicle.Ballistics;
import com.alletia.vehicle.BomberEntity;
import com.alletia.vehicle.GroundVehicleEntity;
import com.alletia.vehicle.RocketArtilleryEntity;
import com.alletia.vehicle.TankEntity;
import com.alletia.vehicle.TelTruckEntity;
import com.alletia.vehicle.VehicleGeometry;
import com.alletia.warhead.Warhead;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Heads-up display for the ridden vehicle: vitals, EMP warning, the gauges of
 * each vehicle type, and the bomber's predicted impact marker.
 */
public final class VehicleHud {

    /**
     * Colours are ARGB, with alpha in the top byte. All of them are opaque except BACK, whose
     * alpha of A0 makes the panels behind the text translucent.
     */
    private static final int GREEN = 0xFF7CFF8A;
    private static final int DIM = 0xFF3F8A48;
    private static final int AMBER = 0xFFFFC04A;
    private static final int RED = 0xFFFF5A4A;
    private static final int BACK = 0xA0101812;

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private VehicleHud() {
    }

    /**
     * Draws nothing unless a vehicle is ridden, the HUD is shown and a player exists. Otherwise it
     * lays out the vitals panel, any type-specific gauges and a hint line on every call.
     */
    public static void draw(GuiGraphicsExtractor g, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        AbstractVehicle vehicle = VehicleInput.riding();
        if (vehicle == null || mc.gui.hud.isHidden() || mc.player == null) return;

        Font font = mc.font;
        int width = g.guiWidth();
        int height = g.guiHeight();

        // Vitals in the corner, out of the crosshair line.
        int x = 8;
        // The panel runs from 4 px above this line down to height - 40, so it stays clear of the
        // hint drawn at height - 36.
        int y = height - 92;
        g.fill(x - 4, y - 4, x + 170, height - 40, BACK);
        g.text(font, vehicle.getName(), x, y, GREEN);
        Component handling = Component.translatable("hud.alletia.handling",
                Component.translatable("handling.alletia." + vehicle.handling().mode().key()),
                VehicleKeys.HANDLING.getTranslatedKeyMessage());
        // Right-aligns the handling label so that it ends at x + 166, just inside the panel's
        // right edge at x + 170.
        g.text(font, handling, x + 166 - font.width(handling), y, 0xFF9FB5A8);

        // Gives hull health as a fraction of full. For example, 30 of 40 gives 0.75: a green bar
        // 75 px long and a reading of 75.
        float health = vehicle.health() / vehicle.maxHealth();
        int hullColour = health > 0.5F ? GREEN : health > 0.25F ? AMBER : RED;
        g.fill(x, y + 12, x + 100, y + 16, 0xFF1A2A1C);
        g.fill(x, y + 12, x + (int) (100 * health), y + 16, hullColour);
        g.text(font, Component.translatable("hud.alletia.hull", Math.round(health * 100)),
                x + 104, y + 10, hullColour);
        // Integer division by 5 makes the EMP warning blink, five ticks on and five off, for as
        // long as empTicks stays positive.
        if (vehicle.empTicks() > 0 && (vehicle.tickCount / 5) % 2 == 0) {
            g.centeredText(font, Component.translatable("hud.alletia.emp"), width / 2, 40, RED);
        }

        int line = y + 22;
        if (vehicle instanceof BomberEntity bomber) {
            bomber(g, font, bomber, x, line, width, height);
        } else if (vehicle instanceof GroundVehicleEntity ground) {
            // The factor 72 is 20 ticks per second times 3.6, treating speed as blocks per tick. A
            // speed of 0.5 therefore reads 36 km/h. The value is made absolute so that reversing
            // shows a positive speed.
            double kilometresPerHour = Math.abs(ground.speed()) * 72;
            g.text(font, Component.translatable("hud.alletia.speed", Math.round(kilometresPerHour)),
                    x, line, GREEN);
            line += 11;
            // Ground vehicles that are none of the three types get only the speed line.
            if (vehicle instanceof TankEntity tank) tank(g, font, tank, x, line, width, height);
            else if (vehicle instanceof ArtilleryEntity arty) artillery(g, font, arty, x, line, width, height);
            else if (vehicle instanceof TelTruckEntity tel) tel(g, font, tel, x, line, width, height);
        }

        // Control hint for this vehicle type.
        g.text(font, Component.translatable(hintKey(vehicle)), 8, height - 36, DIM);
    }

    /**
     * The rocket artillery test comes before the artillery test, so it takes its own hint even if
     * it is also an ArtilleryEntity. Any vehicle that matches none of the checks falls through to
     * the TEL hint.
     */
    private static String hintKey(AbstractVehicle vehicle) {
        if (vehicle instanceof BomberEntity) return "hud.alletia.hint.bomber";
        if (vehicle instanceof TankEntity) return "hud.alletia.hint.tank";
        if (vehicle instanceof RocketArtilleryEntity) return "hud.alletia.hint.rocket_artillery";
        if (vehicle instanceof ArtilleryEntity) return "hud.alletia.hint.artillery";
        return "hud.alletia.hint.tel";
    }

    /* ---------- Ground vehicles ---------- */

    private static void tank(GuiGraphicsExtractor g, Font font, TankEntity tank,
                             int x, int y, int width, int height) {
        // A null warhead means no nuclear round is loaded. The HE line dims while nuclear mode is
        // active, and the nuclear line lights amber, so the selected ammunition stands out.
        Warhead nuke = tank.nuke();
        g.text(font, Component.translatable("hud.alletia.he_rounds", tank.shells(),
                        40), x, y,
                tank.nuclearMode() ? DIM : GREEN);
        g.text(font, nuke == null
                        ? Component.translatable("hud.alletia.no_nuke")
                        : Component.translatable("hud.alletia.nuke_round",
                        Component.translatable("item.alletia." + nuke.id())),
                x, y + 11, tank.nuclearMode() ? AMBER : DIM);
        reload(g, font, tank.reload(), tank.reloadLength(), x, y + 24);

        // Gun sight: a plain cross with the stadia below it.
        int cx = width / 2;
        int cy = height / 2;
        int colour = tank.nuclearMode() ? AMBER : GREEN;
        g.fill(cx - 22, cy, cx - 6, cy + 1, colour);
        g.fill(cx + 6, cy, cx + 22, cy + 1, colour);
        g.fill(cx, cy + 6, cx + 1, cy + 26, colour);
        for (int rung = 1; rung <= 3; rung++) {
            g.fill(cx - 4, cy + 6 + rung * 5, cx + 5, cy + 6 + rung * 5 + 1, colour);
        }

        // Turret direction over the hull outline, bottom right.
        int hx = width - 60;
        int hy = height - 70;
        g.fill(hx - 26, hy - 26, hx + 26, hy + 26, BACK);
        g.fill(hx - 7, hy - 12, hx + 7, hy + 12, DIM);
        // Draws 18 two-pixel dots outward from the hull centre. A turret angle of 0 points
        // straight up, since sin is 0 and cos is 1. An angle of 90 points left, because sin(-rad)
        // is -1.
        double rad = Math.toRadians(tank.turret());
        for (int i = 0; i < 18; i++) {
            int px = hx + (int) Math.round(Math.sin(-rad) * i);
            int py = hy - (int) Math.round(Math.cos(rad) * i);
            g.fill(px, py, px + 2, py + 2, GREEN);
        }
    }

    private static void artillery(GuiGraphicsExtractor g, Font font, ArtilleryEntity gun,
                                  int x, int y, int width, int height) {
        // There are three states: deployed, deploying while the deploy counter is above zero, and
        // travel otherwise.
        String deploy = gun.deployed() ? "hud.alletia.deployed"
                : gun.deploy() > 0 ? "hud.alletia.deploying" : "hud.alletia.travel";
        g.text(font, Component.translatable(deploy), x, y, gun.deployed() ? GREEN : AMBER);
        Warhead nuke = gun.nuke();
        // The HE count is shown only when no nuclear round is loaded. Once a warhead is present,
        // its name replaces the count.
        g.text(font, nuke == null
                        ? Component.translatable("hud.alletia.he_rounds", gun.shells(),
                        30)
                        : Component.translatable("hud.alletia.nuke_round",
                        Component.translatable("item.alletia." + nuke.id())),
                x, y + 11, gun.nuclearMode() ? AMBER : GREEN);
        reload(g, font, gun.reload(), gun.reloadTicks(), x, y + 24);

        // Fire control: target, firing solution, and whether the gun is laid on it.
        int fx = width - 176;
        int fy = 10;
        g.fill(fx - 4, fy - 4, width - 6, fy + 64, BACK);
        g.text(font, Component.translatable("hud.alletia.fcs"), fx, fy, GREEN);
        BlockPos target = gun.target();
        if (target == null) {
            g.text(font, Component.translatable("hud.alletia.no_target_v"), fx, fy + 12, AMBER);
            return;
        }
        g.text(font, target.getX() + " " + target.getY() + " " + target.getZ(),
                fx, fy + 12, GREEN);
        Ballistics.Solution solution = gun.solution();
        if (solution == null) {
            g.text(font, Component.translatable("hud.alletia.unreachable"),
                    fx, fy + 24, RED);
            return;
        }
        // Flight time is shown in seconds at 20 ticks each. For example, 70 ticks reads 3.5.
        g.text(font, Component.translatable("hud.alletia.range_tof",
                        Math.round(solution.distance()),
                        String.format("%.1f", solution.flightTicks() / 20.0)),
                fx, fy + 24, GREEN);
        // Prints the solution's required elevation beside the gun's current elevation, so the
        // gunner can see how far off the gun is.
        g.text(font, Component.translatable("hud.alletia.elevation",
                        String.format("%.1f", solution.elevation()),
                        String.format("%.1f", gun.elevation())),
                fx, fy + 36, GREEN);
        boolean laid = gun.laid();
        g.text(font, Component.translatable(
                        laid ? "hud.alletia.laid" : "hud.alletia.laying"),
                fx, fy + 48, laid ? GREEN : AMBER);
    }

    private static void tel(GuiGraphicsExtractor g, Font font, TelTruckEntity tel,
                            int x, int y, int width, int height) {
        Warhead missile = tel.missile();
        g.text(font, missile == null
                        ? Component.translatable("hud.alletia.no_missile")
                        : Component.translatable("item.alletia." + missile.id()),
                x, y, missile == null ? AMBER : GREEN);
        // Erection stages: jacks, covers, then the rail raised to ninety degrees.
        float erect = tel.erect();
        stage(g, font, "hud.alletia.jacks", VehicleGeometry.telJacks(erect), x, y + 12);
        stage(g, font, "hud.alletia.covers", VehicleGeometry.telCovers(erect), x + 54, y + 12);
        stage(g, font, "hud.alletia.erector", VehicleGeometry.telRail(erect) / 90, x + 108, y + 12);

        int fx = width - 176;
        int fy = 10;
        g.fill(fx - 4, fy - 4, width - 6, fy + 40, BACK);
        g.text(font, Component.translatable("hud.alletia.fcs"), fx, fy, GREEN);
        BlockPos target = tel.target();
        g.text(font, target == null
                        ? Component.translatable("hud.alletia.no_target_v")
                        : Component.literal(target.getX() + " " + target.getY() + " " + target.getZ()),
                fx, fy + 12, target == null ? AMBER : GREEN);

        // The refusal is a translation key for why the launch is blocked.
        String refusal = tel.refusal();
        g.text(font, refusal == null
                        ? Component.translatable("hud.alletia.ready_to_fire")
                        : Component.translatable(refusal),
                fx, fy + 24, refusal == null ? GREEN : AMBER);
        // The countdown is in ticks and shown in seconds. It flashes between red and amber every
        // four ticks.
        if (tel.countdown() > 0) {
            Component count = Component.translatable("hud.alletia.launch_in",
                    String.format("%.1f", tel.countdown() / 20.0));
            g.centeredText(font, count, width / 2, height / 2 - 40,
                    tel.tickCount / 4 % 2 == 0 ? RED : AMBER);
        }
    }

    /**
     * The bar length is clamped to 0–1 so it never leaves its 48 px track. The colour uses the raw
     * fraction, so it turns green only once the stage reaches 1 or more. For example, 0.5 draws 24
     * px in amber.
     */
    private static void stage(GuiGraphicsExtractor g, Font font, String key, float fraction,
                              int x, int y) {
        g.fill(x, y + 9, x + 48, y + 12, 0xFF1A2A1C);
        g.fill(x, y + 9, x + (int) (48 * Mth.clamp(fraction, 0, 1)), y + 12,
                fraction >= 1 ? GREEN : AMBER);
        g.text(font, Component.translatable(key), x, y, fraction >= 1 ? GREEN : DIM);
    }

    /**
     * The bar shows the share already reloaded: 30 ticks left of 120 gives 0.75, a 75 px amber
     * bar. Math.max keeps a zero length from dividing by zero. Only exactly zero ticks counts as
     * loaded.
     */
    private static void reload(GuiGraphicsExtractor g, Font font, int ticks, int length, int x, int y) {
        float loaded = 1 - (float) ticks / Math.max(1, length);
        g.fill(x, y + 2, x + 100, y + 6, 0xFF1A2A1C);
        g.fill(x, y + 2, x + (int) (100 * loaded), y + 6, ticks == 0 ? GREEN : AMBER);
        g.text(font, Component.translatable(ticks == 0
                        ? "hud.alletia.loaded" : "hud.alletia.reloading"),
                x + 104, y, ticks == 0 ? GREEN : AMBER);
    }

    /* ---------- Bomber gunsight ---------- */

    private static void bomber(GuiGraphicsExtractor g, Font font, BomberEntity bomber,
                               int x, int y, int width, int height) {
        double kilometresPerHour = bomber.airspeed() * 72;
        Vec3 velocity = bomber.velocity();
        g.text(font, Component.translatable("hud.alletia.airspeed", Math.round(kilometresPerHour)),
                x, y, GREEN);
        // Vertical speed is velocity.y per tick times 20 and always carries a sign. For example,
        // -0.25 reads "-5.0".
        g.text(font, Component.translatable("hud.alletia.altitude",
                        Math.round(bomber.getY()), String.format("%+.1f", velocity.y * 20)),
                x, y + 11, GREEN);
        float throttle = VehicleInput.driven() == bomber ? bomber.throttle() : bomber.throttle();
        g.fill(x, y + 24, x + 100, y + 28, 0xFF1A2A1C);
        // Throttle is drawn as a share of a 100 px bar, and its percentage is rounded beside it.
        g.fill(x, y + 24, x + (int) (100 * throttle), y + 28, GREEN);
        g.text(font, Component.translatable("hud.alletia.throttle", Math.round(throttle * 100)),
                x + 104, y + 22, GREEN);

        // Gear, bay and bomb gauges, top right, out of the way of the sight.
        int bx = width - 176;
        int by = 10;
        g.fill(bx - 4, by - 4, width - 6, by + 40, BACK);
        // The amber states mark gear down and bay open.
        g.text(font, Component.translatable(bomber.gearDown()
                        ? "hud.alletia.gear_down" : "hud.alletia.gear_up"),
                bx, by, bomber.gearDown() ? AMBER : GREEN);
        g.text(font, Component.translatable(bomber.bayOpen()
                        ? "hud.alletia.bay_open" : "hud.alletia.bay_shut"),
                bx, by + 12, bomber.bayOpen() ? AMBER : GREEN);
        // Shows the current bomb count against a capacity of 8.
        g.text(font, Component.translatable("hud.alletia.bombs",
                        bomber.bombCount(), 8), bx, by + 24, GREEN);
        // The stall warning flashes on four ticks and off four ticks, above the centre of the
        // screen.
        if (bomber.stalled() && bomber.tickCount / 4 % 2 == 0) {
            g.centeredText(font, Component.translatable("hud.alletia.stall"),
                    width / 2, height / 2 - 50, RED);
        }

        drawSight(g, width, height, bomber);
    }

    /** Horizon line, fixed aimpoint and stick position indicator. */
    private static void drawSight(GuiGraphicsExtractor g, int width, int height, BomberEntity bomber) {
        int cx = width / 2;
        int cy = height / 2;

        // Horizon: tilts against the roll so it reads like an attitude gauge.
        double roll = Airframe.bankRadians(bomber.orientation());
        int half = 60;
        // Splits a 60 px half-length into x and y parts of the bank angle. Each side is drawn from
        // 12 px to 60 px out, leaving a gap around the centre mark. With zero roll, the segments
        // run from cx-60 to cx-12 and from cx+12 to cx+60 on the centre row. The left end moves
        // down by dy while the right end moves up, so the line tilts against the roll.
        int dx = (int) (Math.cos(roll) * half);
        int dy = (int) (Math.sin(roll) * half);
        line(g, cx - dx, cy + dy, cx - (int) (dx * 12.0 / half), cy + (int) (dy * 12.0 / half), GREEN);
        line(g, cx + (int) (dx * 12.0 / half), cy - (int) (dy * 12.0 / half), cx + dx, cy - dy, GREEN);
        g.fill(cx - 3, cy - 3, cx + 4, cy + 4, 0);
        g.fill(cx - 4, cy, cx + 5, cy + 1, GREEN);
        g.fill(cx, cy - 4, cx + 1, cy + 5, GREEN);

        // Stick position indicator, bottom right.
        int sx = width - 40;
        int sy = height - 60;
        g.fill(sx - 20, sy - 20, sx + 20, sy + 20, BACK);
        // Each unit of stick input moves the marker 16 px. Pitch is subtracted because screen y
        // grows downward, so positive pitch draws above the centre.
        int stickX = sx + Math.round(VehicleInput.stickRoll() * 16);
        int stickY = sy - Math.round(VehicleInput.stickPitch() * 16);
        g.fill(stickX - 2, stickY - 2, stickX + 3, stickY + 3, AMBER);
        g.fill(sx, sy - 20, sx + 1, sy + 20, DIM);
        g.fill(sx - 20, sy, sx + 20, sy + 1, DIM);
    }

    /**
     * Steps along the longer axis so that consecutive pixels touch without gaps. Math.max(1,
     * steps) avoids dividing by zero when both ends are the same point; that case draws a single
     * pixel.
     */
    private static void line(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int colour) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int px = x0 + (x1 - x0) * i / Math.max(1, steps);
            int py = y0 + (y1 - y0) * i / Math.max(1, steps);
            g.fill(px, py, px + 1, py + 1, colour);
        }
    }

    /* ---------- Oriented bomb trajectory ---------- */

    /**
     * Draws pulsing rings where the bombs would land while the bay is open,
     * tracing the fall through {@link FallingBombEntity#step}.
     */
    public static void onRenderLevel(PoseStack poseStack, Vec3 camera, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (!(VehicleInput.riding() instanceof BomberEntity bomber)) return;
        // Rings appear only while riding the bomber with a loaded level, the bay open and at least
        // one bomb aboard.
        if (mc.level == null || !bomber.bayOpen() || bomber.bombCount() <= 0) return;

        Vec3 impact = predictImpact(mc.level, bomber);
        if (impact == null) return;

        poseStack.pushPose();
        // Positions are relative to the camera, so the pose is shifted by impact minus camera. The
        // extra 0.15 lifts the flat rings off the ground.
        poseStack.translate(impact.x - camera.x, impact.y + 0.15 - camera.y,
                impact.z - camera.z);
        FxBuffers buffers = FxBuffers.begin();
        VertexConsumer consumer = buffers.getBuffer(FxRenderTypes.GLOW);
        Matrix4f pose = poseStack.last().pose();
        // The time adds partialTick so the pulse moves smoothly between ticks. Alpha swings
        // between 0.2 and 1.0 about every 15.7 ticks (2π / 0.4). The outer ring runs at 0.6 of the
        // inner ring's strength.
        float time = bomber.tickCount + partialTick;
        // An inner and an outer ring around the predicted impact point.
        float pulse = 0.6F + 0.4F * Mth.sin(time * 0.4F);
        ring(consumer, pose, 3.0F, 0.35F, 1.0F, 0.25F, 0.20F, pulse);
        ring(consumer, pose, 9.0F, 0.25F, 1.0F, 0.70F, 0.20F, pulse * 0.6F);
        // The glow batch is ended before the buffers are finished, and the pose is popped last, so
        // the translation does not leak into later rendering.
        buffers.endBatch(FxRenderTypes.GLOW);
        buffers.finish(poseStack);
        poseStack.popPose();
    }

    /**
     * Builds 48 quads around a circle in the local XZ plane at y = 0. Each quad's inner edge has
     * alpha a and its outer edge, width further out, has alpha 0, so the band fades outward. For
     * example, radius 3 with width 0.35 spans 3 to 3.35.
     */
    private static void ring(VertexConsumer consumer, Matrix4f pose, float radius, float width,
                             float r, float g, float b, float a) {
        final int segments = 48;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2 * i / segments;
            double a1 = Math.PI * 2 * (i + 1) / segments;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            consumer.addVertex(pose, c0 * radius, 0, s0 * radius).setColor(r, g, b, a);
            consumer.addVertex(pose, c1 * radius, 0, s1 * radius).setColor(r, g, b, a);
            consumer.addVertex(pose, c1 * (radius + width), 0, s1 * (radius + width)).setColor(r, g, b, 0);
            consumer.addVertex(pose, c0 * (radius + width), 0, s0 * (radius + width)).setColor(r, g, b, 0);
        }
    }

    /**
     * Steps the fall until it meets the motion-blocking surface and returns that
     * point; null if the path leaves the loaded chunks or runs out of ticks.
     */
    static Vec3 predictImpact(ClientLevel level, BomberEntity bomber) {
        // The fall starts from the bomber's position moved by the oriented local offset and then
        // raised 1.9. The bomber's velocity is scaled by 0.92 before the first step.
        Vec3 position = bomber.position()
                .add(Airframe.localToWorld(bomber.orientation(), 0, -1.5999999999999999, 0))
                .add(0, 1.9, 0);
        Vec3 velocity = bomber.velocity().scale(0.92);
        // The loop is capped at 1200 steps, which is one minute at 20 ticks per second. Position
        // is tested only after each whole step, so the result is the first sample at or below the
        // surface, with no interpolation between samples.
        for (int tick = 0; tick < 1200; tick++) {
            velocity = FallingBombEntity.step(velocity);
            position = position.add(velocity);
            int x = Mth.floor(position.x);
            int z = Mth.floor(position.z);
            // Shifting by 4 gives chunk coordinates. Stepping onto an unloaded chunk ends the
            // prediction with null.
            if (!level.hasChunk(x >> 4, z >> 4)) return null;

            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // The impact height is snapped to the heightmap value, the y just above the highest
            // motion-blocking block, so the rings sit on the surface rather than at the overshoot.
            if (position.y <= surface) return new Vec3(position.x, surface, position.z);
        }
        return null;
    }
}
