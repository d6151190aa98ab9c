// Stand-in of Minecraft's client: a one-line text field (value, cursor, max length, filter, responder).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the value, cursor, max length, filter and responder like the game's text field, but has no
 * selection, clipboard, word-jump or editable flag, and draws the text from its start without
 * scrolling or a cursor.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int textColor = 0xFFE0E0E0;
    private Predicate<String> filter = Objects::nonNull;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursorPos = value.length();
        onValueChange(text);
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            this.value = value.substring(0, maxLength);
            this.cursorPos = Math.min(cursorPos, value.length());
            onValueChange(value);
        }
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /** Inserts text at the cursor, cut to the room left under the max length; refused if the filter refuses the result. */
    private void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Unlike the game's filter, which also drops the section sign, this keeps it and drops
            // only control characters and 127.
            if (c >= ' ' && c != 127) clean.append(c);
        }
        int room = maxLength - value.length();
        String added = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = value.substring(0, cursorPos) + added + value.substring(cursorPos);
        if (!filter.test(next)) return;
        this.value = next;
        this.cursorPos += added.length();
        onValueChange(value);
    }

    /** Deletes {@code count} characters after (positive) or before (negative) the cursor. */
    private void deleteChars(int count) {
        if (value.isEmpty()) return;
        int end = Math.max(0, Math.min(value.length(), cursorPos + count));
        int from = Math.min(cursorPos, end);
        int to = Math.max(cursorPos, end);
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        this.value = next;
        this.cursorPos = from;
        onValueChange(value);
    }

    /**
     * The game's field also requires being editable; no such flag exists here, so a visible
     * focused box always takes input.
     */
    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        if (Character.isISOControl(event.codepoint())) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> deleteChars(-1);
            case InputConstants.KEY_DELETE -> deleteChars(1);
            case InputConstants.KEY_LEFT -> cursorPos = Math.max(0, cursorPos - 1);
            case InputConstants.KEY_RIGHT -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case InputConstants.KEY_HOME -> cursorPos = 0;
            case InputConstants.KEY_END -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click inside focuses the box and puts the cursor under the pointer. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y()) || event.button() != 0) return false;
        // The cursor comes from a fixed width per character and ignores scrolling, while the game
        // measures the text shown with the font.
        int chars = (int) ((event.x() - getX() - 4) / Font.CHAR_WIDTH);
        this.cursorPos = Math.max(0, Math.min(value.length(), chars));
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= getX() && mouseY >= getY() && mouseX < getX() + width && mouseY < getY() + height;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        // No cursor, selection or suggestion is drawn, unlike the game's field.
        graphics.text(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, getY() + (height - 8) / 2,
                textColor, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add("title", getMessage());
    }
}
