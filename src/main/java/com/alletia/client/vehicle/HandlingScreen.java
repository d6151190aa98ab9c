/*
 * Lets the player pick a vehicle handling mode, preview its telemetry and save it to the client
 * config. The constructor seeds the chosen mode, and init centres the panel and adds one button
 * per mode plus Save and Cancel. The mode buttons only change the chosen field, which both draw
 * methods then read to highlight the active bay and fill the telemetry bars. Both draw methods
 * repeat init's tile formula, so each drawn bay lines up with its button.
 */
package com.alletia.client.vehicle;

import com.alletia.Compat;
import com.alletia.NuclearClientConfig;
import com.alletia.vehicle.Handling;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Handling-mode picker, styled as an industrial control panel. Picking a tile selects a
 * mode for the preview; "Save" persists it through {@link NuclearClientConfig}.
 */
public class HandlingScreen extends Screen {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 216;

    private static final int PANEL = 0xF0101418;
    private static final int PANEL_LIGHT = 0xFF20262C;
    private static final int BEZEL = 0xFF06080A;
    private static final int CRT = 0xFF0A1A10;
    private static final int GREEN = 0xFF3BFF8C;
    private static final int GREEN_DIM = 0xFF1E8F4E;
    private static final int AMBER = 0xFFFFB21E;
    private static final int RED = 0xFFFF3B30;
    private static final int HAZARD = 0xFFF2C200;
    private static final int WHITE = 0xFFE8F2EC;

    private final @Nullable Screen parent;
    /**
     * The previewed mode: each tile button overwrites it, and only save() stores it.
     */
    private Handling.Mode chosen;
    /**
     * The panel's top-left corner, set in init(); it stays zero until init() runs.
     */
    private int left, top;

    public HandlingScreen(@Nullable Screen parent) {
        super(Component.translatable("screen.alletia.handling"));
        this.parent = parent;
        this.chosen = Handling.localDriver().mode();
        // When the server does not allow handling, the preview starts from the stored config value
        // instead of the driver's mode, and it uses the declared default while the config spec is
        // not loaded.
        if (!Handling.allowedByServer()) this.chosen = Handling.Mode.parse(NuclearClientConfig.SPEC.isLoaded()
                ? NuclearClientConfig.HANDLING_MODE.get() : NuclearClientConfig.HANDLING_MODE.getDefault());
    }

