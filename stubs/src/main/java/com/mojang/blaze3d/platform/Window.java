// Stand-in of Minecraft's client: the game window (headless: a size and a GUI scale, no surface).
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private int guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(1);
    }

    /** The native handle; there is no native window headless. */
    public long handle() {
        return 0L;
    }

    /** The largest scale (at most {@code max}, 0 = no limit) at which the GUI still fits 320x240. */
    public int calculateScale(int max) {
        int scale = 1;
        while (scale != max && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void setGuiScale(int scale) {
        this.guiScale = Math.max(1, scale);
        // Rounded up, so a partial pixel column still counts.
        this.guiScaledWidth = (width + guiScale - 1) / guiScale;
        this.guiScaledHeight = (height + guiScale - 1) / guiScale;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
