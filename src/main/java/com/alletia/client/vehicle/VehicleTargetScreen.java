/*
 * Lets the player choose a target block for a vehicle and send it to the server. Three numeric
 * fields start from the vehicle's current target and can be filled from a crosshair raycast or the
 * player's own block. Setting or clearing sends a payload and closes the screen. Each frame the
 * render pass parses the fields again, so the readouts follow the typing live: horizontal
 * distance, then a ballistic solution for artillery, or a range bracket for a loaded TEL truck,
 * coloured by whether the distance fits. The screen does not pause the game.
 */
package com.alletia.client.vehicle;

import com.alletia.NuclearConfig;
import com.alletia.client.EditBoxes;
import com.alletia.launcher.FireSolution;
import com.alletia.network.VehicleTargetPayload;
import com.alletia.platform.Platform;
import com.alletia.vehicle.AbstractVehicle;
import com.alletia.vehicle.ArtilleryEntity;
import com.alletia.vehicle.Ballistics;
import com.alletia.vehicle.TelTruckEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Target entry for a vehicle: type a position, take the block under the crosshair or the player's
 * own position, then send it. Readouts show the horizontal distance and, for artillery, the
 * elevation and flight time, or, for a TEL truck with a missile loaded, its min and max range.
 */
public class VehicleTargetScreen extends Screen {

    /**
     * Panel size in GUI pixels; init, the render pass and the background each derive the centred
     * left/top corner from these, so changing them moves widgets, text and fill together.
     */
    private static final int PANEL_W = 260;
    private static final int PANEL_H = 176;
    private static final int GREEN = 0xFF7CFF8A;
    private static final int AMBER = 0xFFFFC04A;

    private final AbstractVehicle vehicle;
    private EditBox x;
    private EditBox y;
    private EditBox z;

    public VehicleTargetScreen(AbstractVehicle vehicle) {
        super(Component.translatable("screen.alletia.vehicle_target"));
        this.vehicle = vehicle;
    }

