/*
 * Shows a launch console GUI built from an OpenConsolePayload, with X, Y and Z target fields
 * prefilled from the payload and limited to integer-like text. The Save and Launch buttons both
 * send a ConsoleActionPayload and then close the screen. That payload carries the console, the
 * parsed coordinates, a launch flag and the selected rocket index. A non-negative rocket index in
 * the payload switches the screen to complex mode, which adds a button that cycles through rocket
 * types and uses a shorter status readout. The layout is anchored at left and top, computed in
 * init and reused when drawing, and the game keeps running while the screen is open.
 */
package com.alletia.client.screen;

import com.alletia.client.EditBoxes;
import com.alletia.network.ConsoleActionPayload;
import com.alletia.network.OpenConsolePayload;
import com.alletia.platform.Platform;
import com.alletia.rocket.RocketType;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Launch console interface: target coordinate fields, save and launch buttons,
 * and for complex consoles a rocket selector.
 */
public class LaunchConsoleScreen extends Screen {

    private static final int WIDTH = 248;
    private static final int HEIGHT = 186;
    private static final int PANEL = 0xFF1C2024;
    private static final int PANEL_LIGHT = 0xFF2C3238;
    private static final int BEZEL = 0xFF0C0E10;
    private static final int SCREEN_GREEN = 0xFF2BE07A;
    private static final int HAZARD = 0xFFF2C200;

    private final OpenConsolePayload data;
    private EditBox fieldX;
    private EditBox fieldY;
    private EditBox fieldZ;
    private Button launchButton;
    /** Complex consoles only: the rocket being prepped (cycle button). */
    private int rocket;
    /**
     * Top-left corner of the centred panel, set in init and read by both drawing methods.
     */
    private int left;
    private int top;

    public LaunchConsoleScreen(OpenConsolePayload data) {
        super(Component.translatable("screen.alletia.console"));
        this.data = data;
        // In plain mode this stays negative, because the cycle button that changes it exists only
        // in complex mode, so that negative value is what gets sent.
        this.rocket = data.rocket();
    }

    private boolean complex() {
        return data.rocket() >= 0;
    }

    private Component rocketName() {
        return Component.translatable("item.alletia." + RocketType.byOrdinal(rocket).id + "_rocket");
    }

