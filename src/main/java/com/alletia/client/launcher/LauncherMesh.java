package com.alletia.client.launcher;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.AlleTiaMod;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Emits the launcher's cuboids and prisms with texture UVs scaled to the world size of every face,
 * capped at a single tile.
 */
public final class LauncherMesh {

    public static final Identifier TEXTURE = AlleTiaMod.id("textures/entity/missile_launcher.png");

    // Texture tiles - indices on a 4x4 grid.
    public static final int OLIVE = 0;
    public static final int GUNMETAL = 1;
    public static final int HAZARD = 2;
    public static final int DECK_PLATE = 3;
    public static final int RUBBER = 4;
    public static final int CHROME = 5;
    public static final int GLASS = 6;
    public static final int LENS_RED = 7;
    public static final int WHITE = 8;
    public static final int CONTROL_PANEL = 9;
    public static final int CONCRETE = 10;
    public static final int WARNING = 11;
    public static final int VENT = 12;
    public static final int CAMERA_LENS = 13;
    public static final int LENS_AMBER = 14;
    public static final int PLAIN = 15;

    private static final float TILE = 0.25F; // one tile in u/v space
    private static final float TILE_BLOCKS = 4F; // how many units one tile covers

    private PoseStack.Pose pose;
    private VertexConsumer buffer;
    private int light;
    private int baseLight;
    private int overlay;
    private int colour = 0xFFFFFFFF;

    public LauncherMesh begin(PoseStack stack, VertexConsumer consumer, int light, int overlay) {
        this.pose = stack.last();
        this.buffer = consumer;
        this.light = light;
        this.baseLight = light;
        this.overlay = overlay;
        // The tint is reset so that a colour from the previous part does not carry over.
        this.colour = 0xFFFFFFFF;
        return this;
    }

    /**
     * Only the pose changes here. The buffer, light, overlay and colour stay as set by begin.
     */
    public LauncherMesh at(PoseStack stack) {
        this.pose = stack.last();
        return this;
    }

    /** Full brightness for emissive parts. */
    public LauncherMesh lamp(boolean lit) {
        // The value packs full block light and full sky light. Passing false restores the light
        // given to begin.
        this.light = lit ? 0x00F000F0 : baseLight;
        return this;
    }

    /** ARGB tint for every following face until changed. */
    public LauncherMesh colour(int argb) {
        this.colour = argb;
        return this;
    }

    public void box(double x0, double y0, double z0, double x1, double y1, double z1, int tile) {
        box(x0, y0, z0, x1, y1, z1, tile, tile);
    }

    public void box(double x0, double y0, double z0, double x1, double y1, double z1, int sideTile, int capTile) {
        // Sorting the corners lets callers pass them in either order.
        float ax = (float) Math.min(x0, x1);
        float bx = (float) Math.max(x0, x1);
        float ay = (float) Math.min(y0, y1);
        float by = (float) Math.max(y0, y1);
        float az = (float) Math.min(z0, z1);
        float bz = (float) Math.max(z0, z1);
        // Decorrelate the tiled parts so the sheet does not repeat in a grid
        float seed = ax * 1.7F + ay * 2.3F + az * 3.1F;

        // Top and bottom use the cap tile, the four sides the side tile.
        face(capTile, seed, bx - ax, bz - az, 0, 1, 0, ax, by, az, ax, by, bz, bx, by, bz, bx, by, az);
        face(capTile, seed + 0.5F, bx - ax, bz - az, 0, -1, 0, ax, ay, az, bx, ay, az, bx, ay, bz, ax, ay, bz);
        face(sideTile, seed + 0.2F, bx - ax, by - ay, 0, 0, -1, bx, by, az, bx, ay, az, ax, ay, az, ax, by, az);
        face(sideTile, seed + 0.7F, bx - ax, by - ay, 0, 0, 1, ax, by, bz, ax, ay, bz, bx, ay, bz, bx, by, bz);
        face(sideTile, seed + 0.4F, bz - az, by - ay, -1, 0, 0, ax, by, az, ax, ay, az, ax, ay, bz, ax, by, bz);
        face(sideTile, seed + 0.9F, bz - az, by - ay, 1, 0, 0, bx, by, bz, bx, ay, bz, bx, ay, az, bx, by, az);
    }

    /** One quad; UV span is derived from real size and capped to a single tile. */
    private void face(int tile, float seed, float w, float h, float nx, float ny, float nz, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        // The UV span follows the face's world size, one tile per 4 units, capped at a whole tile.
        // A 2-unit face gets 2 / 4 * 0.25 = 0.125 of u space, while an 8-unit face stops at 0.25.
        float du = Math.min(1F, w / TILE_BLOCKS) * TILE;
        float dv = Math.min(1F, h / TILE_BLOCKS) * TILE;
        // A tile index picks column tile % 4 and row tile / 4. Only values 0 to 15 stay on the
        // sheet.
        float u0 = (tile % 4) * TILE + offset(seed, TILE - du);
        float v0 = (tile / 4) * TILE + offset(seed * 1.31F + 0.17F, TILE - dv);
        float inset = 1 / 1024F; // keep away from tile edges so linear filtering cannot bleed the neighbour in
        u0 += inset;
        v0 += inset;
        // The clamp keeps a face narrower than two insets from getting a negative span, which
        // would flip the texture.
        du = Math.max(0, du - inset * 2F);
        dv = Math.max(0, dv - inset * 2F);
        vertex(x0, y0, z0, u0, v0, nx, ny, nz);
        vertex(x1, y1, z1, u0, v0 + dv, nx, ny, nz);
        vertex(x2, y2, z2, u0 + du, v0 + dv, nx, ny, nz);
        vertex(x3, y3, z3, u0 + du, v0, nx, ny, nz);
    }

