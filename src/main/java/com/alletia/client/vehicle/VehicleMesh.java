package com.alletia.client.vehicle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.AlleTiaMod;
import com.alletia.client.renderer.MultiBufferSource;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Textured geometry for the vehicle models, written straight into a vertex consumer.
 *
 * <p>Every face lands on one cell of the 4x4 sheet, and its texture footprint is that face's size
 * measured in 4-block tiles, with a small margin left clear against the cell edge. Faces larger than
 * one tile are split into pieces, and each piece is shifted inside its cell by a per-face offset so
 * neighbouring faces do not repeat the same part of the artwork.
 *
 * <p>A run either writes into a caller-supplied consumer or fetches the buffer for its
 * {@link RenderType} from a buffer source per vertex; {@link #lamp} only chooses whether the
 * following vertices are lit normally or full-bright.
 */
public final class VehicleMesh {

    /** Sprites in the 4x4 sheet, indexed {@code (row * 4) + column}. */
    public static final int CAMO = 0, DESERT = 1, ALUMINIUM = 2, BOMBER_DARK = 3,
            TREAD = 4, WHEEL = 5, TRACK = 6, ROAD_WHEEL = 7,
            GRILLE = 8, GLASS = 9, BARREL = 10, PANEL = 11,
            INSIGNIA = 12, LAMP = 13, SOOT = 14, WHITE = 15;

    public static final Identifier TEXTURE = AlleTiaMod.id("textures/entity/vehicles.png");

    /** Size of one cell of the sheet, in texture units. */
    private static final float TILE = 0.25F;

    /** Edge length, in blocks, that maps onto one full cell; a smaller face maps proportionally less of it. */
    private static final float TILE_BLOCKS = 4F;

    /** Inset from a cell edge, in texture units. */
    private static final float INSET = 0.25F / 256F;

    private PoseStack.Pose pose;
    private VertexConsumer buffer;
    /** Buffer-source mode: when set, each vertex is fetched for {@link #type} rather than submitted to
     *  {@link #buffer}. */
    private MultiBufferSource source;
    private RenderType type;
    /** Set when the run was begun inactive; its vertices are then dropped. */
    private boolean skip;
    private int light;
    private int baseLight;
    private int overlay;
    private int colour = -1;

    /**
     * Begin a run against a caller-supplied consumer.
     */
    public VehicleMesh begin(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay) {
        this.pose = poseStack.last();
        this.buffer = vertexConsumer;
        this.source = null;
        this.skip = false;
        this.light = packedLight;
        this.baseLight = packedLight;
        this.overlay = packedOverlay;
        this.colour = -1;
        return this;
    }

    /** Begin a run that fetches the buffer for {@code baseType} from the source; nothing is drawn unless {@code active}. */
    public VehicleMesh begin(PoseStack poseStack, MultiBufferSource bufferSource, RenderType baseType,
                              int packedLight, int packedOverlay, boolean active) {
        // The consumer is left null because in this mode vertex fetches the buffer from the source
        // on every call.
        begin(poseStack, (VertexConsumer) null, packedLight, packedOverlay);
        this.source = bufferSource;
        this.type = baseType;
        this.skip = !active;
        return this;
    }

    /** True unless the run was begun inactive. */
    public boolean active() {
        return !skip;
    }

    /** Re-root the run at another pose. */
    public VehicleMesh at(PoseStack poseStack) {
        // Only the pose changes. Light, tint and overlay carry over to the following geometry.
        this.pose = poseStack.last();
        return this;
    }

    /** Sends following boxes through full-bright or the run's base light. */
    public VehicleMesh lamp(boolean full) {
        // 15 << 20 | 15 << 4 is the packed light with block and sky both at 15, so lit faces
        // ignore the world light. baseLight keeps the value from begin so this can switch back.
        this.light = full ? 15 << 20 | 15 << 4 : baseLight;
        return this;
    }

    /** Tint following boxes by a material colour; white leaves the sprite untouched. */
    public VehicleMesh colour(int argb) {
        this.colour = argb;
        return this;
    }

    /** Return to unlit, untinted output. */
    public VehicleMesh plain() {
        // This also undoes lamp, not just colour.
        this.colour = -1;
        this.light = baseLight;
        return this;
    }

    /**
     * Axis-aligned box given its two corners in model space, textured all over with one tile.
     */
    public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int face) {
        box(minX, minY, minZ, maxX, maxY, maxZ, face, face);
    }

    /**
     * As above; {@code side} runs along all four of -X/+X/-Z/+Z and {@code cap} on the top and bottom.
     */
    public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                     int side, int cap) {
        // The corners may come in either order. Sorting them here keeps every face winding
        // outward.
        float x1 = (float) Math.min(minX, maxX);
        float x2 = (float) Math.max(minX, maxX);
        float y1 = (float) Math.min(minY, maxY);
        float y2 = (float) Math.max(minY, maxY);
        float z1 = (float) Math.min(minZ, maxZ);
        float z2 = (float) Math.max(minZ, maxZ);
        // A per-box phase so two identical bricks do not print the same part of the tile on the same faces,
        // which reads as a repeating pattern across the hull.
        float base = x1 * 1.7F + y1 * 2.3F + z1 * 3.1F;

        tiled(cap, base, new Vec3(x1, y2, z1), new Vec3(0, 0, z2 - z1), new Vec3(x2 - x1, 0, 0), 0, 1, 0);
        tiled(cap, base + 0.5F, new Vec3(x1, y1, z1), new Vec3(x2 - x1, 0, 0), new Vec3(0, 0, z2 - z1), 0, -1, 0);

        tiled(side, base + 0.2F, new Vec3(x2, y2, z1), new Vec3(0, y1 - y2, 0), new Vec3(x1 - x2, 0, 0), 0, 0, -1);
        tiled(side, base + 0.7F, new Vec3(x1, y2, z2), new Vec3(0, y1 - y2, 0), new Vec3(x2 - x1, 0, 0), 0, 0, 1);
        tiled(side, base + 0.4F, new Vec3(x1, y2, z1), new Vec3(0, y1 - y2, 0), new Vec3(0, 0, z2 - z1), -1, 0, 0);
        tiled(side, base + 0.9F, new Vec3(x2, y2, z2), new Vec3(0, y1 - y2, 0), new Vec3(0, 0, z1 - z2), 1, 0, 0);
    }

    /**
     * Splits a parallelogram face into pieces no larger than one tile's block budget, each mapped as its
     * own face with its own phase.
     */
    private void tiled(int tile, float seed, Vec3 origin, Vec3 down, Vec3 across, float nx, float ny, float nz) {
        double h = down.length();
        double w = across.length();
        // The small bias keeps a face of exactly whole tiles from gaining an extra piece to rounding.
        int rows = Math.max(1, (int) Math.ceil(h / TILE_BLOCKS - 1.0E-4));
        int cols = Math.max(1, (int) Math.ceil(w / TILE_BLOCKS - 1.0E-4));
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                double t0 = (double) r / rows;
                double t1 = (double) (r + 1) / rows;
                double s0 = (double) c / cols;
                double s1 = (double) (c + 1) / cols;
                // The corners go origin, +down, +down+across, +across. This order sets the winding
                // and the U/V directions in face.
                Vec3 p0 = origin.add(down.scale(t0)).add(across.scale(s0));
                Vec3 p1 = origin.add(down.scale(t1)).add(across.scale(s0));
                Vec3 p2 = origin.add(down.scale(t1)).add(across.scale(s1));
                Vec3 p3 = origin.add(down.scale(t0)).add(across.scale(s1));
                float pieceW = (float) (w / cols);
                float pieceH = (float) (h / rows);
                // The extra phase on each piece keeps the split pieces of one face from showing
                // the same region of the cell.
                face(tile, seed + r * 0.37F + c * 0.61F, pieceW, pieceH, nx, ny, nz, p0, p1, p2, p3);
            }
        }
    }

    /**
     * One face mapped onto its cell: the footprint follows the face's size in tiles, shifted inside the
     * cell by an offset drawn from {@code seed} and inset from the cell edges.
     *
     * @param seed per-face phase; irrational multiples spread neighbours across the cell
     */
    private void face(int face, float seed, float w, float h, float nx, float ny, float nz,
                       Vec3 c0, Vec3 c1, Vec3 c2, Vec3 c3) {
        // The footprint grows with the face up to one cell. For example, a 2-block edge spans 2/4
        // * 0.25 = 0.125 units, and anything 4 blocks or longer takes the whole 0.25.
        float du = Math.min(1, w / TILE_BLOCKS) * TILE;
        float dv = Math.min(1, h / TILE_BLOCKS) * TILE;
        // The offset only moves within TILE - du, so a full-size face gets no shift.
        float u0 = face % 4 * TILE + offset(seed, TILE - du) + INSET;
        float v0 = face / 4 * TILE + offset(seed * 1.31F + 0.17F, TILE - dv) + INSET;
        // Give up the inset on the far side as well, so neither edge samples a neighbouring cell.
        du = Math.max(0, du - 2 * INSET);
        // After this shrink the far edge is at most cell + TILE - INSET. This holds even when the
        // offset uses all of its room.
        dv = Math.max(0, dv - 2 * INSET);

        vertex(c0, u0, v0, nx, ny, nz);
        vertex(c1, u0, v0 + dv, nx, ny, nz);
        vertex(c2, u0 + du, v0 + dv, nx, ny, nz);
        vertex(c3, u0 + du, v0, nx, ny, nz);
    }

    /**
     * Box of arbitrary size and tilt, given by its centre and three half-extent vectors — the
     * set {@code centre +/- a +/- b +/- c}.
     */
    public void obox(Vec3 centre, Vec3 a, Vec3 b, Vec3 c, int tile) {
        Vec3 na = a.normalize(), nb = b.normalize(), nc = c.normalize();
        // Each opposite face swaps its two edge vectors. This reverses the winding to match the
        // negated normal.
        side(centre.add(a), b, c, na, tile);
        side(centre.subtract(a), c, b, na.scale(-1), tile);
        side(centre.add(b), c, a, nb, tile);
        side(centre.subtract(b), a, c, nb.scale(-1), tile);
        side(centre.add(c), a, b, nc, tile);
        side(centre.subtract(c), b, a, nc.scale(-1), tile);
    }

    private void side(Vec3 centre, Vec3 p, Vec3 q, Vec3 normal, int tile) {
        // The face spans corner + 2p + 2q, which covers centre +/- p +/- q.
        Vec3 corner = centre.subtract(p).subtract(q);
        Vec3 uEdge = p.scale(2);
        Vec3 vEdge = q.scale(2);
        tiled(tile, (float) (centre.x * 1.1 + centre.y * 0.7 + centre.z * 1.9), corner, uEdge, vEdge,
                (float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * A quad by its four corners, for faces a box cannot carry. A parallelogram is tiled like a box
     * face; any other quad is mapped as a single face.
     */
    public void quad(Vec3 c0, Vec3 c1, Vec3 c2, Vec3 c3, int tile) {
        Vec3 normal = c1.subtract(c0).cross(c3.subtract(c0));
        // As in poly, a corner that coincides with c0 takes its normal from the corner at c2.
        if (normal.lengthSqr() < 1.0E-12) normal = c3.subtract(c2).cross(c1.subtract(c2));
        normal = normal.normalize();
        double w = c3.distanceTo(c0), h = c1.distanceTo(c0);
        // This checks for a parallelogram: c2 must lie within 0.01 blocks of c1 + c3 - c0. Four
        // coplanar corners alone do not pass it.
        boolean planar = c2.distanceToSqr(c0.add(c1.subtract(c0)).add(c3.subtract(c0))) < 1.0E-4;
        if (planar) {
            Vec3 corner = c0;
            Vec3 uEdge = c1.subtract(c0);
            Vec3 vEdge = c3.subtract(c0);
            tiled(tile, (float) (c0.x * 1.3 + c0.z * 0.7), corner, uEdge, vEdge,
                    (float) normal.x, (float) normal.y, (float) normal.z);
        } else {
            face(tile, (float) (c0.x + c0.y), (float) w, (float) h,
                    (float) normal.x, (float) normal.y, (float) normal.z, c0, c1, c2, c3);
        }
    }

    /**
     * A flat plate between a leading edge {@code rootLead-tipLead} and a trailing edge
     * {@code rootTrail-tipTrail}, which need not be parallel, extended half the {@code thickness}
     * each way along {@code up}.
     *
     * <p>The plate is cut along its leading edge into strips no longer than one tile's block budget.
     *
     * @param top       tile for the two broad faces
     * @param edge      tile for the sides and the two thin ends
     */
    public void slab(Vec3 rootLead, Vec3 tipLead, Vec3 tipTrail, Vec3 rootTrail, Vec3 up,
                      double thickness, int top, int edge) {
        Vec3 half = up.normalize().scale(thickness / 2);
        Vec3 axis = tipLead.subtract(rootLead);
        // The trailing edge is cut into the same number of strips, so each lead piece pairs with a
        // trail piece even when the two edges differ in length.
        int segments = Math.max(1, (int) Math.ceil(axis.length() / TILE_BLOCKS));
        for (int i = 0; i < segments; i++) {
            Vec3 l0 = rootLead.add(tipLead.subtract(rootLead).scale((double) i / segments));
            Vec3 l1 = rootLead.add(tipLead.subtract(rootLead).scale((double) (i + 1) / segments));
            Vec3 r0 = rootTrail.add(tipTrail.subtract(rootTrail).scale((double) i / segments));
            Vec3 r1 = rootTrail.add(tipTrail.subtract(rootTrail).scale((double) (i + 1) / segments));
            poly(l0.add(half), r0.add(half), r1.add(half), l1.add(half), top);
            // The underside lists the same corners in reverse order, so it faces the other way.
            poly(l1.subtract(half), r1.subtract(half), r0.subtract(half), l0.subtract(half), top);
            poly(l0.subtract(half), l0.add(half), l1.add(half), l1.subtract(half), edge);
            poly(r1.subtract(half), r1.add(half), r0.add(half), r0.subtract(half), edge);
            // The thin ends, on the first and last strip only.
            if (i == 0) poly(r0.subtract(half), r0.add(half), l0.add(half), l0.subtract(half), edge);
            if (i == segments - 1) poly(l1.subtract(half), l1.add(half), r1.add(half), r1.subtract(half), edge);
        }
    }

    /**
     * Single-face quad. The normal comes from the winding's edge cross product, falling back to the
     * opposite corner when that is degenerate.
     */
    private void poly(Vec3 c0, Vec3 c1, Vec3 c2, Vec3 c3, int tile) {
        Vec3 normal = c1.subtract(c0).cross(c3.subtract(c0));
        // When c1 or c3 coincides with c0, the first cross product is zero. The corner at c2 gives
        // a usable normal instead.
        if (normal.lengthSqr() < 1.0E-12) normal = c3.subtract(c2).cross(c1.subtract(c2));
        normal = normal.normalize();
        // The longer of each pair of opposite edges sets the footprint, so a tapered quad is
        // mapped at its widest.
        float w = (float) Math.max(c3.distanceTo(c0), c2.distanceTo(c1));
        float h = (float) Math.max(c1.distanceTo(c0), c2.distanceTo(c3));
        face(tile, (float) (c0.x * 0.9 + c0.z * 1.7 + c0.y), w, h,
                (float) normal.x, (float) normal.y, (float) normal.z, c0, c1, c2, c3);
    }

    /**
     * Cylinder between two ends, with an independent radius at each so a barrel can taper to its muzzle.
     * {@code segments} is the number of faces around the circumference. The side is split along the
     * axis to the same block budget as a box face; {@code cap} below zero leaves the ends open.
     */
    public void tube(Vec3 aCentre, Vec3 bCentre, double aRadius, double bRadius, int segments, int side,
                      int cap) {
        Vec3 axis = bCentre.subtract(aCentre);
        double length = axis.length();
        // A zero-length axis has no direction, so the call draws nothing, caps included.
        if (length < 1.0E-5) return;
        Vec3 w = axis.scale(1 / length);
        // The reference switches to X near vertical, so the cross product never collapses to zero.
        Vec3 ref = Math.abs(w.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = w.cross(ref).normalize();
        Vec3 v = w.cross(u).normalize();

        int sections = Math.max(1, (int) Math.ceil(length / TILE_BLOCKS));
        for (int i = 0; i < sections; i++) {
            double t0 = (double) i / sections;
            double t1 = (double) (i + 1) / sections;
            Vec3 c0 = aCentre.add(axis.scale(t0));
            Vec3 c1 = aCentre.add(axis.scale(t1));
            double r0 = aRadius + (bRadius - aRadius) * t0;
            double r1 = aRadius + (bRadius - aRadius) * t1;
            // Both half-radii are equal, so ring draws a circle here.
            ring(c0, c1, u, v, r0, r0, r1, r1, segments, side, length / sections, 0);
        }
        if (cap >= 0) {
            disc(aCentre, w.scale(-1), v, u, aRadius, segments, cap);
            disc(bCentre, w, u, v, bRadius, segments, cap);
        }
    }

    /** Quad strip between two elliptical or circular cross sections, shared by the tube and the lathe. */
    private void ring(Vec3 c0, Vec3 c1, Vec3 u, Vec3 v, double rax0, double rbx0, double rax1, double rbx1, int n,
                       int face, double length, double phase) {
        // This equals 2π times the mean of the four half-radii. For example, radius 1 throughout
        // gives 2π ≈ 6.28, which makes 2 wraps.
        double meanCircumference = Math.PI * (rax0 + rbx0 + rax1 + rbx1) / 2;
        // The cell's width is repeated once per tile of circumference.
        int wraps = Math.max(1, (int) Math.ceil(meanCircumference / TILE_BLOCKS));
        float dv = (float) Math.min(1, length / TILE_BLOCKS) * TILE - 2 * INSET;
        // The room excludes the inset on both sides, matching dv, which has already had its insets
        // taken off.
        float v0 = face / 4 * TILE + INSET + offset((float) (phase * 0.71 + c0.y), TILE - dv - 2 * INSET);
        float minU = face % 4 * TILE + INSET;
        float span = TILE - 2 * INSET;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            // A point at (a cos θ, b sin θ) has its outward normal along (b cos θ, a sin θ), hence
            // the swapped radii. Only the first section's radii are used.
            Vec3 n0 = u.scale(Math.cos(a0) * rbx0).add(v.scale(Math.sin(a0) * rax0)).normalize();
            Vec3 n1 = u.scale(Math.cos(a1) * rbx0).add(v.scale(Math.sin(a1) * rax0)).normalize();
            Vec3 p00 = c0.add(u.scale(Math.cos(a0) * rax0)).add(v.scale(Math.sin(a0) * rbx0));
            Vec3 p01 = c0.add(u.scale(Math.cos(a1) * rax0)).add(v.scale(Math.sin(a1) * rbx0));
            Vec3 p10 = c1.add(u.scale(Math.cos(a0) * rax1)).add(v.scale(Math.sin(a0) * rbx1));
            Vec3 p11 = c1.add(u.scale(Math.cos(a1) * rax1)).add(v.scale(Math.sin(a1) * rbx1));
            double uA = (double) i / n * wraps;
            double uB = (double) (i + 1) / n * wraps;
            float sA = minU + (float) (uA - Math.floor(uA)) * span;
            // sB is measured from sA's wrap, so a segment ending on a wrap boundary reaches the
            // cell's far edge rather than jumping back. For example, with n = 16 and 2 wraps, i =
            // 7 gives uA = 0.875 and uB = 1.0, so sB lands at the edge. When a segment runs past
            // the boundary, the clamp below holds it at the edge.
            float sB = minU + (float) (uB - Math.floor(uA)) * span;
            if (sB > minU + span + 1.0E-4F) sB = minU + span;
            // The vertices go c1 before c0 at each angle, with V increasing toward c0.
            vertex(p10, sA, v0, n0);
            vertex(p00, sA, v0 + dv, n0);
            vertex(p01, sB, v0 + dv, n1);
            vertex(p11, sB, v0, n1);
        }
    }

    /**
     * Revolve a profile of elliptical cross sections about the Z axis, each ring at its own height and
     * half-radii, optionally closing both ends with an oval.
     *
     * @param capEnds whether the first and last ring are closed with {@code capTile}
     */
    public void lathe(double[] z, double[] y, double[] rx, double[] ry, int n, int face, boolean capEnds, int capTile) {
        Vec3 u = new Vec3(1, 0, 0), v = new Vec3(0, 1, 0);
        // Fewer than two entries in z give no rings. y, rx and ry need at least as many entries as
        // z.
        for (int s = 0; s + 1 < z.length; s++) {
            Vec3 c0 = new Vec3(0, y[s], z[s]), c1 = new Vec3(0, y[s + 1], z[s + 1]);
            // The radius change counts toward the span, so a flat flange with little axial length
            // still gets split and stretched in V.
            double span = Math.max(c0.distanceTo(c1), Math.abs(rx[s] - rx[s + 1]));
            int sections = Math.max(1, (int) Math.ceil(span / TILE_BLOCKS));
            for (int i = 0; i < sections; i++) {
                double t0 = (double) i / sections, t1 = (double) (i + 1) / sections;
                Vec3 a = c0.add(c1.subtract(c0).scale(t0)), b = c0.add(c1.subtract(c0).scale(t1));
                // As in tube, the near section is passed as ring's first end.
                ring(a, b, u, v, Mth.lerp(t0, rx[s], rx[s + 1]), Mth.lerp(t0, ry[s], ry[s + 1]),
                        Mth.lerp(t1, rx[s], rx[s + 1]), Mth.lerp(t1, ry[s], ry[s + 1]), n, face, span / sections, s * 1.7 + i);
            }
        }
        if (capEnds) {
            // When capEnds is set, z needs at least one entry, otherwise the index below is out of
            // range.
            int last = z.length - 1;
            ovalDisc(new Vec3(0, y[0], z[0]), new Vec3(0, 0, -1), rx[0], ry[0], n, capTile);
            ovalDisc(new Vec3(0, y[last], z[last]), new Vec3(0, 0, 1), rx[last], ry[last], n, capTile);
        }
    }

    private void ovalDisc(Vec3 centre, Vec3 normal, double rx, double ry, int n, int face) {
        // Ends that close to a point have no cap to draw.
        if (rx < 1.0E-3 || ry < 1.0E-3) return;
        // Mirror U on the back-facing end so both caps wind outward.
        Vec3 u = new Vec3(normal.z > 0 ? 1 : -1, 0, 0).scale(1);
        Vec3 v = new Vec3(0, 1, 0);
        float cu = face % 4 * TILE + TILE / 2, cv = face / 4 * TILE + TILE / 2;
        float r = TILE / 2 - INSET;
        // Each quad is a fan wedge, centre and three rim points, covering two segments. When n is
        // odd, the last quad has p1 and p2 at the same angle, which folds it into a triangle.
        for (int i = 0; i < n; i += 2) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            double a2 = Math.PI * 2 * Math.min(n, i + 2) / n;
            Vec3 p0 = centre.add(u.scale(Math.cos(a0) * rx)).add(v.scale(Math.sin(a0) * ry));
            Vec3 p1 = centre.add(u.scale(Math.cos(a1) * rx)).add(v.scale(Math.sin(a1) * ry));
            Vec3 p2 = centre.add(u.scale(Math.cos(a2) * rx)).add(v.scale(Math.sin(a2) * ry));
            vertex(centre, cu, cv, normal);
            vertex(p0, cu + (float) Math.cos(a0) * r, cv + (float) Math.sin(a0) * r, normal);
            vertex(p1, cu + (float) Math.cos(a1) * r, cv + (float) Math.sin(a1) * r, normal);
            vertex(p2, cu + (float) Math.cos(a2) * r, cv + (float) Math.sin(a2) * r, normal);
        }
    }

    public void disc(Vec3 centre, Vec3 normal, Vec3 u, Vec3 v, double radius, int n, int face) {
        float cu = face % 4 * TILE + TILE / 2, cv = face / 4 * TILE + TILE / 2;
        // Inset so the rim of the mapped circle stays inside the cell.
        float r = TILE / 2 - INSET;
        // The same two-segment wedges are used here as in ovalDisc, with the same fold when n is
        // odd.
        for (int i = 0; i < n; i += 2) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            double a2 = Math.PI * 2 * Math.min(n, i + 2) / n;
            Vec3 p0 = centre.add(u.scale(Math.cos(a0) * radius)).add(v.scale(Math.sin(a0) * radius));
            Vec3 p1 = centre.add(u.scale(Math.cos(a1) * radius)).add(v.scale(Math.sin(a1) * radius));
            Vec3 p2 = centre.add(u.scale(Math.cos(a2) * radius)).add(v.scale(Math.sin(a2) * radius));
            vertex(centre, cu, cv, normal);
            vertex(p0, cu + (float) Math.cos(a0) * r, cv + (float) Math.sin(a0) * r, normal);
            vertex(p1, cu + (float) Math.cos(a1) * r, cv + (float) Math.sin(a1) * r, normal);
            vertex(p2, cu + (float) Math.cos(a2) * r, cv + (float) Math.sin(a2) * r, normal);
        }
    }

    /** Wheel turning about an axis parallel to X, rolled by {@code roll} radians: a treaded rim and a disc on each face. */
    public void wheel(double cx, double cy, double cz, double radius, double width, float roll, int tread, int face) {
        Vec3 outer = new Vec3(cx + width / 2, cy, cz);
        Vec3 inner = new Vec3(cx - width / 2, cy, cz);
        // across and up are the Y/Z unit axes rotated by roll. The tread and both discs turn
        // together with them.
        Vec3 across = new Vec3(0, Math.cos(roll), Math.sin(roll));
        Vec3 up = new Vec3(0, -Math.sin(roll), Math.cos(roll));
        int n = 16;
        float v0 = tread / 4 * TILE + INSET;
        for (int i = 0; i < n; i++) {
            double a0 = TAU * i / n;
            double a1 = TAU * (i + 1) / n;
            Vec3 n0 = across.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
            Vec3 n1 = across.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
            // The tread cell's width is spread once around the 16 faces, each taking 1/16 of the
            // inset span.
            float s0 = tread % 4 * TILE + INSET + (TILE - 2 * INSET) * i / n;
            float s1 = tread % 4 * TILE + INSET + (TILE - 2 * INSET) * (i + 1) / n;
            float depth = (float) Math.min(1, width / TILE_BLOCKS) * TILE;
            vertex(outer.add(n0.scale(radius)), s0, v0, n0);
            vertex(inner.add(n0.scale(radius)), s0, v0 + depth, n0);
            vertex(inner.add(n1.scale(radius)), s1, v0 + depth, n1);
            vertex(outer.add(n1.scale(radius)), s1, v0, n1);
        }
        // The two discs swap u and v, so each winds toward its own normal.
        disc(outer, new Vec3(1, 0, 0), across, up, radius, n, face);
        disc(inner, new Vec3(-1, 0, 0), up, across, radius, n, face);
    }

    private static final double TAU = Math.PI * 2;

    /** Per-face offset within {@code room}: golden-ratio stepping of the seed spreads neighbouring faces. */
    private static float offset(float seed, float room) {
        if (room <= 0) return 0;
        // For example, seed 1 gives f = 0.618, which places the offset at 61.8% of the room.
        // Nearby seeds land far apart.
        float f = seed * 0.6180339F;
        return (f - Mth.floor(f)) * room;
    }

    private void vertex(Vec3 p, float u, float v, float nx, float ny, float nz) {
        if (skip) return;
        // In buffer-source mode the buffer is requested again for every vertex, not cached per
        // run.
        VertexConsumer out = source != null ? source.getBuffer(type) : buffer;
        out.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(colour)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    private void vertex(Vec3 p, float u, float v, Vec3 n) {
        vertex(p, u, v, (float) n.x, (float) n.y, (float) n.z);
    }
}
