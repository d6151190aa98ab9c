/*
 * Client-side panel for an assembly table at a fixed block position, with a recipe-list tab and a
 * designer tab. Both tabs' widgets are built in init and shown or hidden by the designTab flag.
 * Buttons, the power slider, the wheel and the colour swatches all replace the shared design
 * value, while selected and scroll index into entries. Build and blueprint requests only go to the
 * server as AssemblyActionPayloads. Each frame re-reads the table's block entity for its status
 * bar and re-runs styleUpdates, so button highlights follow the current design.
 */
package com.alletia.client.screen;

import com.mojang.blaze3d.platform.Window;
import com.alletia.block.entity.AssemblyTableBlockEntity;
import com.alletia.client.EditBoxes;
import com.alletia.client.launcher.HudButton;
import com.alletia.crafting.AssemblyCost;
import com.alletia.item.CustomBombs;
import com.alletia.item.WarheadTooltip;
import com.alletia.network.AssemblyActionPayload;
import com.alletia.platform.Platform;
import com.alletia.registry.ModArsenal;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Materials-and-build panel of the Assembly Table. Two tabs: Recipes (build any
 *  recipe or blueprint, see its stats and material cost) and Designer (compose a fresh
 *  warhead live and preview it). */
public class AssemblyTableScreen extends Screen {

    /**
     * Panel size in GUI pixels; applyScale adds a 10-pixel margin to each dimension when capping
     * the scale.
     */
    private static final int W = 470;
    private static final int H = 262;
    private static final int GREEN = 0xFF3BFF8C;
    private static final int GREEN_DIM = 0xFF1E8F4E;
    private static final int AMBER = 0xFFFFB21E;
    private static final int RED = 0xFFFF3B30;
    private static final int CYAN = 0xFF5AD7FF;
    private static final int WHITE = 0xFFE8F2EC;
    private static final int DIM = 0xFF5E6B64;
    /**
     * ARGB with alpha 0xE0, so the panel is slightly translucent over the dark backdrop.
     */
    private static final int PANEL = 0xE0020A06;
    /**
     * Height of one recipe row; with listRows() fixed at 10 the list is 180 pixels tall.
     */
    private static final int ROW = 18;

    /**
     * The blueprint flag marks entries taken from blueprint items in the player's inventory; they
     * are drawn in cyan.
     */
    private record Entry(Warhead warhead, boolean blueprint) {}

    private final BlockPos tablePos;
    private boolean designTab;
    private boolean closing;
    private int left;
    private int top;
    private int scroll;
    /**
     * Index into entries, or -1 for none; every reader bound-checks it against entries.size().
     */
    private int selected = -1;
    private List<Entry> entries = new ArrayList<>();

    /**
     * Each with... call returns a value that is assigned back here, so every edit replaces this
     * field.
     */
    private CustomDesign design = CustomDesign.starter();
    private boolean draggingPower;
    private EditBox nameBox;
    private final BombPreview preview = new BombPreview();

    private final List<HudButton> recipeWidgets = new ArrayList<>();
    private final List<HudButton> designWidgets = new ArrayList<>();
    /**
     * One closure per tab or option button; each sets WARNING when its predicate holds and NORMAL
     * otherwise.
     */
    private final List<Runnable> styleUpdates = new ArrayList<>();
    private HudButton recipesTab;
    private HudButton designTabButton;

    public AssemblyTableScreen(BlockPos tablePos) {
        super(Component.translatable("assembly.alletia.title"));
        this.tablePos = tablePos;
    }

