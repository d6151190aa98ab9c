// Stand-in of Minecraft's client: packing of the overlay (hurt flash / white flash) coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int pack(float whiteOverlay, boolean hurt) {
        return pack((int) (whiteOverlay * 15.0F), hurt ? 3 : 10);
    }
}
