package com.alletia.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alletia.client.model.WarheadMesh;
import com.alletia.client.screen.BombPreview;
import com.alletia.client.vehicle.VehicleMesh;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;

import java.util.Locale;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

/**
 * The livery markings of a custom design, painted in its mark colour over the warhead mesh in mesh
 * space: two stripes round the body, or a skull or the design's name on both sides. Catalogue
 * warheads carry none.
 */
final class WarheadMarks {

    private WarheadMarks() {}

    static void draw(Warhead warhead, WarheadMesh mesh, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        CustomDesign design = CustomDesign.parse(warhead.id());
        if (design == null || design.marking() == CustomDesign.Marking.NONE) return;
        VehicleMesh m = new VehicleMesh().begin(pose, buffers, RenderTypes.entityCutout(VehicleMesh.TEXTURE),
                light, overlay, true).colour(0xFF000000 | design.markRgb());
        WarheadShape shape = WarheadShape.of(warhead);
        double length = shape.length();
        double radius = shape.diameter() / 2.0;
        // The hull runs from x = 0 (tail) to length; markings are laid out from its middle.
        double mid = length / 2.0;
        switch (design.marking()) {
            case STRIPES -> {
                // Two stripes at ±0.14 of the length, each at least 0.35 either side.
                double half = Math.max(0.35, length * 0.035);
                for (int side = -1; side <= 1; side += 2) {
                    double x = mid + side * length * 0.14;
                    m.tube(new Vec3(x - half, 0, 0), new Vec3(x + half, 0, 0),
                            mesh.radiusAt((float) (x - half)) * 1.02, mesh.radiusAt((float) (x + half)) * 1.02,
                            24, VehicleMesh.WHITE, -1);
                }
            }
            case SKULL -> {
                // A 7x7 skull centred on the body's middle, on both sides.
                double cell = Math.min(radius * 0.20, length * 0.05);
                for (int cy = 0; cy < 7; cy++) {
                    for (int cx = 0; cx < 7; cx++) {
                        if (BombPreview.SKULL[cy].charAt(cx) == 'X') cells(m, mesh, mid, (cx - 3) * cell, (3 - cy) * cell, cell);
                    }
                }
            }
            case TEXT -> {
                // The name in a 3x5 font, 4 cells a letter with the gap, shrunk to fit the length.
                String text = design.name().toUpperCase(Locale.ROOT);
                int cells = text.length() * 4 - 1;
                double cell = Math.min(radius * 0.17, (length * 0.62) / Math.max(1, cells));
                for (int gx = 0; gx < cells; gx++) {
                    // Column 3 of every letter is the gap; unknown characters draw blank.
                    int letter = BombPreview.GLYPHS.indexOf(text.charAt(gx / 4));
                    if (gx % 4 == 3 || letter < 0) continue;
                    for (int gy = 0; gy < BombPreview.FONT_H; gy++) {
                        // Column 0 reads bit FONT_W-1 (0x4), column 2 reads bit 0.
                        if (((BombPreview.FONT[letter][gy] >> (BombPreview.FONT_W - 1 - gx % 4)) & 1) != 0) {
                            cells(m, mesh, mid, (gx + 0.5 - cells / 2.0) * cell, (2 - gy) * cell, cell);
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * One painted cell on each side of the body, at {@code dx} from the middle and height {@code y},
     * resting on the hull; the far side is mirrored so both read from outside.
     */
    private static void cells(VehicleMesh m, WarheadMesh mesh, double mid, double dx, double y, double cell) {
        double h = cell / 2.0;
        for (int side = -1; side <= 1; side += 2) {
            double x = mid + dx * side;
            double r = mesh.radiusAt((float) x);
            // The hull's depth at this height; cells off the hull's edge are dropped.
            double z = Math.sqrt(Math.max(0, r * r - y * y));
            if (z <= 0) continue;
            m.box(x - h, y - h, side * (z - cell * 0.2), x + h, y + h, side * (z + cell * 0.05), VehicleMesh.WHITE);
        }
    }
}
