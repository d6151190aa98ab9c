// Stand-in of Minecraft's client: the in-game HUD; headless it draws nothing of its own, only the mod HUD elements.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;

public class Hud {
    private boolean hidden;

    public boolean isHidden() {
        return hidden;
    }

    /** F1: hides or shows the HUD. */
    public void toggle() {
        hidden = !hidden;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (hidden) return;
        HudElementRegistry.renderAll(graphics, deltaTracker);
    }
}