    @Override
    protected void init() {
        // Centres the panel. A 427-pixel-wide screen gives left = (427 - 320) / 2 = 53, and a
        // screen narrower than 320 gives a negative left.
        this.left = (this.width - WIDTH) / 2;
        this.top = (this.height - HEIGHT) / 2;

        Handling.Mode[] modes = Handling.Mode.values();
        // Integer division, so with 3 modes each tile is 280 / 3 = 93 pixels wide, spaced 6 pixels
        // apart from a 14-pixel margin.
        int tile = (WIDTH - 40) / modes.length;
        for (int i = 0; i < modes.length; i++) {
            final Handling.Mode mode = modes[i];
            // The lambda captures this iteration's mode, so a click only switches the preview.
            // Nothing is persisted until Save.
            this.addRenderableWidget(Button.builder(name(mode), button -> this.chosen = mode)
                    .bounds(this.left + 14 + i * (tile + 6), this.top + 30, tile, 20).build());
        }

        // Save sits flush to the bottom-right: 110 wide, ending 14 pixels inside the panel's right
        // edge, mirroring Cancel on the left.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.alletia.handling.save").withStyle(ChatFormatting.BOLD),
                        button -> this.save())
                .bounds(this.left + WIDTH - 124, this.top + HEIGHT - 28, 110, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.onClose())
                .bounds(this.left + 14, this.top + HEIGHT - 28, 80, 20).build());
    }

    private static Component name(Handling.Mode mode) {
        return Component.translatable("handling.alletia." + mode.key());
    }

    private void save() {
        // Stores the enum constant's name(), which the constructor later reads back through
        // Mode.parse.
        NuclearClientConfig.HANDLING_MODE.set(this.chosen.name());
        // Writes the changed value out; without this the set would not be written to the config
        // file.
        NuclearClientConfig.SPEC.save();
        if (this.minecraft != null && this.minecraft.player != null) Compat.message(this.minecraft.player,
                Component.translatable("message.alletia.handling_saved", name(this.chosen)), true);
        this.onClose();
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one; a null parent closes the screen entirely.
        if (this.minecraft != null) this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Bezel + panel.
        graphics.fill(this.left - 3, this.top - 3, this.left + WIDTH + 3, this.top + HEIGHT + 3, BEZEL);
        graphics.fill(this.left, this.top, this.left + WIDTH, this.top + HEIGHT, PANEL);

        // Hazard header strip.
        graphics.fill(this.left, this.top, this.left + WIDTH, this.top + 22, PANEL_LIGHT);
        // Stripes are 5 pixels on and 5 off, and Math.min trims the last stripe so it never passes
        // the panel's right edge.
        for (int x = this.left; x < this.left + WIDTH; x += 10) graphics.fill(x, this.top + 22, Math.min(x + 5, this.left + WIDTH), this.top + 25, HAZARD);
        // Rivets along the sides.
        for (int y = this.top + 28; y < this.top + HEIGHT - 4; y += 8) {
            graphics.fill(this.left + 2, y, this.left + 5, y + 4, HAZARD);
            graphics.fill(this.left + WIDTH - 5, y, this.left + WIDTH - 2, y + 4, HAZARD);
        }

        // The mode selector bay.
        Handling.Mode[] modes = Handling.Mode.values();
        int tile = (WIDTH - 40) / modes.length;
        for (int i = 0; i < modes.length; i++) {
            int x = this.left + 14 + i * (tile + 6);
            boolean on = modes[i] == this.chosen;
            // The outer frame is bright green only for the chosen mode, and the CRT fill on the
            // next line leaves a 1-pixel border of it visible.
            graphics.fill(x - 2, this.top + 28, x + tile + 2, this.top + 78, on ? GREEN : GREEN_DIM);
            graphics.fill(x - 1, this.top + 29, x + tile + 1, this.top + 77, CRT);
        }

        // Telemetry CRT.
        graphics.fill(this.left + 12, this.top + 84, this.left + WIDTH - 12, this.top + HEIGHT - 34, BEZEL);
        graphics.fill(this.left + 14, this.top + 86, this.left + WIDTH - 14, this.top + HEIGHT - 36, CRT);
        // Darkens every second row with a translucent black line to give a scanline effect.
        for (int y = this.top + 86; y < this.top + HEIGHT - 36; y += 2) graphics.fill(this.left + 14, y, this.left + WIDTH - 14, y + 1, 0x22000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        graphics.text(this.font, Component.translatable("screen.alletia.handling").withStyle(ChatFormatting.BOLD),
                this.left + 10, this.top + 7, WHITE, false);
        Component active = Component.translatable("screen.alletia.handling.current",
                name(Handling.localDriver().mode()));
        graphics.text(this.font, active, this.left + WIDTH - 10 - this.font.width(active), this.top + 7, GREEN, false);

        // Mode descriptions under each tile.
        Handling.Mode[] modes = Handling.Mode.values();
        int tile = (WIDTH - 40) / modes.length;
        for (int i = 0; i < modes.length; i++) {
            int x = this.left + 14 + i * (tile + 6);
            int colour = modes[i] == this.chosen ? GREEN : 0xFF9FB5A8;
            for (int line = 0; line < 2; line++) graphics.text(this.font, Component.translatable("handling.alletia." + modes[i].key() + ".desc" + (line + 1)),
                    x + 3, this.top + 55 + line * 10, colour, false);
        }

        // Telemetry of the previewed mode, each bar relative to the 1x mark.
        Handling preview = Handling.of(this.chosen);
        Handling normal = Handling.NORMAL;
        String[] labels = {"accel", "turn", "stability", "brake", "takeoff", "landing"};
        double[] values = {preview.accel(), preview.turn(), preview.stability(), preview.brake(),
                1.0 / preview.takeoff(), preview.landing()};
        int barLeft = this.left + 110;
        int barRight = this.left + WIDTH - 52;
        for (int i = 0; i < labels.length; i++) {
            int y = this.top + 91 + i * 14;
            graphics.text(this.font, Component.translatable("screen.alletia.handling." + labels[i]), this.left + 20, y, GREEN_DIM, false);
            int full = barRight - barLeft;
            // full is 320 - 52 - 110 = 158 pixels. A value of 1.5 fills (int)(158 * 1.5 / 2) =
            // 118, and anything at or above 2x is capped at 158.
            int filled = (int) Math.min(full, full * values[i] / 2.0); // bar spans 0x .. 2x, 1x is the centre tick
            graphics.fill(barLeft, y, barRight, y + 8, 0xFF07110B);
            // A 1% band around 1x counts as neutral. 1.005 is drawn pale, 1.02 green and 0.95
            // amber.
            int colour = values[i] > 1.01 ? GREEN : values[i] < 0.99 ? AMBER : 0xFF9FD8B4;
            graphics.fill(barLeft, y + 1, barLeft + filled, y + 7, colour);
            graphics.fill(barLeft + full / 2, y - 1, barLeft + full / 2 + 1, y + 9, WHITE); // the 1x notch
            graphics.text(this.font, String.format(Locale.ROOT, "x%.2f", values[i]), barRight + 5, y, colour, false);
        }

        // Warns that the server does not allow handling. The picker still works and saves locally.
        if (!Handling.allowedByServer()) graphics.text(this.font,
                Component.translatable("screen.alletia.handling.locked"), this.left + 100, this.top + HEIGHT - 22, RED, false);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the panel is open.
        return false;
    }
}
