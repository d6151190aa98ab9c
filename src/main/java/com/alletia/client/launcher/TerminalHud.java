/*
 * Paints the missile launcher's operator terminal overlay onto a GuiGraphicsExtractor, using the
 * screen size and an animation time given to the constructor. Each package-level method draws one
 * independent layer: screen optics, no-signal static, top and bottom bars, the tape compass, the
 * elevation ladder, the reticle, world markers, the diagnostics panel and the launch-sequence
 * banners. The diagnostics panel is stateful: diagnostics sets panelX, panelW and the running
 * `line` cursor, and then the row, text, bar and separator primitives each draw at `line` and push
 * it down. Blinking and scrolling effects all derive from `time`, and colours come from
 * TerminalTheme.
 */
package com.alletia.client.launcher;

import com.alletia.block.entity.MissileLauncherBlockEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.launcher.FireSolution;
import com.alletia.launcher.LauncherGeometry;
import com.alletia.warhead.Warhead;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/** The drawing vocabulary of the operator terminal: crisp panels, tick-rules, vectors and bars. */
final class TerminalHud {
    private final GuiGraphicsExtractor g;
    private final Font font;
    private final int width;
    private final int height;
    /**
     * Animation clock behind every blink and scroll; each blink divides it by a period and tests
     * parity, so time/8 flips colour every 8 units.
     */
    private final float time;

    /** The instrument column's current top edge; diagnostics rows advance it as they draw. */
    private int line;
    /**
     * Set only by diagnostics and read by every column primitive; before diagnostics runs they
     * hold Java's default 0.
     */
    private int panelX;
    private int panelW;

    TerminalHud(GuiGraphicsExtractor graphics, Font font, int width, int height, float time) {
        this.g = graphics;
        this.font = font;
        this.width = width;
        this.height = height;
        this.time = time;
    }

    /** Scanlines, top and bottom vignette and a faint rolling band. */
    void optics(boolean dead) {
        // One dark pixel row every third row gives the scanlines.
        for (int y = 0; y < height; y += 3) g.fill(0, y, width, y + 1, 0x14000000);
        g.fillGradient(0, 0, width, 46, 0x70000000, 0);
        g.fillGradient(0, height - 70, width, height, 0, 0x80000000);
        // The band wraps over height + 40 and starts 40 px above the top so it enters and leaves
        // smoothly; e.g. height 240, time 100: 300 % 280 = 20, minus 40 puts the band at -20..20.
        int roll = (int) ((time * 3f) % (height + 40)) - 40;
        g.fillGradient(0, roll, width, roll + 40, 0x00FFFFFF, dead ? 0x10FFFFFF : 0x08FFFFFF);
    }

    /** The channel has nothing to show: static and a dropout banner. */
    void noSignal(Component line1, Component line2) {
        g.fill(0, 18, width, height, 0xEE060807);
        // Seeding from time*7 truncated to long keeps the noise identical while that value is
        // unchanged, e.g. time 1.0 and 1.1 both seed 7, and reshuffles it as time advances.
        RandomSource random = RandomSource.create((long) (time * 7f));
        for (int i = 0; i < 900; i++) {
            int x = random.nextInt(width);
            // Math.max(1, ...) keeps nextInt's bound positive when the screen is 18 px tall or
            // less, since nextInt rejects a bound of zero or below.
            int y = 18 + random.nextInt(Math.max(1, height - 18));
            int grey = 40 + random.nextInt(120);
            // One grey level, 40 to 159, is copied into red, green and blue under full alpha, and
            // each speck is 1 to 3 pixels wide.
            g.fill(x, y, x + 1 + random.nextInt(3), y + 1, 0xFF000000 | (grey << 16) | (grey << 8) | grey);
        }
        // Same shifted centre as the compass, reticle and sequence banner, so the dropout banner
        // sits over the scope view.
        int cx = width / 2 + 60;
        int cy = height / 2 - 16;
        g.fill(cx - 120, cy - 8, cx + 120, cy + 28, 0xD0000000);
        boolean blink = ((int) (time / 8f)) % 2 == 0;
        g.centeredText(font, line1, cx, cy, blink ? TerminalTheme.RED : 0xFF802020);
        g.centeredText(font, line2, cx, cy + 14, TerminalTheme.DIM);
    }