    /** Stable fractional offset from the golden ratio, scaled into the free room of the tile. */
    private static float offset(float seed, float room) {
        // A face that fills its whole tile has no free room, so it always starts at the tile's
        // corner.
        if (room <= 0) {
            return 0;
        }
        float f = seed * 0.6180339F;
        // Subtracting floor rather than casting keeps the fraction in [0, 1) when the seed is
        // negative, so the offset never leaves the tile.
        return (f - Mth.floor(f)) * room;
    }

    private void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        buffer.addVertex(pose, x, y, z).setColor(colour).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
    }

    /** Vertical prism rising from y0 by height. */
    public void cylinderY(double cx, double y0, double cz, double radius, double height, int sides, int sideTile, int capTile) {
        tube(new Vec3(cx, y0, cz), new Vec3(cx, y0 + height, cz), radius, radius, sides, sideTile, capTile);
    }

    /** Horizontal prism along X. */
    public void cylinderX(double x0, double x1, double cy, double cz, double radius, int sides, int sideTile, int capTile) {
        tube(new Vec3(x0, cy, cz), new Vec3(x1, cy, cz), radius, radius, sides, sideTile, capTile);
    }

    /** General prism between two points; tapers when the radii differ. capTile < 0 leaves the ends open. */
    public void tube(Vec3 a, Vec3 b, double ra, double rb, int sides, int sideTile, int capTile) {
        Vec3 axis = b.subtract(a);
        double len = axis.length();
        // Without this, a zero-length tube would divide by zero when the axis is normalised.
        if (len < 1e-5) {
            return;
        }
        Vec3 d = axis.scale(1D / len);
        // Any vector not parallel to the axis spans the correct perpendicular plane.
        Vec3 helper = Math.abs(d.y) < 0.9D ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = d.cross(helper).normalize();
        Vec3 v = d.cross(u).normalize();
        // The wider end sets the u span, so a taper keeps the same texture scale at both ends.
        double circ = Math.PI * 2D * Math.max(ra, rb);
        float du = (float) Math.min(1D, circ / TILE_BLOCKS) * TILE;
        float dv = (float) Math.min(1D, len / TILE_BLOCKS) * TILE;
        float u0 = (sideTile % 4) * TILE + 0.001F;
        float v0 = (sideTile / 4) * TILE + 0.001F;
        // If sides is zero or negative, no segments and no caps are emitted.
        for (int i = 0; i < sides; i++) {
            double t0 = Math.PI * 2D * i / sides;
            double t1 = Math.PI * 2D * (i + 1) / sides;
            Vec3 n0 = u.scale(Math.cos(t0)).add(v.scale(Math.sin(t0)));
            Vec3 n1 = u.scale(Math.cos(t1)).add(v.scale(Math.sin(t1)));
            Vec3 a0 = a.add(n0.scale(ra));
            Vec3 a1 = a.add(n1.scale(ra));
            Vec3 b0 = b.add(n0.scale(rb));
            Vec3 b1 = b.add(n1.scale(rb));
            float s0 = u0 + du * i / sides;
            float s1 = u0 + du * (i + 1) / sides;
            vertex(b0, s0, v0, n0);
            vertex(a0, s0, v0 + dv, n0);
            vertex(a1, s1, v0 + dv, n1);
            vertex(b1, s1, v0, n1);
        }
        if (capTile >= 0) {
            disc(a, d.scale(-1D), u, v.scale(-1D), ra, sides, capTile);
            disc(b, d, u, v, rb, sides, capTile);
        }
    }

    /** Cap of a tube, fanned from the centre. */
    private void disc(Vec3 centre, Vec3 normal, Vec3 u, Vec3 v, double radius, int sides, int tile) {
        float cu = (tile % 4) * TILE + TILE / 2F;
        float cv = (tile / 4) * TILE + TILE / 2F;
        // The half-tile span is scaled by the diameter. A radius of 1 gives min(1, 2 / 4) * 0.25 *
        // 0.5 = 0.0625.
        float span = (float) Math.min(1D, radius * 2D / TILE_BLOCKS) * TILE * 0.5F;
        for (int i = 0; i < sides; i += 2) { // each quad covers two segments of the rim
            double t0 = Math.PI * 2D * i / sides;
            double t1 = Math.PI * 2D * (i + 1) / sides;
            // When sides is odd, the last quad has t1 and t2 both at the full turn. It collapses
            // to a triangle and the rim stays closed.
            double t2 = Math.PI * 2D * Math.min(sides, i + 2) / sides;
            Vec3 p0 = centre.add(u.scale(Math.cos(t0) * radius)).add(v.scale(Math.sin(t0) * radius));
            Vec3 p1 = centre.add(u.scale(Math.cos(t1) * radius)).add(v.scale(Math.sin(t1) * radius));
            Vec3 p2 = centre.add(u.scale(Math.cos(t2) * radius)).add(v.scale(Math.sin(t2) * radius));
            vertex(centre, cu, cv, normal);
            vertex(p0, cu + (float) Math.cos(t0) * span, cv + (float) Math.sin(t0) * span, normal);
            vertex(p1, cu + (float) Math.cos(t1) * span, cv + (float) Math.sin(t1) * span, normal);
            vertex(p2, cu + (float) Math.cos(t2) * span, cv + (float) Math.sin(t2) * span, normal);
        }
    }

    private void vertex(Vec3 p, float u, float v, Vec3 n) {
        vertex((float) p.x, (float) p.y, (float) p.z, u, v, (float) n.x, (float) n.y, (float) n.z);
    }
}
