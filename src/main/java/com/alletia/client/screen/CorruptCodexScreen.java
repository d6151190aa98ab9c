/*
 * Shows a paged codex of CorruptArsenal variants. The static page index picks a spec with
 * CorruptArsenal.byIndex, and each frame extractRenderState draws the panel in that spec's colours
 * with its text and an animated cloud miniature. The two buttons added in init and mouse scrolling
 * both change the page only through turn, which wraps over 25 pages. init must run before drawing,
 * because it sets left and top, which every element is placed from.
 */
package com.alletia.client.screen;

import com.alletia.client.launcher.HudButton;
import com.alletia.warhead.CorruptArsenal;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Corrupt Codex: 25 pages, one per CorruptArsenal variant, showing its radius,
 * description, trail, animations, camera and cloud parameters beside an animated
 * miniature of its cloud.
 */
public class CorruptCodexScreen extends Screen {

    private static final int W = 300;
    private static final int H = 200;

    /**
     * Static, so the page index is shared by all instances and is still set when the codex is
     * reopened.
     */
    private static int page;
    private int left;
    private int top;

    public CorruptCodexScreen() {
        super(Component.translatable("item.alletia.corrupt_codex"));
    }

    public static void open() {
        Minecraft.getInstance().gui.setScreen(new CorruptCodexScreen());
    }

    @Override
    protected void init() {
        // Centres the fixed W by H panel. This is recomputed each time init runs.
        left = (width - W) / 2;
        top = (height - H) / 2;
        addRenderableWidget(new HudButton(left + 8, top + H - 22, 40, 14,
                () -> Component.literal("<"), HudButton.Style.NORMAL, () -> turn(-1)));
        addRenderableWidget(new HudButton(left + W - 48, top + H - 22, 40, 14,
                () -> Component.literal(">"), HudButton.Style.NORMAL, () -> turn(1)));
    }