    /** Feed name, then mission clock, zoom lens and record lamp. */
    void topBar(Component channel, float zoom, long gameTime) {
        int h = 18;
        g.fill(0, 0, width, h, 0xD0020805);
        g.horizontalLine(0, width, h, TerminalTheme.PANEL_EDGE);

        g.text(font, Component.translatable("launcher.alletia.title"), 6, 5, TerminalTheme.GREEN, false);
        // Title starts at x 6, so the separator dot falls 2 px after it and the channel name 8 px
        // after that.
        int cursor = 8 + font.width(Component.translatable("launcher.alletia.title"));
        g.text(font, "·", cursor, 5, TerminalTheme.PANEL_EDGE, false);
        g.text(font, channel, cursor + 8, 5, TerminalTheme.WHITE, false);

        // Game ticks run at 20 per second; hours wrap at 100 to stay two digits, e.g. gameTime
        // 90000 gives 4500 s, shown as T+01:15:00.
        long seconds = gameTime / 20;
        String clock = String.format(Locale.ROOT, "T+%02d:%02d:%02d",
                seconds / 3600 % 100, seconds / 60 % 60, seconds % 60);
        String lens = String.format(Locale.ROOT, "×%.0f", zoom);
        // The right-hand items are placed right to left, each stepping `right` back by its own
        // width plus a gap.
        int right = width - 6 - font.width(clock);
        g.text(font, clock, right, 5, TerminalTheme.GREEN, false);
        right -= font.width(lens) + 12;
        g.text(font, lens, right, 5, TerminalTheme.CYAN, false);

        right -= font.width("REC") + 16;
        boolean rec = ((int) (time / 10f)) % 2 == 0;
        g.fill(right, 6, right + 6, 12, rec ? TerminalTheme.RED : 0xFF401010);
        g.text(font, "REC", right + 9, 5, rec ? TerminalTheme.RED : TerminalTheme.DIM, false);
    }

    /** The bottom strip with its X, Y and Z readout labels. */
    void bottomBar(int stripHeight) {
        g.fill(0, height - stripHeight, width, height, 0xD8020805);
        g.horizontalLine(0, width, height - stripHeight, TerminalTheme.PANEL_EDGE);
        // Labels sit 9 px above the strip's top rule, at fixed x columns.
        int y = height - stripHeight - 9;
        g.text(font, "X", 10, y, TerminalTheme.DIM, false);
        g.text(font, "Y", 72, y, TerminalTheme.DIM, false);
        g.text(font, "Z", 116, y, TerminalTheme.DIM, false);
    }

    /** Control legend beside the panel, cut to the width that is left. */
    void help(int stripHeight, int panelSplitX) {
        Component help = Component.translatable("launcher.alletia.help");
        int x = panelSplitX + 14;
        int y = height - stripHeight - 11;
        // Legend starts 14 px right of the panel split and is cut so it ends at least 50 px before
        // the right edge.
        g.text(font, font.plainSubstrByWidth(help.getString(), width - x - 50), x, y, 0xB0A8B8AE, false);
    }

    /** A central message that fades out. */
    void flash(Component text, int colour, int ticksLeft) {
        // Alpha is ticksLeft * 12 capped at 255, so the fade only shows in the last 21 ticks: 22
        // ticks gives 255, 10 ticks gives 120.
        int alpha = Math.min(255, ticksLeft * 12);
        int w = font.width(text) + 16;
        int cx = width / 2 + 70;
        int y = height / 2 + 40;
        // Backing box uses three quarters of the text's alpha, while the text keeps the caller's
        // RGB with its own alpha replaced.
        g.fill(cx - w / 2, y - 4, cx + w / 2, y + 12, (alpha * 3 / 4) << 24);
        g.centeredText(font, text, cx, y, (alpha << 24) | (colour & 0xFFFFFF));
    }

