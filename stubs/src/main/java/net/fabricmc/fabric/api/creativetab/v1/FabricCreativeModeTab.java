// Stand-in of Fabric API: a builder of a mod creative tab (placed after the vanilla tabs).
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

public final class FabricCreativeModeTab {

    private FabricCreativeModeTab() {}

    /** A fresh tab builder; the tab's page position is left to the creative screen. */
    public static CreativeModeTab.Builder builder() {
        return CreativeModeTab.builder(CreativeModeTab.Row.TOP, -1);
    }
}
