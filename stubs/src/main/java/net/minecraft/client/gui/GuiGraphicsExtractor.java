// Stand-in of Minecraft's client: the GUI draw-call collector; headless, it records the text and rectangles it gets.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Records each draw call as an Op in GUI coordinates instead of drawing anything, unlike the
 * game's GUI graphics, which renders text, fills and items to the screen; tests read the calls
 * back through ops() and texts().
 */
public class GuiGraphicsExtractor {
    /** One recorded draw call, in GUI coordinates after the pose: a rectangle, a line of text or an item. */
    public record Op(Kind kind, int x0, int y0, int x1, int y1, int color, int color2, String text) {
    }

    public enum Kind {
        FILL, GRADIENT, TEXT, ITEM
    }

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Op> ops = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    private Vector2f at(float x, float y) {
        return pose.transformPosition(x, y, new Vector2f());
    }

    private void rect(Kind kind, int x0, int y0, int x1, int y1, int color, int color2) {
        Vector2f a = at(Math.min(x0, x1), Math.min(y0, y1));
        Vector2f b = at(Math.max(x0, x1), Math.max(y0, y1));
        ops.add(new Op(kind, Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)), color, color2, null));
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        rect(Kind.FILL, x0, y0, x1, y1, color, color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        rect(Kind.GRADIENT, x0, y0, x1, y1, colorTop, colorBottom);
    }

    /** A one-pixel horizontal line from x0 to x1 inclusive. */
    public void horizontalLine(int x0, int x1, int y, int color) {
        fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, color);
    }

    /** A one-pixel vertical line between y0 and y1, both exclusive. */
    public void verticalLine(int x, int y0, int y1, int color) {
        fill(x, Math.min(y0, y1) + 1, x + 1, Math.max(y0, y1), color);
    }

    private void recordText(Font font, String text, int x, int y, int color) {
        Vector2f a = at(x, y);
        Vector2f b = at(x + font.width(text), y + font.lineHeight);
        ops.add(new Op(Kind.TEXT, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color, color, text));
    }

    /**
     * The shadow flag is ignored here, so text is recorded the same either way, whereas the game
     * draws a drop shadow when it is true.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null) recordText(font, text, x, y, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) recordText(font, text.getString(), x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text != null) recordText(font, text.text(), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /**
     * Only the 16 by 16 area and the stack's string form are recorded; the game renders the item's
     * model and decorations.
     */
    public void item(ItemStack stack, int x, int y) {
        Vector2f a = at(x, y);
        Vector2f b = at(x + 16, y + 16);
        ops.add(new Op(Kind.ITEM, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), 0, 0,
                String.valueOf(stack)));
    }

    /** Every draw call so far, in order (headless record). */
    public List<Op> ops() {
        return Collections.unmodifiableList(ops);
    }

    /** The text of every text draw so far, in order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Op op : ops) if (op.kind() == Kind.TEXT) texts.add(op.text());
        return texts;
    }
}