    @Override
    protected void init() {
        // Centres the fixed-size panel, so a width of 480 gives left = (480 - 248) / 2 = 116.
        left = (this.width - WIDTH) / 2;
        top = (this.height - HEIGHT) / 2;
        int fieldTop = top + 62;
        fieldX = addField(left + 30, fieldTop, data.x());
        fieldY = addField(left + 102, fieldTop, data.y());
        fieldZ = addField(left + 174, fieldTop, data.z());
        addRenderableWidget(Button.builder(Component.translatable("screen.alletia.here"),
                button -> fillHere())
                .bounds(left + 16, top + 92, 100, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.alletia.save"),
                button -> send(false))
                .bounds(left + 132, top + 92, 100, 18).build());
        launchButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.alletia.launch").withStyle(ChatFormatting.BOLD),
                button -> send(true))
                .bounds(left + 16, top + 140, 216, 26).build());
        // Launch is enabled only when a pad was found and it holds a non-empty missile id. This
        // check applies in complex mode too, while Save stays available.
        launchButton.active = data.padFound() && !data.missileId().isEmpty();
        if (complex()) {
            addRenderableWidget(Button.builder(Component.translatable("screen.alletia.rocket", rocketName()),
                    button -> {
                        // Wraps back to the first rocket type after the last one, and the label is
                        // rebuilt so it shows the new name.
                        rocket = (rocket + 1) % RocketType.values().length;
                        button.setMessage(Component.translatable("screen.alletia.rocket", rocketName()));
                    })
                    .bounds(left + 16, top + 114, 216, 20).build());
        }
        setInitialFocus(fieldX);
    }

    private EditBox addField(int x, int y, int value) {
        EditBox box = new EditBox(font, x, y, 60, 18, Component.empty());
        // Nine characters keep any accepted value, such as 999999999 or -99999999, within int
        // range.
        box.setMaxLength(9);
        box.setValue(String.valueOf(value));
        EditBoxes.filter(box, LaunchConsoleScreen::isNumeric);
        return addRenderableWidget(box);
    }

    private static boolean isNumeric(String text) {
        // Empty text and a lone minus pass the filter so the user can clear a field or start
        // typing a negative number; read turns both into 0.
        if (text.isEmpty() || text.equals("-")) {
            return true;
        }
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private void fillHere() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        fieldX.setValue(String.valueOf(minecraft.player.getBlockX()));
        fieldY.setValue(String.valueOf(minecraft.player.getBlockY()));
        fieldZ.setValue(String.valueOf(minecraft.player.getBlockZ()));
    }

    private void send(boolean launch) {
        Platform.sendToServer(new ConsoleActionPayload(data.console(),
                read(fieldX), read(fieldY), read(fieldZ), launch, rocket));
        // The screen closes right after sending, so each Save or Launch press ends the session.
        onClose();
    }

    private static int read(EditBox box) {
        String text = box.getValue();
        // Empty or minus-only fields, and any text that fails to parse, are sent as 0.
        if (text.isEmpty() || text.equals("-")) {
            return 0;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Draws a 2-pixel bezel around the panel, then the panel, then a lighter title strip 22
        // pixels tall; later fills paint over earlier ones.
        graphics.fill(left - 2, top - 2, left + WIDTH + 2, top + HEIGHT + 2, BEZEL);
        graphics.fill(left, top, left + WIDTH, top + HEIGHT, PANEL);
        graphics.fill(left, top, left + WIDTH, top + 22, PANEL_LIGHT);
        // Hazard stripe down the right edge.
        for (int y = top + 24; y < top + HEIGHT - 4; y += 8) {
            // Stripes are 4 pixels tall and repeat every 8 pixels, starting at top + 24 and ending
            // with the one at top + 176, which gives 20 blocks.
            graphics.fill(left + WIDTH - 6, y, left + WIDTH - 2, y + 4, HAZARD);
        }
        // Status readout.
        graphics.fill(left + 10, top + 28, left + WIDTH - 12, top + 56, BEZEL);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, Component.translatable(complex() ? "screen.alletia.complex"
                : "screen.alletia.console").withStyle(ChatFormatting.BOLD),
                left + 10, top + 7, 0xFFE9EDF2, false);
        // Complex mode shows the selected rocket and the range in the status readout and then
        // returns early. The silo line, the lower range line and the missing-missile warning are
        // therefore never drawn for it. The lower range line at top + 118 would also fall inside
        // the rocket button that starts at top + 114.
        if (complex()) {
            graphics.text(font, Component.translatable("screen.alletia.complex_ready", rocketName()),
                    left + 16, top + 33, SCREEN_GREEN, false);
            graphics.text(font, Component.translatable("screen.alletia.range", data.maxRange()),
                    left + 16, top + 44, 0xFFB0B7BF, false);
            graphics.text(font, "X", left + 16, top + 68, 0xFFE9EDF2, false);
            graphics.text(font, "Y", left + 92, top + 68, 0xFFE9EDF2, false);
            graphics.text(font, "Z", left + 164, top + 68, 0xFFE9EDF2, false);
            return;
        }
        Component status;
        // The pad status checks for the pad first, then whether it holds a missile, and only then
        // names the loaded missile.
        if (!data.padFound()) {
            status = Component.translatable("screen.alletia.pad_missing");
        } else if (data.missileId().isEmpty()) {
            status = Component.translatable("screen.alletia.pad_empty");
        } else {
            status = Component.translatable("screen.alletia.pad_loaded",
                    Component.translatable("item.alletia." + data.missileId()));
        }
        graphics.text(font, status, left + 16, top + 33, SCREEN_GREEN, false);
        Component silo = data.silo()
                ? Component.translatable("screen.alletia.silo_ready")
                : Component.translatable("screen.alletia.silo_none");
        graphics.text(font, silo, left + 16, top + 44, data.silo() ? SCREEN_GREEN : 0xFFB0B7BF, false);

        graphics.text(font, "X", left + 16, top + 68, 0xFFE9EDF2, false);
        graphics.text(font, "Y", left + 92, top + 68, 0xFFE9EDF2, false);
        graphics.text(font, "Z", left + 164, top + 68, 0xFFE9EDF2, false);
        graphics.text(font, Component.translatable("screen.alletia.range", data.maxRange()),
                left + 16, top + 118, 0xFF8B9099, false);

        // The warning uses the same condition that disabled the Launch button in init.
        if (!launchButton.active) {
            graphics.text(font, Component.translatable("screen.alletia.need_missile")
                    .withStyle(ChatFormatting.RED), left + 16, top + 170, 0xFFFF5555, false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