    @Override
    protected void init() {
        int left = (this.width - PANEL_W) / 2;
        int top = (this.height - PANEL_H) / 2;
        // With no current target all three fields start empty, which makes the readout show the
        // type-a-target prompt.
        BlockPos current = this.vehicle.target();
        this.x = field(left + 30, top + 40, current == null ? "" : String.valueOf(current.getX()));
        this.y = field(left + 110, top + 40, current == null ? "" : String.valueOf(current.getY()));
        this.z = field(left + 190, top + 40, current == null ? "" : String.valueOf(current.getZ()));

        this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.alletia.aim_point"), b -> aimPoint())
                .bounds(left + 10, top + 68, 118, 20).build());
        this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.alletia.here"), b -> here())
                .bounds(left + 132, top + 68, 118, 20).build());
        this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.alletia.set_target").withStyle(net.minecraft.ChatFormatting.GREEN),
                        b -> commit())
                .bounds(left + 10, top + PANEL_H - 30, 118, 20).build());
        this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.alletia.clear_target"),
                        b -> {
                            // Unlike commit, which sends false, this sends true; BlockPos.ZERO
                            // only fills the position slot of the payload.
                            Platform.sendToServer(new VehicleTargetPayload(BlockPos.ZERO, true));
                            onClose();
                        })
                .bounds(left + 132, top + PANEL_H - 30, 118, 20).build());
        this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.alletia.handling"),
                        b -> {
                            if (this.minecraft != null) {
                                // This screen is passed to HandlingScreen.
                                this.minecraft.gui.setScreen(new HandlingScreen(this));
                            }
                        })
                .bounds(left + 10, top + 92, PANEL_W - 20, 20).build());
        this.setInitialFocus(this.x);
    }

    private EditBox field(int px, int py, String value) {
        EditBox box = new EditBox(this.font, px, py, 56, 16, Component.empty());
        // The filter allows an optional minus and at most 8 digits, so 9 characters is the longest
        // value, for example "-12345678"; 8 digits always fits in an int, so parsing fails only on
        // an empty field or a lone "-".
        box.setMaxLength(9);
        box.setValue(value);
        EditBoxes.filter(box, s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d{0,8}"));
        this.addRenderableWidget(box);
        return box;
    }

    /** Raycasts from the camera along its view direction, out to the render distance, and takes
     *  the block that is hit. */
    private void aimPoint() {
        Minecraft minecraft = Minecraft.getInstance();
        Entity camera = minecraft.getCameraEntity();
        if (camera == null || minecraft.level == null) return;
        Vec3 from = camera.getEyePosition();
        // Render distance is in chunks, so multiplying by 16 gives blocks; 12 chunks reaches 192
        // blocks along the look direction.
        Vec3 to = from.add(camera.getLookAngle().scale(minecraft.options.getEffectiveRenderDistance() * 16.0));
        BlockHitResult hit = minecraft.level.clip(new ClipContext(
                from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, camera));
        // A miss leaves the fields as they were.
        if (hit.getType() == HitResult.Type.BLOCK) put(hit.getBlockPos());
    }

    private void here() {
        if (Minecraft.getInstance().player != null) put(Minecraft.getInstance().player.blockPosition());
    }

    private void put(BlockPos pos) {
        this.x.setValue(String.valueOf(pos.getX()));
        this.y.setValue(String.valueOf(pos.getY()));
        this.z.setValue(String.valueOf(pos.getZ()));
    }

    /**
     * Returns null when any field is empty or holds just "-", which both commit and the readouts
     * treat as an incomplete entry.
     */
    private BlockPos typed() {
        try {
            return new BlockPos(Integer.parseInt(x.getValue()),
                    Integer.parseInt(y.getValue()),
                    Integer.parseInt(z.getValue()));
        } catch (NumberFormatException missing) {
            return null;
        }
    }

    private void commit() {
        BlockPos target = typed();
        // An incomplete entry sends nothing and leaves the screen open.
        if (target == null) return;
        Platform.sendToServer(new VehicleTargetPayload(target, false));
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - PANEL_W) / 2;
        int top = (this.height - PANEL_H) / 2;
        graphics.centeredText(this.font, this.title, this.width / 2, top + 10, GREEN);
        graphics.text(this.font, "X", left + 18, top + 44, GREEN);
        graphics.text(this.font, "Y", left + 98, top + 44, GREEN);
        graphics.text(this.font, "Z", left + 178, top + 44, GREEN);

        BlockPos target = typed();
        int line = top + 118;
        if (target == null) {
            graphics.text(this.font, Component.translatable("screen.alletia.type_target"),
                    left + 12, line, AMBER);
            return;
        }
        // The target is measured from its block centre and only horizontally; height is ignored. A
        // vehicle at x 4.5, z 0.5 and a target at x 10, z 0 gives dx 6, dz 0, so 6 is shown.
        double dx = target.getX() + 0.5 - this.vehicle.getX();
        double dz = target.getZ() + 0.5 - this.vehicle.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        graphics.text(this.font, Component.translatable("screen.alletia.distance",
                        Math.round(distance)), left + 12, line, GREEN);

        if (this.vehicle instanceof ArtilleryEntity gun) {
            // Aims at the centre of the target block's top face.
            Vec3 aim = new Vec3(target.getX() + 0.5, target.getY() + 1, target.getZ() + 0.5);
            // The same 6.0 goes to maxRange below, so the out-of-reach message quotes the range
            // for the value used here.
            Ballistics.Solution solution = Ballistics.solve(gun.muzzle(), aim, 6.0,
                    0, 70.0f, false);
            if (solution == null) {
                graphics.text(this.font, Component.translatable("screen.alletia.out_of_reach",
                                Math.round(Ballistics.maxRange(6.0))),
                        left + 12, line + 12, AMBER);
            } else {
                graphics.text(this.font, Component.translatable("screen.alletia.solution",
                                String.format("%.1f", solution.elevation()),
                                String.format("%.1f", solution.flightTicks() / 20.0)),
                        left + 12, line + 12, GREEN);
            }
        } else if (this.vehicle instanceof TelTruckEntity truck && truck.missile() != null) {
            // The configured max strike range is read fresh each frame and passed in with the
            // loaded missile.
            double max = FireSolution.maxRange(truck.missile(), NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE));
            double min = FireSolution.minRange(truck.missile());
            // Both ends are inclusive; amber marks a distance outside the bracket but does not
            // block commit.
            boolean ok = distance >= min && distance <= max;
            graphics.text(this.font, Component.translatable("screen.alletia.missile_range",
                            Math.round(min), Math.round(max)),
                    left + 12, line + 12, ok ? GREEN : AMBER);
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - PANEL_W) / 2;
        int top = (this.height - PANEL_H) / 2;
        // A 2-pixel border, then the panel body, then a 1-pixel divider under the title at top +
        // 24.
        graphics.fill(left - 2, top - 2, left + PANEL_W + 2, top + PANEL_H + 2, 0xFF3A4A2A);
        graphics.fill(left, top, left + PANEL_W, top + PANEL_H, 0xF0101812);
        graphics.fill(left + 6, top + 24, left + PANEL_W - 6, top + 25, 0xFF2F5A34);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the world running behind the screen.
        return false;
    }
}