    /**
     * The horizontal tape-compass: a strip of headings scrolling past a fixed lubber line, with
     * the launcher's yaw and the required yaw drawn as ticks on it.
     */
    void compass(float cameraYaw, float launcherYaw, float requiredYaw) {
        int cx = width / 2 + 60;
        int y = 22;
        // The tape scales 2 px per degree, so half = 130 px shows 65° on each side of the current
        // bearing.
        int half = 130;
        float bearing = bearing(cameraYaw);

        g.fill(cx - half - 4, y - 2, cx + half + 4, y + 20, 0x90000000);

        String[] cardinals = Component.translatable("launcher.alletia.compass").getString().split(",");
        // First multiple of 5° at or below the left edge; e.g. bearing 12.3: (12.3 - 65) / 5 =
        // -10.54, floors to -11, giving -55°. The loop then runs to 75°.
        int start = (int) Math.floor((bearing - half * 0.5f) / 5.0) * 5;
        for (int degrees = start; degrees <= bearing + half * 0.5f; degrees += 5) {
            int tickX = cx + Math.round((degrees - bearing) * 2);
            // Rounding can place an end tick just past the tape, so those ticks are skipped.
            if (tickX < cx - half || tickX > cx + half) continue;
            // floorMod wraps negative degrees onto the dial, e.g. -55 becomes 305.
            int heading = Math.floorMod(degrees, 360);
            boolean major = heading % 10 == 0;
            g.verticalLine(tickX, y + (major ? 0 : 3), y + 7, major ? TerminalTheme.GREEN : TerminalTheme.PANEL_EDGE);
            if (heading % 30 == 0) {
                // Cardinal names come from a comma-separated translation and are used only when it
                // splits into exactly four, indexed 0..3 by heading / 90; otherwise the heading
                // prints as three digits.
                String label = heading % 90 == 0 && cardinals.length == 4
                        ? cardinals[heading / 90]
                        : String.format(Locale.ROOT, "%03d", heading);
                g.centeredText(font, label, tickX, y + 9,
                        heading % 90 == 0 ? TerminalTheme.WHITE : TerminalTheme.GREEN);
            }
        }

        caret(cx, y - 1, TerminalTheme.WHITE);                       // the lubber line
        tapeMark(cx, half, bearing, bearing(launcherYaw), TerminalTheme.CYAN, y + 17);
        // A NaN required yaw suppresses the amber mark, so only the launcher's own heading is
        // drawn.
        if (!Float.isNaN(requiredYaw))
            tapeMark(cx, half, bearing, bearing(requiredYaw), TerminalTheme.AMBER, y + 17);

        // Zero-padded to five characters, e.g. 7.5 shows as 007.5°.
        String text = String.format(Locale.ROOT, "%05.1f°", bearing);
        g.centeredText(font, text, cx, y + 22, TerminalTheme.WHITE);
    }

    private void tapeMark(int cx, int half, float bearing, float at, int colour, int y) {
        // wrapDegrees makes the mark take the short way round: bearing 350 and mark 10 give
        // wrap(-340) = 20°, so 40 px right. The clamp pins marks beyond the tape to its ends.
        float offset = Mth.wrapDegrees(at - bearing) * 2f;
        int x = cx + Math.round(Mth.clamp(offset, -half, half));
        g.fill(x - 3, y, x + 4, y + 1, colour);                      // a little upward caret
        g.fill(x - 2, y - 1, x + 3, y, colour);
        g.fill(x - 1, y - 2, x + 2, y - 1, colour);
        g.fill(x, y - 3, x + 1, y - 2, colour);
    }

    /**
     * Three shrinking rows (7, 5 and 3 px) form a downward-pointing caret.
     */
    private void caret(int x, int y, int colour) {
        g.fill(x - 3, y, x + 4, y + 1, colour);
        g.fill(x - 2, y + 1, x + 3, y + 2, colour);
        g.fill(x - 1, y + 2, x + 2, y + 3, colour);
    }

    /** Compass bearing of a yaw, rounded down to tenths of a degree. */
    private static float bearing(float yaw) {
        // Shifts yaw by 180, works in whole tenths and wraps to 0..3599; e.g. yaw -90 gives 90.0,
        // yaw 179.96 gives 359.9 and yaw 180 wraps to 0.0.
        return Math.floorMod((int) Math.floor((yaw + 180f) * 10f), 3600) / 10f;
    }

