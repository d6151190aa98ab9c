/*
 * Draws a clickable HUD button whose text is re-read from the label supplier on every frame, so it
 * can change without rebuilding the widget. The style picks one tone, grey when inactive, which
 * colours the border, the corner brackets, the fill tint and the text. Pressing runs the given
 * action, and setStyle and setBlink take effect from the next frame drawn.
 */
package com.alletia.client.launcher;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * One of the HUD's action buttons - a dark panel with an accent border and bracket corners.
 */
public class HudButton extends AbstractButton {
    
    public enum Style {
        NORMAL, DANGER, WARNING
    }
    
    private final Runnable action;
    private final Supplier<Component> label;
    private Style style;
    private boolean blink;
    
    public HudButton (int x, int y, int width, int height, Supplier<Component> label, Style style, Runnable action) {
        // The supplier is read once here for the initial message, and again on every frame in
        // extractContents.
        super(x, y, width, height, label.get());
        this.label = label;
        this.style = style;
        this.action = action;
    }
    
    /** Re-tones the button. */
    public void setStyle (Style style) {
        this.style = style;
    }
    
    /** Pulses the button. */
    public void setBlink (boolean blink) {
        this.blink = blink;
    }
    
    @Override
    public void onPress (InputWithModifiers input) {
        action.run();
    }
    
    @Override
    protected void extractContents (GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTicks) {
        setMessage(label.get());
        int tone = switch (style) {
            case NORMAL -> 0xFF3BFF8C;
            case DANGER -> 0xFFFF3B30;
            case WARNING -> 0xFFFFB21E;
        };
        // Inactive overrides every style, so a disabled DANGER button looks the same as a disabled
        // NORMAL one.
        if (!active) tone = 0xFF5E6B64;
        boolean hot = active && isHoveredOrFocused();
        // Flips every 250 ms: at 1000 ms, 1000/250 = 4 is even, so it is lit; at 1250 ms, 5 is
        // odd, so it is unlit.
        boolean lit = blink && (System.currentTimeMillis() / 250) % 2 == 0;
        int x1 = getX(), y1 = getY(), x2 = x1 + width, y2 = y1 + height;
        // dark panel by default; tone-tinted on hover, strongly tinted while blinking
        g.fill(x1, y1, x2, y2, lit ? (0xA0000000 | (tone & 0x00FFFFFF)) : (hot ? (0x40000000 | (tone & 0x00FFFFFF)) : 0xB0050A08));
        g.horizontalLine(x1, x2 - 1, y1, tone);
        g.horizontalLine(x1, x2 - 1, y2 - 1, tone);
        g.verticalLine(x1, y1, y2 - 1, tone);
        g.verticalLine(x2 - 1, y1, y2 - 1, tone);
        // bracket corners
        g.fill(x1, y1, x1 + 4, y1 + 2, tone);
        g.fill(x2 - 4, y2 - 2, x2, y2, tone);
        // Black text is used while lit because the blinking fill is strongly tinted with the tone.
        int text = lit ? 0xFF000000 : (hot ? 0xFFFFFFFF : tone);
        Font font = Minecraft.getInstance().font;
        // Centring assumes 8-pixel-high glyphs: with width 80, text width 30 and height 20, the
        // text starts at x1+25, y1+6.
        g.text(font, getMessage(), x1 + (width - font.width(getMessage())) / 2, y1 + (height - 8) / 2, text, false);
    }
    
    @Override
    protected void updateWidgetNarration (NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
