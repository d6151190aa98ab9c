// Stand-in of Minecraft's client: where a widget describes itself for the narrator (recorded, never spoken).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(String kind, Component text);
}