    /** The vertical elevation ladder at the right edge. */
    void elevationLadder(float actual, float ordered, float required) {
        // Spans 0..90° between top and bottom, with 5° ticks, longer ticks every 10° and numbers
        // every 30°.
        int x = width - 30;
        int top = 58;
        int bottom = height - 72;
        g.fill(x - 26, top - 12, x + 24, bottom + 12, 0x90000000);
        g.centeredText(font, "EL", x, top - 10, TerminalTheme.GREEN);

        for (int degrees = 0; degrees <= 90; degrees += 5) {
            int y = ladderY(degrees, top, bottom);
            boolean major = degrees % 10 == 0;
            g.horizontalLine(x - (major ? 6 : 3), x, y, major ? TerminalTheme.GREEN : TerminalTheme.PANEL_EDGE);
            if (degrees % 30 == 0)
                g.text(font, String.valueOf(degrees), x + 4, y - 4, TerminalTheme.GREEN, false);
        }
        g.verticalLine(x, top, bottom, TerminalTheme.PANEL_EDGE);

        // A NaN required elevation hides the amber bar; the ordered elevation follows as a shorter
        // white bar.
        if (!Float.isNaN(required)) {
            int y = ladderY(required, top, bottom);
            g.fill(x - 20, y, x - 8, y + 1, TerminalTheme.AMBER);
        }
        int yo = ladderY(ordered, top, bottom);
        g.fill(x - 20, yo, x - 12, yo + 1, TerminalTheme.WHITE);
        int ya = ladderY(actual, top, bottom);
        // Columns shrink from 9 to 1 px high, drawing a cyan triangle that points at the scale.
        for (int i = 0; i < 5; i++)
            g.fill(x - 12 + i, ya - 4 + i, x - 11 + i, ya + 5 - i, TerminalTheme.CYAN);
        g.text(font, String.format(Locale.ROOT, "%.1f°", actual), x - 24, bottom + 3, TerminalTheme.CYAN, false);
    }

    private static int ladderY(float degrees, int top, int bottom) {
        // Elevation is clamped to 0..90 and mapped linearly bottom-up; e.g. top 58, bottom 300,
        // 45° gives 300 - 121 = 179.
        return bottom - Math.round(Mth.clamp(degrees, 0f, 90f) / 90f * (bottom - top));
    }

    /** The scope reticle with its four corner brackets. */
    void reticle(boolean gimbal) {
        int cx = width / 2 + 60;
        // Centre matches the compass's horizontal offset; the vertical centre allows for the top
        // and bottom bars.
        int cy = (height - 30) / 2 + 8;
        int colour = 0xE0FFFFFF;
        int gap = 6;
        // Crosshair arms are 20 px long and leave a 6 px gap around the boresight pixel.
        g.horizontalLine(cx - 20, cx - gap, cy, colour);
        g.horizontalLine(cx + gap, cx + 20, cy, colour);
        g.verticalLine(cx, cy - 20, cy - gap, colour);
        g.verticalLine(cx, cy + gap, cy + 20, colour);
        g.fill(cx, cy, cx + 1, cy + 1, TerminalTheme.RED);           // boresight

        int b = 44;
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sy = -1; sy <= 1; sy += 2) {
                // Brackets sit ±44 px across and ±30 px down; each arm runs 10 or 8 px back toward
                // the centre, and min/max order the endpoints because the sign flips per corner.
                int x = cx + sx * b;
                int y = cy + sy * (b - 14);
                g.horizontalLine(Math.min(x, x - sx * 10), Math.max(x, x - sx * 10), y, TerminalTheme.GREEN);
                g.verticalLine(x, Math.min(y, y - sy * 8), Math.max(y, y - sy * 8), TerminalTheme.GREEN);
            }

