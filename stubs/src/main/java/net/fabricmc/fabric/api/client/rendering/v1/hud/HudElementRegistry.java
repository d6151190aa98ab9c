// Stand-in of Fabric API: the ordered list of mod HUD elements, drawn after the vanilla HUD.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {

    /** One registered element and its id. */
    public record Entry(Identifier id, HudElement element) {}

    private static final List<Entry> ELEMENTS = new CopyOnWriteArrayList<>();

    private HudElementRegistry() {}

    /** Adds an element drawn after every element registered before it; an id may be used once. */
    public static synchronized void addLast(Identifier id, HudElement element) {
        for (Entry e : ELEMENTS)
            if (e.id().equals(id))
                throw new IllegalArgumentException("HUD element " + id + " is already registered");
        ELEMENTS.add(new Entry(id, element));
    }

    /** Every element, in drawing order. */
    public static List<Entry> elements() {
        return List.copyOf(new ArrayList<>(ELEMENTS));
    }

    /** Draws every element in order (the client's HUD calls this after the vanilla HUD). */
    public static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Entry e : ELEMENTS)
            e.element().render(graphics, deltaTracker);
    }
}