    private void turn(int by) {
        // floorMod keeps the index in 0..24 when stepping back from the first page: floorMod(-1,
        // 25) is 24, where % would give -1.
        page = Math.floorMod(page + by, 25);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The sign of scrollY only sets the direction, so each scroll event turns exactly one
        // page; up goes back. Returning true marks the event as handled.
        turn(scrollY > 0 ? -1 : 1);
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn in extractRenderState.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        CorruptArsenal.Spec spec = CorruptArsenal.byIndex(page);
        // Spec colours are plain RGB. OR-ing in the alpha byte makes them opaque, since fill takes
        // ARGB.
        int accent = 0xFF000000 | spec.secondary();
        g.fill(0, 0, width, height, 0xA0000000);
        g.fill(left, top, left + W, top + H, 0xF0100814);
        g.fill(left, top, left + W, top + 1, accent);
        g.fill(left, top + H - 1, left + W, top + H, accent);
        g.fill(left, top, left + 1, top + H, accent);
        g.fill(left + W - 1, top, left + W, top + H, accent);

        Font font = Minecraft.getInstance().font;
        g.text(font, Component.translatable("codex.alletia.title"), left + 8, top + 6, 0xFFB0A0C0);
        String counter = (page + 1) + " / 25";
        g.text(font, counter, left + W - 8 - font.width(counter), top + 6, 0xFFB0A0C0);

        g.text(font, Component.translatable("item.alletia." + spec.id()), left + 8, top + 20, accent);
        // The radius line gets three arguments, r then 2r twice; a baseRadius of 40 gives 40, 80,
        // 80.
        int r = spec.baseRadius();
        g.text(font, Component.translatable("codex.alletia.radius", r, r * 2, r * 2),
                left + 8, top + 32, 0xFFFFFFFF);

        // Description paragraph, wrapped to the left column.
        java.util.List<FormattedCharSequence> lines =
                font.split(Component.translatable("codex.alletia." + spec.id()), 170);
        // Each wrapped line advances 10 pixels, so y ends below the description however long it
        // is.
        int y = top + 48;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, left + 8, y, 0xFFDDD0E8);
            y += 10;
        }

        // Trail, animation, camera and cloud parameters of this variant.
        y = Math.max(y + 6, top + 118);
        // The parameter block starts 6 pixels under the description but never above top + 118.
        // Three lines end at top + 78, so it starts at top + 118; eight lines end at top + 128, so
        // it starts at top + 134.
        g.text(font, Component.translatable("codex.alletia.trail",
                Component.translatable("codex.alletia.trail." + spec.trail().name().toLowerCase(Locale.ROOT))),
                left + 8, y, 0xFFA0A0B0);
        g.text(font, Component.translatable("codex.alletia.anim",
                Component.translatable("codex.alletia.anim." + spec.anim().name().toLowerCase(Locale.ROOT)),
                Component.translatable("codex.alletia.anim." + spec.anim2().name().toLowerCase(Locale.ROOT))),
                left + 8, y + 11, 0xFFA0A0B0);
        g.text(font, Component.translatable("codex.alletia.cam",
                Component.translatable("codex.alletia.cam." + spec.cam().name().toLowerCase(Locale.ROOT))),
                left + 8, y + 22, 0xFFA0A0B0);
        g.text(font, Component.translatable("codex.alletia.cloud",
                spec.caps(), spec.facets(), spec.spikes()), left + 8, y + 33, 0xFFA0A0B0);

        // The time is game ticks plus the partial tick. With no level loaded it is only the
        // partial tick, so the miniature barely moves.
        drawCloud(g, spec, left + 190, top + 40, 100, 120,
                (Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime())
                        + partialTick);
        // Called after the panel is drawn so the page buttons appear on top of it.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** An animated miniature of the variant's cloud signature. */
    private static void drawCloud(GuiGraphicsExtractor g, CorruptArsenal.Spec spec,
                                  int x, int y, int w, int h, float time) {
        int cx = x + w / 2;
        int base = y + h;
        int glow = 0xFF000000 | spec.glow();
        int a = 0xFF000000 | spec.primary();
        int b = 0xFF000000 | spec.secondary();
        g.fill(x, base, x + w, base + 2, b); // ground bar
        int stemTop = y + h / 3;
        // Draws the stem one row at a time, from the ground up to a third of the height. k goes
        // from 0 at the ground towards 1 at the top, which narrows the half-width from 1.3 to 0.7
        // of the stem scale, with a sine wobble and a sway of up to 3 pixels. The top 30% uses the
        // secondary colour.
        for (int yy = base - 1; yy > stemTop; yy--) {
            double k = (double) (base - yy) / (base - stemTop);
            int half = (int) ((w * 0.06 * spec.stem()) * (1.3 - 0.6 * k) + Math.sin(k * 9 + time * 0.1) * 1.5);
            int shift = (int) (Math.sin(k * spec.twist() * 6 + time * 0.05) * 3);
            g.fill(cx - half + shift, yy, cx + half + shift, yy + 1, k > 0.7 ? b : a);
        }
        // Each cap sits 14 pixels lower than the previous one and is 22% narrower. With w = 100,
        // cap 0 is 45 pixels wide each side and cap 1 is 35.
        for (int cap = 0; cap < spec.caps(); cap++) {
            int level = stemTop + cap * 14;
            int capW = (int) (w * 0.45 * (1.0 - cap * 0.22));
            int capH = (int) (capW * 0.5 * spec.flat());
            // Only the first cap can be inverted; it then grows downward from its level.
            boolean inv = spec.invert() && cap == 0;
            for (int i = 0; i < capH; i++) {
                double k = (double) i / Math.max(1, capH);
                int half = (int) (capW * Math.sin(Math.PI * Math.min(1, k * 1.1)) * (1 - 0.25 * k)) + 1;
                // When glitch is above 0.3, every fifth row is widened by glitch * 8 pixels, and
                // the chosen rows shift every 4 ticks.
                if (spec.glitch() > 0.3 && ((i + (int) (time / 4)) % 5 == 0)) {
                    half += (int) (spec.glitch() * 8);
                }
                int yy = inv ? level + i : level - i;
                g.fill(cx - half, yy, cx + half, yy + 1, k < 0.3 ? glow : b);
            }
            for (int s = 0; s < spec.spikes(); s++) {
                // Spikes are spaced evenly on a slowly rotating ring of radius capW. The absolute
                // sine keeps each one at or above the cap level, by up to 40% of capH.
                double ang = Math.PI * 2 * s / Math.max(1, spec.spikes()) + time * 0.01;
                int sx = cx + (int) (Math.cos(ang) * capW);
                int sy = level - (int) (Math.abs(Math.sin(ang)) * capH * 0.4);
                g.fill(sx - 1, sy - 3, sx + 1, sy + 3, glow);
            }
        }
    }
}
