// Stand-in of Minecraft's client: the GUI layer (the open screen and the HUD).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    @Nullable
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    @Nullable
    public Screen screen() {
        return screen;
    }

    /** Replaces the open screen: the old one is told it was removed, the new one is laid out for the window. */
    public void setScreen(@Nullable Screen screen) {
        Screen old = this.screen;
        if (old != null && old != screen) old.removed();
        this.screen = screen;
        if (screen != null) {
            minecraft.mouseHandler.releaseMouse();
            screen.added();
            screen.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        } else {
            minecraft.mouseHandler.grabMouse();
        }
    }
}
