// Stand-in of Minecraft's client: screenshots; headless there is no image, so nothing is written.
package net.minecraft.client;

public final class Screenshot {
    private Screenshot() {
    }

    public static void grab(Minecraft minecraft, boolean silent) {
        // No frame buffer headless: nothing to save.
    }
}
