// Stand-in of Minecraft: a boss bar (name, colour, style, progress).
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    public void setName(Component name) {
    }

    public void setProgress(float progress) {
    }

    public void setColor(BossBarColor color) {
    }

    public enum BossBarColor {
        GREEN,
        PURPLE
    }

    public enum BossBarOverlay {
        NOTCHED_10
    }
}