    /**
     * Opens the screen only if the client level has an AssemblyTableBlockEntity at pos.
     */
    public static void open(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getBlockEntity(pos) instanceof AssemblyTableBlockEntity) {
            mc.gui.setScreen(new AssemblyTableScreen(pos));
        }
    }

    @Nullable
    private AssemblyTableBlockEntity table() {
        if (minecraft == null || minecraft.level == null) return null;
        // Looked up on every call, so it returns null once the block is gone or no level is
        // loaded.
        return minecraft.level.getBlockEntity(tablePos) instanceof AssemblyTableBlockEntity t ? t : null;
    }

    /** Cap the GUI scale so the whole panel fits on screen, and lay out against the scaled size. */
    private void applyScale() {
        Window w = minecraft.getWindow();
        // Largest integer scale at which the padded panel fits. Example: a 1920x1080 window gives
        // min(1920/480, 1080/272) = min(4, 3) = 3, so a GUI scale of 4 is lowered to 3. The max(1,
        // ...) keeps tiny windows at scale 1.
        int cap = Math.max(1, Math.min(w.getScreenWidth() / (W + 10), w.getScreenHeight() / (H + 10)));
        if (w.getGuiScale() > cap) w.setGuiScale(cap);
        // Re-read after a possible scale change so that centring in init uses the scaled size.
        width = w.getGuiScaledWidth();
        height = w.getGuiScaledHeight();
    }

    @Override
    protected void init() {
        if (closing) return; // no re-layout while the screen is closing
        applyScale();
        // Centres the fixed-size panel; every widget position below is an offset from left and
        // top.
        left = (width - W) / 2;
        top = (height - H) / 2;

        // init can run more than once, so these lists are emptied before the widgets are created
        // again.
        recipeWidgets.clear();
        designWidgets.clear();
        styleUpdates.clear();

        // Keeps a name typed before a re-layout; on the first init there is no box yet, so the
        // design's own name is used.
        String nameText = nameBox == null ? design.name() : nameBox.getValue();
        rebuildEntries();

        // Switching to recipes also rebuilds entries, so blueprints picked up since the last
        // rebuild appear.
        recipesTab = addRenderableWidget(new HudButton(left + 8, top + 6, 80, 14,
                () -> Component.translatable("assembly.alletia.tab.recipes"),
                HudButton.Style.NORMAL, () -> { designTab = false; rebuildEntries(); }));
        designTabButton = addRenderableWidget(new HudButton(left + 92, top + 6, 80, 14,
                () -> Component.translatable("assembly.alletia.tab.design"),
                HudButton.Style.NORMAL, () -> designTab = true));
        // Highlights whichever tab is active.
        styled(recipesTab, () -> !designTab);
        styled(designTabButton, () -> designTab);

        // ---- Recipes tab ----
        recipeWidgets.add(addRenderableWidget(new HudButton(left + W - 168, top + H - 24, 76, 16,
                () -> Component.translatable("assembly.alletia.build"),
                HudButton.Style.WARNING, this::buildSelected)));
        // These two buttons occupy the same spots as the designer's build and save buttons;
        // updateVisibility shows only one pair.
        recipeWidgets.add(addRenderableWidget(new HudButton(left + W - 88, top + H - 24, 80, 16,
                () -> Component.translatable("assembly.alletia.load_blueprint"),
                HudButton.Style.NORMAL, this::loadSelected)));

        // ---- Designer tab ----
        int cx = left + 64;
        // Designer rows are at top+44 casing, +66 primary payload, +86 secondary payload, +130
        // fuse and +174 marking. The gap at +112 holds the power slider, and the paint swatches
        // sit at +154.
        int y = top + 44;
        for (CustomDesign.Casing casing : CustomDesign.Casing.values()) {
            option(cx + casing.ordinal() * 58, y, 56, "designer.alletia.casing." + casing.lower(),
                    () -> design.casing() == casing, () -> design = design.withCasing(casing));
        }
        y += 22;
        for (CustomDesign.Payload payload : CustomDesign.Payload.values()) {
            option(cx + payload.ordinal() * 29, y, 28, "designer.alletia.short." + payload.lower(),
                    () -> design.primary() == payload, () -> design = design.withPrimary(payload));
        }
        y += 20;
        // Secondary payload row: a "none" button first, then each payload shifted one 29-pixel
        // slot right.
        option(cx, y, 28, "designer.alletia.short.none",
                () -> design.secondary() == null, () -> design = design.withSecondary(null));
        for (CustomDesign.Payload payload : CustomDesign.Payload.values()) {
            option(cx + 29 + payload.ordinal() * 29, y, 28, "designer.alletia.short." + payload.lower(),
                    () -> design.secondary() == payload, () -> design = design.withSecondary(payload));
        }
        y += 44;
        for (CustomDesign.Fuse fuse : CustomDesign.Fuse.values()) {
            option(cx + fuse.ordinal() * 46, y, 45, "designer.alletia.fuse." + fuse.lower(),
                    () -> design.fuse() == fuse, () -> design = design.withFuse(fuse));
        }
        y += 44;
        for (CustomDesign.Marking mark : CustomDesign.Marking.values()) {
            option(cx + mark.ordinal() * 58, y, 56, "designer.alletia.marking." + mark.lower(),
                    () -> design.marking() == mark, () -> design = design.withMarking(mark));
        }

        designWidgets.add(addRenderableWidget(new HudButton(left + W - 168, top + H - 24, 76, 16,
                () -> Component.translatable("assembly.alletia.build"),
                HudButton.Style.WARNING, this::buildDesign)));
        designWidgets.add(addRenderableWidget(new HudButton(left + W - 88, top + H - 24, 80, 16,
                () -> Component.translatable("assembly.alletia.save_blueprint"),
                HudButton.Style.NORMAL, this::saveBlueprint)));

        // Shares the bottom row with the build and save buttons, to their left.
        nameBox = new EditBox(font, cx, top + H - 24, 150, 16, Component.empty());
        nameBox.setMaxLength(18);
        nameBox.setValue(nameText);
        nameBox.setTextColor(GREEN);
        // The predicate passed to the filter accepts only ASCII letters, digits, spaces and
        // hyphens.
        EditBoxes.filter(nameBox, text -> text.matches("[A-Za-z0-9 \\-]*"));
        addRenderableWidget(nameBox);

        // Applies the current tab to the freshly created widgets and sets their initial highlight.
        updateVisibility();
    }

    /**
     * Adds one designer choice button; the selected parameter shadows the field and decides the
     * highlight.
     */
    private void option(int x, int y, int w, String key, BooleanSupplier selected, Runnable action) {
        HudButton button = addRenderableWidget(new HudButton(x, y, w, 14,
                () -> Component.translatable(key), HudButton.Style.NORMAL, action));
        designWidgets.add(button);
        styled(button, selected);
    }

    private void styled(HudButton button, BooleanSupplier selected) {
        styleUpdates.add(() -> button.setStyle(selected.getAsBoolean() ? HudButton.Style.WARNING : HudButton.Style.NORMAL));
    }

    private void updateVisibility() {
        for (HudButton button : recipeWidgets) button.visible = !designTab;
        for (HudButton button : designWidgets) button.visible = designTab;
        if (nameBox != null) {
            nameBox.visible = designTab;
            // Drops focus when leaving the designer so the hidden name box no longer holds
            // keyboard input.
            if (!designTab) setFocused(null);
        }
        // Runs every style closure so the highlights match the tab and the design.
        styleUpdates.forEach(Runnable::run);
    }

    /**
     * Builds the list as inventory blueprints first, then every entry of Warheads.all().
     * Blueprints are deduplicated by their encoded design string, so two stacks that encode the
     * same design give one entry.
     */
    private void rebuildEntries() {
        List<Entry> list = new ArrayList<>();
        if (minecraft != null && minecraft.player != null) {
            Inventory inventory = minecraft.player.getInventory();
            List<String> seen = new ArrayList<>();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                // Only blueprint items are read; a stack whose design comes back null is skipped.
                CustomDesign d = stack.is(ModArsenal.BLUEPRINT.get()) ? CustomBombs.design(stack) : null;
                if (d != null && !seen.contains(d.encode())) {
                    seen.add(d.encode());
                    // loadSelected later parses this warhead's id back into a design.
                    list.add(new Entry(CustomDesign.warhead(d.encode()), true));
                }
            }
        }
        for (Warhead warhead : Warheads.all()) list.add(new Entry(warhead, false));
        entries = list;
    }

    @Override
    public void removed() {
        // Keep init() from re-applying the scale cap while the GUI scale is restored.
        closing = true;
        // Recomputes the GUI layout, undoing the scale cap applyScale set.
        minecraft.resizeGui();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Every request carries the table position; the server acts on it.
     */
    private void send(AssemblyActionPayload.Action action, String code) {
        Platform.sendToServer(new AssemblyActionPayload(tablePos, action, code));
    }

    private void buildSelected() {
        if (selected >= 0 && selected < entries.size()) {
            // Builds a list entry by sending its warhead id as the code.
            send(AssemblyActionPayload.Action.BUILD, entries.get(selected).warhead().id());
        }
    }

    private void loadSelected() {
        if (selected >= 0 && selected < entries.size()) {
            // parse may yield null for an id it cannot read; in that case nothing is loaded and
            // the tab stays on recipes.
            CustomDesign d = CustomDesign.parse(entries.get(selected).warhead().id());
            if (d != null) {
                design = d;
                nameBox.setValue(d.name());
                designTab = true;
            }
        }
    }

    private CustomDesign current() {
        // Takes the name from the box without storing it in design, so build, save and preview all
        // use the typed name.
        return design.withName(nameBox == null ? design.name() : nameBox.getValue());
    }

    private void buildDesign() {
        send(AssemblyActionPayload.Action.BUILD, current().encode());
    }

    private void saveBlueprint() {
        send(AssemblyActionPayload.Action.BLUEPRINT, current().encode());
    }

    // ---- power slider geometry ----

    private static final int POWER_W = 200;

    /**
     * Shared by click and drawDesign so the hit area matches the drawn bar.
     */
    private int powerX() { return left + 64; }
    private int powerY() { return top + 112; }

    private boolean click(double mx, double my) {
        if (designTab) {
            // The hit box is padded 4 pixels on each side and runs from 4 above the bar to 10
            // below its top.
            if (mx >= powerX() - 4 && mx <= powerX() + POWER_W + 4 && my >= powerY() - 4 && my <= powerY() + 10) {
                draggingPower = true;
                setPower(mx);
                return true;
            }
            // paint swatches
            int swatchY = top + 154;
            // Row 0 at top+154 sets the paint colour, row 1 at top+198 the marking colour.
            // Swatches are 12 pixels wide on a 14-pixel pitch. Example: mx = left+64+30 gives slot
            // 30/14 = 2.
            for (int row = 0; row < 2; row++) {
                int sy = swatchY + row * 44;
                if (my >= sy && my < sy + 12) {
                    int slot = (int) ((mx - (left + 64)) / 14);
                    // The mx check is needed because the int cast truncates toward zero, so a
                    // point just left of the first swatch would also give slot 0.
                    if (mx >= left + 64 && slot >= 0 && slot < CustomDesign.PALETTE.length) {
                        design = row == 0 ? design.withColour(slot) : design.withMarkColour(slot);
                        return true;
                    }
                }
            }
            // In the designer, clicks that miss the slider and the swatches fall through as
            // unhandled.
            return false;
        }
        int lx = left + 8;
        int ly = top + 44;
        if (mx >= lx && mx < lx + 226 && my >= ly && my < ly + listRows() * ROW) {
            // Row under the cursor plus the scroll offset; a click below the last entry is still
            // consumed but selects nothing.
            int index = scroll + (int) ((my - ly) / ROW);
            if (index < entries.size()) selected = index;
            return true;
        }
        return false;
    }

    private void setPower(double mx) {
        // Maps the cursor onto power 1 to 10: clamp the fraction to 0..1, scale by 9, round, add
        // 1. Example: mx = powerX()+100 gives 0.5*9 = 4.5, which rounds to 5, so power is 6.
        int power = 1 + Math.round((float) Mth.clamp((mx - powerX()) / (double) POWER_W, 0, 1) * 9.0F);
        design = design.withPower(power);
    }

    private int listRows() { return 10; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first; click() runs only when none of them handled it.
        boolean handled = super.mouseClicked(event, doubleClick) || click(event.x(), event.y());
        // a click may have switched tabs, so refresh widget visibility and styles
        updateVisibility();
        return handled;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Once a press starts on the slider, drags keep updating power whatever the pointer's
        // height, until release.
        if (draggingPower) {
            setPower(event.x());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        draggingPower = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!designTab) {
            // Scrolls three rows per notch, clamped to 0..entries-10. Example: 25 entries allow a
            // scroll of 0 to 15.
            scroll = Mth.clamp(scroll - (int) Math.signum(scrollY) * 3, 0, Math.max(0, entries.size() - listRows()));
        } else if (Math.abs(scrollY) > 0) {
            // In the designer the wheel steps power by one in the wheel's direction; the value
            // goes straight to withPower.
            design = design.withPower(design.power() + (int) Math.signum(scrollY));
        }
        // The wheel event is always reported as handled.
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // no default blur/dim
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Re-evaluated each frame because the slider, swatches, wheel and loadSelected change
        // design without going through updateVisibility.
        styleUpdates.forEach(Runnable::run);
        // Replaces the default background, which extractBackground leaves empty, with a flat
        // translucent dim.
        graphics.fill(0, 0, width, height, 0x90000000);
        graphics.fill(left, top, left + W, top + H, PANEL);
        frame(graphics, left, top, left + W, top + H, GREEN_DIM);

        AssemblyTableBlockEntity table = table();
        drawStatus(graphics, table, partialTick);

        if (designTab) drawDesign(graphics, mouseX, mouseY, partialTick);
        else drawRecipes(graphics, mouseX, mouseY);

        // Widgets are drawn after the custom panel so they appear on top.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * One-pixel outline inside the half-open box from x0,y0 to x1,y1, hence the -1 on the far
     * edges.
     */
    private static void frame(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int colour) {
        g.horizontalLine(x0, x1 - 1, y0, colour);
        g.horizontalLine(x0, x1 - 1, y1 - 1, colour);
        g.verticalLine(x0, y0, y1 - 1, colour);
        g.verticalLine(x1 - 1, y0, y1 - 1, colour);
    }

    private void text(GuiGraphicsExtractor g, Component text, int x, int y, int colour) {
        g.text(font, text, x, y, colour, false);
    }

    private void text(GuiGraphicsExtractor g, String text, int x, int y, int colour) {
        g.text(font, text, x, y, colour, false);
    }

    /** Progress bar with stage labels + state header. */
    private void drawStatus(GuiGraphicsExtractor g, @Nullable AssemblyTableBlockEntity table, float partialTick) {
        // Starts right of the two tab buttons, which end at left+172.
        int x = left + 182;
        int y = top + 7;
        // Draws nothing when the table can no longer be found.
        if (table == null) return;
        AssemblyTableBlockEntity.State state = table.state();
        int colour = switch (state) {
            case IDLE -> DIM;
            case WORKING -> AMBER;
            case DONE -> GREEN;
            case MISSING -> RED;
        };
        Warhead job = table.job();
        Component label = Component.translatable("assembly.alletia.state." + state.name().toLowerCase(Locale.ROOT));
        text(g, label, x, y, colour);
        // The job name is shown in every state except idle.
        if (job != null && state != AssemblyTableBlockEntity.State.IDLE) {
            text(g, ModArsenal.name(job.id()), x + 70, y, WHITE);
        }

        float p = table.progress(partialTick);
        int bx = x;
        int by = y + 11;
        // Bar width works out to 470-182-8 = 280 pixels; at p = 0.5 the fill is 140 pixels.
        int bw = W - (bx - left) - 8;
        g.fill(bx, by, bx + bw, by + 4, 0xFF0A1A10);
        g.fill(bx, by, bx + (int) (bw * p), by + 4, colour);
        // stage ticks at casing/core/fins/fuse
        float[] marks = {0.30F, 0.55F, 0.80F};
        for (float mark : marks) {
            g.fill(bx + (int) (bw * mark), by - 1, bx + (int) (bw * mark) + 1, by + 5, DIM);
        }
        g.horizontalLine(left + 4, left + W - 5, top + 26, GREEN_DIM);

        if (state == AssemblyTableBlockEntity.State.WORKING) {
            // Uses the same thresholds as the tick marks. Example: p = 0.6 falls between 0.55 and
            // 0.80, giving "fins".
            String stage = p < 0.30F ? "casing" : p < 0.55F ? "core" : p < 0.80F ? "fins" : "fuse";
            text(g, Component.translatable("assembly.alletia.stage." + stage), bx + bw - 80, y, AMBER);
        } else if (state == AssemblyTableBlockEntity.State.DONE) {
            text(g, Component.translatable("assembly.alletia.collect_hint"), left + 8, top + 30, GREEN);
        }
    }

    private void drawRecipes(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int lx = left + 8;
        int ly = top + 44;
        int rows = listRows();
        frame(g, lx - 2, ly - 2, lx + 228, ly + rows * ROW + 2, GREEN_DIM);
        for (int row = 0; row < rows; row++) {
            int index = scroll + row;
            if (index >= entries.size()) break;
            Entry e = entries.get(index);
            int y = ly + row * ROW;
            boolean hot = mouseX >= lx && mouseX < lx + 226 && mouseY >= y && mouseY < y + ROW;
            // The selection highlight takes precedence over the hover highlight.
            if (index == selected) g.fill(lx, y, lx + 226, y + ROW, 0x6040A060);
            else if (hot) g.fill(lx, y, lx + 226, y + ROW, 0x30FFFFFF);
            g.item(ModArsenal.stack(e.warhead()), lx + 1, y + 1);
            Component name = ModArsenal.name(e.warhead().id());
            text(g, font.plainSubstrByWidth(name.getString(), 150), lx + 20, y + 5,
                    e.blueprint() ? CYAN : WHITE);
            text(g, e.warhead().radius() + "r", lx + 200, y + 5, DIM);
        }
        int total = Math.max(1, entries.size());
        // Thumb height is proportional to the visible share. Example: with 25 entries it is
        // 180*10/25 = 72 pixels, and at scroll 15 it sits (180-72)*15/15 = 108 below the list top,
        // flush with the bottom.
        int barH = Math.max(10, rows * ROW * rows / total);
        int barY = ly + (rows * ROW - barH) * scroll / Math.max(1, total - rows);
        g.fill(lx + 229, ly, lx + 232, ly + rows * ROW, 0xFF0A1A10);
        g.fill(lx + 229, barY, lx + 232, barY + barH, GREEN_DIM);

        int dx = left + 246;
        int dy = top + 44;
        // With no valid selection only a prompt is shown, with no stats or cost.
        if (selected < 0 || selected >= entries.size()) {
            text(g, Component.translatable("assembly.alletia.pick"), dx, dy, DIM);
            return;
        }
        Entry e = entries.get(selected);
        text(g, ModArsenal.name(e.warhead().id()), dx, dy, e.blueprint() ? CYAN : AMBER);
        List<Component> lines = new ArrayList<>();
        WarheadTooltip.append(e.warhead(), lines);
        int y = dy + 12;
        // At most seven tooltip lines are shown, each cut to 214 pixels; the first line is dimmed.
        for (int i = 0; i < Math.min(lines.size(), 7); i++) {
            text(g, font.plainSubstrByWidth(lines.get(i).getString(), 214), dx, y, i == 0 ? DIM : WHITE);
            y += 10;
        }
        drawCost(g, AssemblyCost.of(e.warhead()), dx, y + 6, 214);
    }

    private void drawCost(GuiGraphicsExtractor g, List<AssemblyCost.Line> cost, int x, int y, int width) {
        text(g, Component.translatable("assembly.alletia.materials"), x, y, GREEN);
        y += 11;
        // Creative players see only the required count, always in green.
        boolean creative = minecraft.player != null && minecraft.player.getAbilities().instabuild;
        int col = 0;
        for (AssemblyCost.Line line : cost) {
            int have = minecraft.player == null ? 0 : AssemblyCost.count(minecraft.player.getInventory(), line.item());
            boolean ok = creative || have >= line.count();
            // Lays materials out in two columns of half the width each, starting a new 16-pixel
            // row after every second line.
            int cx = x + col * (width / 2);
            g.item(new ItemStack(line.item()), cx, y - 4);
            text(g, (creative ? "" : have + "/") + line.count(), cx + 18, y + 1, ok ? GREEN : RED);
            col++;
            if (col == 2) {
                col = 0;
                y += 16;
            }
        }
    }

    private void drawDesign(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int lx = left + 8;
        text(g, Component.translatable("designer.alletia.label.casing"), lx, top + 47, GREEN);
        text(g, Component.translatable("designer.alletia.label.payload"), lx, top + 69, GREEN);
        text(g, Component.translatable("designer.alletia.label.payload2"), lx, top + 89, GREEN);
        text(g, Component.translatable("designer.alletia.label.power"), lx, top + 111, GREEN);
        text(g, Component.translatable("designer.alletia.label.fuse"), lx, top + 133, GREEN);
        text(g, Component.translatable("designer.alletia.label.paint"), lx, top + 156, GREEN);
        text(g, Component.translatable("designer.alletia.label.marking"), lx, top + 177, GREEN);
        text(g, Component.translatable("designer.alletia.label.mark_colour"), lx, top + 200, GREEN);
        text(g, Component.translatable("designer.alletia.label.name"), lx, top + H - 20, GREEN);

        // power slider
        int px = powerX();
        int py = powerY();
        // Maps power 1..10 onto 0..1. The colour is green for power 1 to 5, amber for 6 to 8 and
        // red for 9 to 10; for example power 6 gives k = 5/9, about 0.56.
        float k = (design.power() - 1) / 9.0F;
        g.fill(px, py + 2, px + POWER_W, py + 6, 0xFF0A1A10);
        int fill = k < 0.5F ? GREEN : k < 0.8F ? AMBER : RED;
        g.fill(px, py + 2, px + (int) (POWER_W * k), py + 6, fill);
        // Ten ticks at i/9 of the width, one for each power level, matching where setPower rounds.
        for (int i = 0; i < 10; i++) {
            int tx = px + POWER_W * i / 9;
            g.fill(tx, py + 7, tx + 1, py + 9, DIM);
        }
        int knob = px + (int) (POWER_W * k);
        g.fill(knob - 3, py - 2, knob + 3, py + 10, WHITE);
        text(g, design.power() + "/10", px + POWER_W + 8, py, fill);

        // paint palettes
        for (int row = 0; row < 2; row++) {
            int y = top + 154 + row * 44;
            int chosen = row == 0 ? design.colour() : design.markColour();
            for (int i = 0; i < CustomDesign.PALETTE.length; i++) {
                int x = left + 64 + i * 14;
                // OR-ing in 0xFF000000 forces full alpha whatever the palette value's top byte
                // holds.
                g.fill(x, y, x + 12, y + 12, 0xFF000000 | CustomDesign.PALETTE[i]);
                frame(g, x - 1, y - 1, x + 13, y + 13, i == chosen ? AMBER : 0xFF203028);
            }
        }

        // preview + stats + cost
        int vx = left + 306;
        int vy = top + 34;
        int vw = 156;
        int vh = 96;
        g.fill(vx, vy, vx + vw, vy + vh, 0xFF020806);
        frame(g, vx - 1, vy - 1, vx + vw + 1, vy + vh + 1, GREEN_DIM);
        CustomDesign shown = current();
        // Animation time is game time plus the partial tick, or just the partial tick when no
        // level is loaded.
        float time = (minecraft.level == null ? 0L : minecraft.level.getGameTime()) + partialTick;
        preview.draw(g, shown, vx, vy, vw, vh, time);
        text(g, Component.translatable("designer.alletia.preview"), vx + 3, vy + 3, GREEN_DIM);

        int sy = vy + vh + 6;
        List<Component> lines = new ArrayList<>();
        WarheadTooltip.appendCustom(shown, lines);
        // Shows at most four lines, starting at the third line appendCustom produced.
        for (int i = 2; i < Math.min(6, lines.size()); i++) {
            text(g, font.plainSubstrByWidth(lines.get(i).getString(), vw + 4), vx, sy, WHITE);
            sy += 9;
        }
        // The cost is derived from the same current() design the preview shows.
        drawCost(g, AssemblyCost.of(shown), vx, sy + 3, vw);
    }
}