        // Gimbal mode adds four short rungs, 8 px apart, below the crosshair.
        if (gimbal) {
            for (int i = 1; i <= 4; i++)
                g.horizontalLine(cx - 3, cx + 3, cy + 20 + i * 8, TerminalTheme.PANEL_EDGE);
        }
    }

    /** Screen position {@code [x, y]}, already projected by the caller; {@code null} hides the marker. */
    void marker(@Nullable double[] at, Component label, String detail, int colour, boolean diamond) {
        // Markers draw only inside this box, leaving the panel on the left and the ladder and bars
        // clear.
        int left = 190;
        int top = 50;
        int right = width - 60;
        int bottom = height - 64;
        if (at == null || at[0] < left || at[0] > right || at[1] < top || at[1] > bottom) {
            if (at == null) return;
            // Off-screen: pin the label to the nearest edge behind an arrow.
            int x = (int) Mth.clamp(at[0], left + 6, right - 6);
            int y = (int) Mth.clamp(at[1], top + 6, bottom - 6);
            String arrow = at[0] < left ? "◄ " : at[0] > right ? "► " : at[1] < top ? "▲ " : "▼ ";
            g.text(font, arrow + label.getString(), x, y, colour, true);
            return;
        }
        int x = (int) at[0];
        int y = (int) at[1];
        int r = diamond ? 7 : 5;
        // Each step draws one pixel on each of the four mirrored diagonal edges, outlining a
        // diamond of radius r.
        for (int i = 0; i <= r; i++) {
            g.fill(x - r + i, y - i, x - r + i + 1, y - i + 1, colour);
            g.fill(x - r + i, y + i, x - r + i + 1, y + i + 1, colour);
            g.fill(x + r - i, y - i, x + r - i + 1, y - i + 1, colour);
            g.fill(x + r - i, y + i, x + r - i + 1, y + i + 1, colour);
        }
        // Only diamond markers get the larger radius and a blinking centre dot.
        if (diamond && ((int) (time / 6f)) % 2 == 0) g.fill(x - 1, y - 1, x + 2, y + 2, colour);

        g.text(font, label, x + r + 4, y - 8, colour, true);
        if (!detail.isEmpty()) g.text(font, detail, x + r + 4, y + 2, TerminalTheme.WHITE, true);
    }

    // ------------------------------------------------------------------ the diagnostics instrument

    void diagnostics(int panelWidth, int stripHeight, MissileLauncherBlockEntity launcher,
                     FireSolution s, @Nullable MissileEntity tracked) {
        // Sets the panel geometry every later primitive reads, then draws the backdrop from y 24
        // down to 16 px above the bottom strip.
        panelX = 6;
        panelW = panelWidth;
        int top = 24;
        int bottom = height - stripHeight - 16;

        g.fill(panelX - 2, top - 2, panelX + panelW, bottom, 0xB4020A06);
        g.horizontalLine(panelX - 2, panelX + panelW - 1, top - 2, TerminalTheme.PANEL_EDGE);
        g.verticalLine(panelX + panelW - 1, top - 2, bottom - 1, TerminalTheme.PANEL_EDGE);
        // A short accent bar on the top-left corner.
        g.fill(panelX - 2, top - 2, panelX + 30, top, TerminalTheme.GREEN);

        line = top + 3;
        heading(Component.translatable("launcher.alletia.diag"));

        Warhead warhead = launcher.warhead();
        // With no warhead loaded, only the load hint is shown and the rest of the panel is
        // skipped.
        if (warhead == null) {
            line += 6;
            text(Component.translatable("launcher.alletia.status.no_missile"), TerminalTheme.RED);
            wrap(Component.translatable("launcher.alletia.load_hint"), TerminalTheme.DIM);
            return;
        }

        text(Component.literal(font.plainSubstrByWidth(launcher.missileName().getString(), panelW - 10)), TerminalTheme.WHITE);
        row("trajectory", Component.translatable(s.trajectory().key()).getString(), TerminalTheme.CYAN);
        row("warhead", String.format(Locale.ROOT, "R %d · %.0f m", warhead.radius(), s.killRadius()), TerminalTheme.WHITE);
        row("range", String.format(Locale.ROOT, "%.0f–%s m", s.minRange(), thousands(s.maxRange())), TerminalTheme.WHITE);

        // Without a target, distance, alignment, hit probability and the profile are all skipped,
        // but the status line still shows.
        if (launcher.target() == null) {
            line += 4;
            text(Component.translatable("launcher.alletia.status.no_target"), TerminalTheme.AMBER);
            wrap(Component.translatable("launcher.alletia.target_hint"), TerminalTheme.DIM);
            status(s);
            return;
        }

        // Out of range means outside [minRange, maxRange]; the bar fills with distance / maxRange,
        // and Math.max(1, ...) prevents dividing by a zero max range.
        boolean far = s.distance() > s.maxRange() || s.distance() < s.minRange();
        row("distance", thousands(s.distance()) + " m", far ? TerminalTheme.RED : TerminalTheme.WHITE);
        bar(s.distance() / Math.max(1, s.maxRange()), far ? TerminalTheme.RED : TerminalTheme.GREEN);
        separator();

        // Each line pairs the required value with the launcher's current one; yaws pass through
        // bearing() to read as compass headings.
        row("azimuth", String.format(Locale.ROOT, "%05.1f° / %05.1f°", bearing(s.requiredYaw()), bearing(launcher.yaw())),
                TerminalTheme.WHITE);
        row("elevation", String.format(Locale.ROOT, "%4.1f° / %4.1f°", s.requiredElevation(), launcher.elevation()),
                TerminalTheme.WHITE);
        // Yaw and elevation errors combine as a Euclidean distance; e.g. 3° and 4° give 5°, which
        // is amber and fills the bar to 1 - 5/20 = 0.75. Errors of 20° or more empty it.
        float error = (float) Math.sqrt(s.yawError() * s.yawError() + s.elevationError() * s.elevationError());
        int alignColour = error < 3 ? TerminalTheme.GREEN : error < 12 ? TerminalTheme.AMBER : TerminalTheme.RED;
        row("align", String.format(Locale.ROOT, "%.1f°", error), alignColour);
        bar(1.0 - Math.min(1.0, error / 20.0), alignColour);
        separator();

        row("apogee", String.format(Locale.ROOT, "Y %.0f", s.apogee()), TerminalTheme.WHITE);
        row("flight_time", String.format(Locale.ROOT, "%.1f s", s.flightSeconds()), TerminalTheme.WHITE);
        row("speed", String.format(Locale.ROOT, "%.0f m/s", s.averageSpeed()), TerminalTheme.WHITE);
        row("terminal", String.format(Locale.ROOT, "Mach %.1f", FireSolution.terminalMach(warhead)), TerminalTheme.DIM);
        row("cep", String.format(Locale.ROOT, "%.1f m", s.cep()),
                s.cep() > s.killRadius() ? TerminalTheme.AMBER : TerminalTheme.WHITE);
        // A factor of 1.5 or more counts as storm, above 1 as rain, otherwise clear, and that word
        // picks the translation key.
        String weather = s.weatherFactor() >= 1.5 ? "storm" : s.weatherFactor() > 1 ? "rain" : "clear";
        row("weather", Component.translatable("launcher.alletia.weather." + weather).getString()
                + String.format(Locale.ROOT, " ×%.2f", s.weatherFactor()),
                s.weatherFactor() > 1 ? TerminalTheme.AMBER : TerminalTheme.WHITE);
        separator();

        // Hit probability, drawn large.
        double p = s.hitProbability();
        // Green above 90%, amber above 50%, red otherwise.
        int pColour = p > 0.9 ? TerminalTheme.GREEN : p > 0.5 ? TerminalTheme.AMBER : TerminalTheme.RED;
        label("p_hit");
        String percent = String.format(Locale.ROOT, "%.1f%%", p * 100);
        g.pose().pushMatrix();
        // label already moved `line` down 10, so line - 12 lifts the 1.5× text back onto the
        // label's row, right-aligned by its scaled width.
        g.pose().translate(panelX + panelW - 8 - font.width(percent) * 1.5f, line - 12);
        g.pose().scale(1.5f, 1.5f);
        g.text(font, percent, 0, 0, pColour, false);
        g.pose().popMatrix();
        // The extra 4 px clear the taller scaled text before the bar.
        line += 4;
        bar(p, pColour);

        status(s);
        // Receives the panel's bottom edge so it can size itself to the space left.
        profile(launcher, s, tracked, bottom);
    }

    private void status(FireSolution s) {
        // label advances 10 and `line -= 10` returns to its row for the right-aligned value; the
        // net advance is 2 + 10 - 10 + 12 = 14 px.
        line += 2;
        label("status");
        int colour = switch (s.status()) {
            case READY -> TerminalTheme.GREEN;
            // The firing sequence alternates red and amber every 5 time units; any status not
            // listed falls to red.
            case SEQUENCE -> ((int) (time / 5f)) % 2 == 0 ? TerminalTheme.RED : TerminalTheme.AMBER;
            case MISALIGNED -> TerminalTheme.AMBER;
            default -> TerminalTheme.RED;
        };
        line -= 10;
        String text = Component.translatable(s.status().key()).getString();
        g.text(font, font.plainSubstrByWidth(text, panelW - 60), panelX + panelW - 8
                - font.width(font.plainSubstrByWidth(text, panelW - 60)), line, colour, false);
        line += 12;
    }

    /** The flight-profile sketch: ballistic arc, range markers and (if flying) the current position. */
    private void profile(MissileLauncherBlockEntity launcher, FireSolution s,
                         @Nullable MissileEntity tracked, int bottom) {
        int x0 = panelX + 6;
        int w = panelW - 16;
        // Height is at most 46 px and shrinks to fit above `bottom`; below 22 px, or with no
        // positive distance, the sketch is skipped.
        int h = Math.min(46, bottom - line - 16);
        if (h < 22 || s.distance() <= 0) return;
        int y0 = line + 10;
        label("profile");
        line = y0;
        g.fill(x0, y0, x0 + w, y0 + h, 0x60000000);
        g.horizontalLine(x0, x0 + w, y0 + h - 1, TerminalTheme.PANEL_EDGE);

        // The target is non-null here because diagnostics returns earlier when there is none.
        // Heights are scaled from the lower endpoint (floor) across a span up to the highest of
        // start, end and apogee.
        double startY = LauncherGeometry.base(launcher.getBlockPos()).y;
        double endY = launcher.target().getY();
        double apexY = s.apogee();
        double top = Math.max(apexY, Math.max(startY, endY)) - Math.min(startY, endY);
        double floor = Math.min(startY, endY);

        // Quadratic Bézier from start to end with the apogee as its control point.
        int lastX = -1, lastY = -1;
        // 49 samples give 48 segments. The curve peaks below the apogee: with start and end at 64
        // and apogee 200, t = 0.5 gives 132.
        for (int i = 0; i <= 48; i++) {
            double t = i / 48.0;
            double hy = (1 - t) * (1 - t) * startY + 2 * (1 - t) * t * apexY + t * t * endY;
            int px = x0 + (int) Math.round(t * (w - 1));
            // Math.max(1, top) avoids dividing by zero when start, end and apogee sit at one
            // height.
            int py = y0 + h - 2 - (int) Math.round((hy - floor) / Math.max(1, top) * (h - 6));
            // Each segment is filled as the bounding box of its two endpoints, which for short
            // steps reads as a line.
            if (lastX >= 0) g.fill(Math.min(lastX, px), Math.min(lastY, py), Math.max(lastX, px) + 1, Math.max(lastY, py) + 1, TerminalTheme.AMBER);
            lastX = px;
            lastY = py;
        }

        g.fill(x0, y0 + h - 4, x0 + 3, y0 + h - 1, TerminalTheme.CYAN);          // origin
        g.fill(x0 + w - 3, y0 + h - 4, x0 + w, y0 + h - 1, TerminalTheme.RED);   // target
        // The apex marker sits at 62% of the width for ORBITAL trajectories and at the midpoint
        // otherwise.
        int apexX = x0 + (s.trajectory() == FireSolution.Trajectory.ORBITAL ? (int) (w * 0.62) : w / 2);
        g.centeredText(font, "▲", apexX, y0 + 1, TerminalTheme.WHITE);

        // A live tracked missile is placed horizontally by its progress as a fraction of the width
        // and vertically by its world Y on the same scale, clamped into the box.
        if (tracked != null && !tracked.isRemoved()) {
            float t = tracked.progress();
            double hy = tracked.getY();
            int px = x0 + Math.round(t * (w - 1));
            int py = y0 + h - 2 - (int) Math.round((hy - floor) / Math.max(1, top) * (h - 6));
            g.fill(px - 2, Mth.clamp(py, y0, y0 + h) - 2, px + 3, Mth.clamp(py, y0, y0 + h) + 3, TerminalTheme.RED);
        }
        // Moves the cursor below the sketch for anything drawn after it.
        line = y0 + h + 4;
    }

    // ------------------------------------------------------------------ text-column primitives

    private void heading(Component text) {
        g.text(font, text, panelX + 4, line, TerminalTheme.GREEN, false);
        // Advances 12 px and draws the rule 3 px above the new cursor, under the heading text.
        line += 12;
        g.horizontalLine(panelX + 2, panelX + panelW - 6, line - 3, TerminalTheme.PANEL_EDGE);
    }

    private void text(Component text, int colour) {
        g.text(font, text, panelX + 4, line, colour, false);
        line += 11;
    }

    private void wrap(Component text, int colour) {
        // font.split wraps to the panel width minus 12, and each wrapped line takes 10 px.
        for (FormattedCharSequence part : font.split(text, panelW - 12)) {
            g.text(font, part, panelX + 4, line, colour, false);
            line += 10;
        }
    }

    private void label(String key) {
        g.text(font, Component.translatable("launcher.alletia.label." + key), panelX + 4, line, TerminalTheme.GREEN_DIM, false);
        line += 10;
    }

    private void row(String key, String value, int colour) {
        g.text(font, Component.translatable("launcher.alletia.label." + key), panelX + 4, line, TerminalTheme.GREEN_DIM, false);
        // The value is cut to panelW - 70 so it leaves room for the label, then right-aligned 8 px
        // from the panel edge.
        String shown = font.plainSubstrByWidth(value, panelW - 70);
        g.text(font, shown, panelX + panelW - 8 - font.width(shown), line, colour, false);
        line += 10;
    }

    private void bar(double fraction, int colour) {
        int x0 = panelX + 4;
        int x1 = panelX + panelW - 8;
        g.fill(x0, line, x1, line + 3, 0xFF0E1A13);
        // Fraction is clamped to 0..1; e.g. panelW 150 gives a 138 px track, and 0.75 fills
        // round(103.5) = 104 px.
        g.fill(x0, line, x0 + (int) Math.round((x1 - x0) * Mth.clamp(fraction, 0.0, 1.0)), line + 3, colour);
        line += 6;
    }

    private void separator() {
        line += 1;
        // Dashes are 2 px on, 2 px off.
        for (int x = panelX + 4; x < panelX + panelW - 8; x += 4) g.fill(x, line, x + 2, line + 1, TerminalTheme.PANEL_EDGE);
        line += 4;
    }

    private static String thousands(double value) {
        // Groups digits with commas under Locale.ROOT, then turns the commas into spaces: 12345.6
        // becomes "12 346".
        return String.format(Locale.ROOT, "%,.0f", value).replace(',', ' ');
    }

    // ------------------------------------------------------------------ launch ceremony layer

    void sequence(MissileLauncherBlockEntity launcher, float partialTick) {
        int cx = width / 2 + 60;
        MissileLauncherBlockEntity.Phase phase = launcher.phase();

        if (phase == MissileLauncherBlockEntity.Phase.IDLE) {
            // Without a level, `since` is 9999, so no banner; negative differences are also
            // excluded below.
            long since = launcher.getLevel() == null ? 9999
                    : launcher.getLevel().getGameTime() - launcher.lastLaunch();
            // The launched banner stays for 70 ticks after the last launch.
            if (since >= 0 && since < 70)
                banner(cx, Component.translatable("launcher.alletia.launched"), TerminalTheme.GREEN, null);
            return;
        }

        // Subtracting partialTick smooths the countdown between ticks; ALARM adds 2 s on top of
        // its own remaining time, e.g. 30 ticks left in ALARM reads T-03.5 s. Math.max(0, left)
        // stops it going negative.
        float left = (launcher.phaseTicks() - partialTick) / 20f;
        if (phase == MissileLauncherBlockEntity.Phase.ALARM) left += 2;
        boolean on = ((int) (time / 5f)) % 2 == 0;

        // A 3 px red frame below the top bar blinks every 5 time units.
        if (on) {
            int t = 3;
            g.fill(0, 19, width, 19 + t, TerminalTheme.RED);
            g.fill(0, height - t, width, height, TerminalTheme.RED);
            g.fill(0, 19, t, height, TerminalTheme.RED);
            g.fill(width - t, 19, width, height, TerminalTheme.RED);
        }
        Component title = Component.translatable(phase == MissileLauncherBlockEntity.Phase.ALARM
                ? "launcher.alletia.alarm" : "launcher.alletia.ignition");
        banner(cx, title, on ? TerminalTheme.RED : TerminalTheme.AMBER,
                String.format(Locale.ROOT, "T-%04.1f s", Math.max(0, left)));
    }

    private void banner(int cx, Component title, int colour, @Nullable String count) {
        int y = 62;
        // The count is drawn at 2×, so its width is doubled; the box is 24 px wider than the
        // larger of title and count, and taller when a count is shown.
        int w = Math.max(font.width(title), count == null ? 0 : font.width(count) * 2) + 24;
        g.fill(cx - w / 2, y - 6, cx + w / 2, y + (count == null ? 14 : 34), 0xC0000000);
        g.horizontalLine(cx - w / 2, cx + w / 2 - 1, y - 6, colour);
        g.centeredText(font, title, cx, y, colour);
        if (count != null) {
            // push/pop keeps the 2× scale from leaking into later drawing.
            g.pose().pushMatrix();
            g.pose().translate(cx, y + 13);
            g.pose().scale(2f, 2f);
            g.centeredText(font, count, 0, 0, TerminalTheme.WHITE);
            g.pose().popMatrix();
        }
    }
}
