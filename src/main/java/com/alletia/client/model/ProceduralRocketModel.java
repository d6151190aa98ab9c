/*
 * Builds rocket meshes in code and submits them to Minecraft vertex buffers. `of` builds one model
 * per RocketType through `build`, which uses the nested Mesh helper to append quads of eight-float
 * vertices. Each core stage gets its own mesh, and all boosters share one; each mesh is then
 * frozen into an array, and nozzle positions are collected in the same pass. At render time
 * `renderStack` walks the pieces in index order and skips those that `dropped` reports as
 * separated. `burningPiece` uses the same test to find the lowest core stage still attached.
 */
package com.alletia.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.AlleTiaMod;
import com.alletia.rocket.RocketType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Code-built rocket: each core stage is its own vertex array, plus one
 * array for the booster cluster, so the tiers can be hidden individually
 * once they have separated. Every piece also exposes its nozzle positions
 * for the flame effects to anchor on. All UVs map into labelled regions
 * of the rocket's skin texture.
 */
public final class ProceduralRocketModel {

    /**
     * Models are built lazily and kept for the lifetime of the class, one per rocket type, so
     * geometry is generated only on first request.
     */
    private static final Map<RocketType, ProceduralRocketModel> CACHE = new EnumMap<>(RocketType.class);
    private static final int STRIDE = 8; // floats: pos xyz, uv, normal

    /**
     * Every region lies in the right quarter (u from 0.75) or the bottom quarter (v from 0.75) of
     * the texture. This leaves the square u and v in [0, 0.75) for the hull skin that `Mesh.hull`
     * maps over the whole rocket height.
     */
    enum Region {
        // UV regions of the rocket skin texture
        STRIPES(0.75f, 1.0f, 0.000f, 0.125f),
        METAL(0.75f, 1.0f, 0.125f, 0.250f),
        BOOSTER(0.75f, 1.0f, 0.250f, 0.750f),
        FIN(0.0f, 0.375f, 0.750f, 1.0f),
        FLAG(0.500f, 0.750f, 0.750f, 0.875f),
        SERIAL(0.500f, 0.750f, 0.875f, 1.0f),
        ANTENNA(0.375f, 0.500f, 0.750f, 1.0f);

        final float u0;
        final float u1;
        final float v0;
        final float v1;

        Region(float u0, float u1, float v0, float v1) {
            this.u0 = u0;
            this.u1 = u1;
            this.v0 = v0;
            this.v1 = v1;
        }
    }

    private final RocketType type;
    private final Identifier texture;
    // Index 0..stages-1 = core stages bottom-up; index stages = booster
    // cluster (empty when the rocket has no boosters).
    private final float[][] pieces;
    // Nozzle marks per piece: x,y,z,radius for each nozzle.
    private final float[][] nozzles;

    private ProceduralRocketModel(RocketType type, float[][] pieces, float[][] nozzles) {
        this.type = type;
        // The texture path is derived from the type's id, so each rocket type needs its own skin
        // file at textures/entity/rocket_<id>.png.
        this.texture = AlleTiaMod.id("textures/entity/rocket_" + type.id + ".png");
        this.pieces = pieces;
        this.nozzles = nozzles;
    }

    public static ProceduralRocketModel of(RocketType type) {
        // The first call for a type runs `build`; later calls return the cached model without
        // rebuilding.
        return CACHE.computeIfAbsent(type, ProceduralRocketModel::build);
    }

    public RenderType renderType() {
        // Uses the entity cutout render type bound to this type's skin.
        return RenderTypes.entityCutout(texture);
    }

    /** Piece index of the booster cluster (stages index). */
    public int boosterPiece() {
        // The booster cluster is always stored after the core stages, so its index equals the
        // stage count. With three stages, for example, it is piece 3.
        return type.stages;
    }

    /** Piece containing separation part {@code part} (negative = booster cluster). */
    public int pieceOf(int part) {
        // A negative separation part means the boosters; any other value is used directly as a
        // core stage index.
        return part < 0 ? boosterPiece() : part;
    }

    /** Submit the whole stack (boosters + stages), skipping dropped parts. */
    public void renderStack(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int dropped) {
        // Pieces are visited in array order, core stages bottom-up and then the booster cluster.
        // An empty booster array adds no vertices.
        for (int piece = 0; piece < pieces.length; piece++) {
            if (!dropped(piece, dropped)) {
                render(poseStack, buffer, light, overlay, piece);
            }
        }
    }

    /** Whether the piece belongs to one of the first {@code dropped} separated parts. */
    public boolean dropped(int piece, int dropped) {
        // Each of the first `dropped` separation events is mapped to its piece and compared with
        // `piece`. A `dropped` of 0 therefore never hides anything.
        for (int n = 0; n < dropped; n++) {
            if (pieceOf(type.separationPart(n)) == piece) {
                return true;
            }
        }
        return false;
    }

    /** Lowest intact core stage (the one whose engines are burning). */
    public int burningPiece(int dropped) {
        // Scans core stages from the bottom and returns the first that no separation event has
        // removed. The booster cluster is never returned.
        for (int piece = 0; piece < type.stages; piece++) {
            if (!dropped(piece, dropped)) {
                return piece;
            }
        }
        // When every core stage has been dropped, the top stage index is still returned, so
        // callers always get a valid core stage.
        return type.stages - 1; // all tiers away
    }

    /** Flat nozzle marks (x,y,z,radius x N) for piece index 0..stages = booster cluster. */
    public float[] nozzles(int piece) {
        // Returns the internal array itself; each nozzle takes four consecutive floats.
        return nozzles[piece];
    }

    /** Submit one piece into the buffer. */
    public void render(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int piece) {
        PoseStack.Pose pose = poseStack.last();
        float[] d = pieces[piece];
        // Each vertex takes STRIDE floats: position at offsets 0 to 2, UV at 3 and 4, normal at 5
        // to 7. The Mesh methods emit vertices in groups of four, so the stream forms quads.
        for (int i = 0; i < d.length; i += STRIDE) {
            // Position and normal both pass through the current pose. A colour of -1 sets every
            // ARGB bit, giving opaque white, so the texture shows untinted.
            buffer.addVertex(pose, d[i], d[i + 1], d[i + 2])
                .setColor(-1)
                .setUv(d[i + 3], d[i + 4])
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, d[i + 5], d[i + 6], d[i + 7]);
        }
    }

    private static ProceduralRocketModel build(RocketType type) {
        // One slot per core stage plus a final slot for the booster cluster. The nozzle table has
        // the same layout.
        float[][] pieces = new float[type.stages + 1][];
        float[][] nozzles = new float[type.stages + 1][];
        float h = type.height;

        for (int s = 0; s < type.stages; s++) {
            Mesh m = new Mesh();
            float bottom = type.stageBottom(s);
            float top = type.stageTop(s);
            float r = type.stageRadius(s);
            // The bell length is capped both by radius and by stage height. For r = 2 on a 10-unit
            // stage it is min(2.2, 1.8) = 1.8.
            float bell = Math.min(r * 1.1f, (top - bottom) * 0.18f);
            boolean last = s == type.stages - 1;
            // Height of the interstage band at the top of each non-final stage, at most 0.9.
            float band = Math.min(0.9f, r * 0.45f);

            // Engine bells: five on a Colossus first stage, two on a Titan
            // first stage, otherwise one.
            int count = s == 0
                ? (type == RocketType.COLOSSUS ? 5 : type == RocketType.TITAN ? 2 : 1)
                : 1;
            // More engines get smaller exits so they fit within the stage radius: 0.62r for one,
            // 0.42r for two, 0.36r for five.
            float exit = count == 1 ? r * 0.62f : count == 2 ? r * 0.42f : r * 0.36f;
            List<float[]> exits = new ArrayList<>();
            // With two engines they sit at x = ±0.45r. With five, the first stays at the centre
            // and the other four sit at 45°, 135°, 225° and 315° on a circle of 0.58r. Any other
            // count leaves each engine at the axis.
            for (int e = 0; e < count; e++) {
                float ex = 0;
                float ez = 0;
                if (count == 2) {
                    ex = (e == 0 ? -1 : 1) * r * 0.45f;
                } else if (count == 5 && e > 0) {
                    double a = Math.PI / 4 + (e - 1) * Math.PI / 2;
                    ex = (float) Math.cos(a) * r * 0.58f;
                    ez = (float) Math.sin(a) * r * 0.58f;
                }
                // Each bell starts at the stage bottom; its exit point and radius are also
                // recorded as a nozzle mark.
                m.bell(ex, bottom, ez, exit, exit * 0.38f, bell, 12);
                exits.add(new float[] {ex, bottom, ez, exit});
            }
            nozzles[s] = flatten(exits);

            // Disc capping the bells, then the skin column.
            m.disc(bottom + bell, r * 0.98f, type.sides, Region.METAL);
            float tankTop = last ? top : top - band; // last tier has no interstage band
            int ring = 0;
            // Splits the tank into rings at least one unit tall, or 1.2r for wider stages.
            float step = Math.max(1f, r * 1.2f);
            // Each pass advances `y` to `next`, which is always greater than `y` while the loop
            // runs, so the loop ends at `tankTop`.
            for (float y = bottom + bell; y < tankTop - 0.01f; ) {
                float next = Math.min(tankTop, y + step);
                m.hull(y, next, r, r, type.sides, h);
                ring++;
                // Every third segment boundary gets a band 0.24 tall and 2.5% wider. The band is
                // skipped within 0.3 of the tank top so it cannot cross into the interstage band
                // or nose.
                if (ring % 3 == 0 && next < tankTop - 0.3f) { // soft tank landmarks
                    m.hull(next - 0.12f, next + 0.12f, r * 1.025f, r * 1.025f, type.sides, h);
                }
                y = next;
            }

            // Interstage band up to the next stage's radius (not on the top tier).
            if (!last) {
                // Tapers from this stage's radius to the next stage's radius and uses the full
                // height of the STRIPES region.
                m.frustum(top - band, top, r, type.stageRadius(s + 1), type.sides, Region.STRIPES, 0f, 1f);
            }

            // Flag + serial on stage 1.
            if (s == 0) {
                float fh = Math.max(0.7f, h * 0.035f);
                // The decals sit 55% of the way up the tank above the bell.
                float fy = bottom + bell + (top - bottom - bell) * 0.55f;
                // This gives `fa` = fh / r radians. The patch spans 2·fa, an arc length of 2·fh:
                // twice its height, matching the 2:1 shape of the FLAG region. The serial patch
                // below keeps the same ratio at 0.7·fh tall.
                float fa = (fh * 2f) / r / 2f; // arc width matching face height
                // One flag and serial pair on each of two opposite sides, at 0 and π radians.
                for (int side = 0; side < 2; side++) {
                    double at = side * Math.PI;
                    // The radius is 1.004r, so the decal sits just outside the hull surface.
                    m.patch(fy, fy + fh, r * 1.004f, at - fa, at + fa, Region.FLAG, 6);
                    m.patch(fy - fh * 0.85f, fy - fh * 0.15f, r * 1.004f, at - fa * 0.7, at + fa * 0.7, Region.SERIAL, 6);
                }
            }

            // Only rockets without boosters get fins on the first stage; fin length is capped at
            // 22% of total height.
            if (s == 0 && type.boosters == 0) {
                fins(m, type, r, bottom + bell, Math.min(top - bottom, h * 0.22f), 4, 0);
            }
            if (last) {
                // The nose is added to the top stage's mesh, so it is hidden along with that
                // stage.
                nose(m, type, top, r, h);
            }
            pieces[s] = m.array();
        }

        Mesh boosters = new Mesh();
        List<float[]> boosterExits = new ArrayList<>();
        // One booster mesh is built once and stamped out around the core. Angles start at 45° and
        // are evenly spaced; with four boosters they fall at 45°, 135°, 225° and 315°.
        if (type.boosters > 0) {
            Mesh one = booster(type);
            float br = type.boosterRadius();
            for (int i = 0; i < type.boosters; i++) {
                double angle = Math.PI / 4 + i * (2 * Math.PI / type.boosters);
                float ox = (float) Math.cos(angle) * type.boosterOffset();
                float oz = (float) Math.sin(angle) * type.boosterOffset();
                // Rotating the booster by its placement angle turns its fins with it, so every
                // booster shows the same face to the core.
                boosters.copyRotated(one, angle, ox, oz);
                // Booster nozzle at the base of each booster.
                boosterExits.add(new float[] {ox, 0, oz, br * 0.7f});
            }
        }
        // With no boosters this slot holds an empty vertex array and an empty nozzle array.
        pieces[type.stages] = boosters.array();
        nozzles[type.stages] = flatten(boosterExits);

        return new ProceduralRocketModel(type, pieces, nozzles);
    }

    private static Mesh booster(RocketType type) {
        Mesh m = new Mesh();
        float br = type.boosterRadius();
        float bh = type.boosterHeight();
        int sides = 12;

        // Engine bell at the base.
        float bell = br * 1.1f;
        // Exit radius 0.7·br, matching the nozzle radius recorded for each booster in `build`.
        m.bell(0, 0, 0, br * 0.7f, br * 0.3f, bell, 10);
        m.disc(bell, br * 0.98f, sides, Region.METAL);

        // Cylinder body up to the nose cone.
        float cone = br * 2.6f;
        // The body is cut into 1.5-unit rings ending where the nose starts. V runs from 1 − y/bh,
        // so the booster base samples the bottom of the BOOSTER region.
        for (float y = bell; y < bh - cone - 0.01f; y += 1.5f) {
            float next = Math.min(bh - cone, y + 1.5f);
            // The last ring is shortened to end exactly at the cone base, bh − 2.6·br.
            m.frustum(y, next, br, br, sides, Region.BOOSTER, 1f - y / bh, 1f - next / bh);
        }
        // Rounded nose.
        int rings = 8;
        for (int i = 0; i < rings; i++) {
            float t0 = i / (float) rings;
            float t1 = (i + 1) / (float) rings;
            float r0 = ogive(br, t0);
            float r1 = ogive(br, t1);
            // The nose rings use only a small slice of the region (scaled by 0.2). The slice
            // shrinks towards the tip as 1 − t falls to 0.
            m.frustum(bh - cone + cone * t0, bh - cone + cone * t1, r0, r1, sides, Region.BOOSTER,
                cone * (1f - t0) / bh * 0.2f, cone * (1f - t1) / bh * 0.2f);
        }
        // Two fins at the base.
        fins(m, type, br, bell, bh * 0.2f, 2, -Math.PI / 4);
        return m;
    }

    /** Symmetric flat fins around the stage, starting at the base. */
    private static void fins(Mesh m, RocketType type, float r, float base, float length, int count, double from) {
        Mesh fin = new Mesh();
        // The fin span depends on the type: 1.4r for SPEAR, 0.95r otherwise.
        float span = r * (type == RocketType.SPEAR ? 1.4f : 0.95f);
        float thick = Math.max(0.06f, r * 0.06f);
        // The outline runs radially in x and vertically in y, starting just inside the surface at
        // 0.95r. It steps out to full span between 15% and 55% of the fin length, then returns
        // inward at the top.
        float[][] plate = {
            {r * 0.95f, base},
            {r + span, base + length * 0.15f},
            {r + span, base + length * 0.55f},
            {r * 0.95f, base + length}
        };
        fin.plate(plate, thick, Region.FIN);
        for (int i = 0; i < count; i++) {
            // Rotated copies are spaced evenly from `from`; four fins starting at 0 land at 0°,
            // 90°, 180° and 270°.
            m.copyRotated(fin, from + i * (Math.PI * 2 / count), 0, 0);
        }
        if (type == RocketType.SPEAR) {
            // Canard fins near the top of the first stage.
            Mesh canard = new Mesh();
            // Canards are placed relative to the first stage's top, not to the `base` passed in.
            float y = type.stageTop(0) * 0.86f;
            canard.plate(new float[][] {
                {r * 0.95f, y},
                {r + span * 0.5f, y + 0.25f},
                {r + span * 0.5f, y + 0.6f},
                {r * 0.95f, y + 0.9f}
            }, thick, Region.FIN);
            for (int i = 0; i < 4; i++) {
                m.copyRotated(canard, Math.PI / 4 + i * Math.PI / 2, 0, 0);
            }
        }
    }

    private static void nose(Mesh m, RocketType type, float top, float r, float h) {
        float length = type.noseLength();
        // SPEAR gets a bare cone; other types get a fairing body 30% of the nose length tall.
        float fairing = type == RocketType.SPEAR ? 0 : length * 0.3f;
        // COLOSSUS widens the fairing to 1.12r; the cone then tapers from that radius.
        float fr = r * (type == RocketType.COLOSSUS ? 1.12f : 1.0f);

        if (fairing > 0) {
            // Striped collar widening to the fairing radius, then the fairing body.
            m.frustum(top, top + 0.3f, r, fr, type.sides, Region.STRIPES, 0, 0.25f);
            m.hull(top + 0.3f, top + fairing, fr, fr, type.sides, h);
        }

        // Ogive nose cone up to the full rocket height.
        float base = top + Math.max(fairing, 0);
        float cone = h - base;
        int rings = 10;
        for (int i = 0; i < rings; i++) {
            float t0 = i / (float) rings;
            float t1 = (i + 1) / (float) rings;
            // Both cone and fairing use `hull`, so the skin texture continues up to the tip.
            m.hull(base + cone * t0, base + cone * t1, ogive(fr, t0), ogive(fr, t1), type.sides, h);
        }

        // Antenna masts on the lower part of the nose cone.
        Mesh mast = new Mesh();
        float mastLength = Math.max(0.8f, h * 0.04f);
        float w = 0.05f + r * 0.02f;
        // A thin box 2w wide on the lower fifth of the cone, 0.75 of the fairing radius out from
        // the axis, standing mastLength tall.
        mast.box(fr * 0.75f, base + cone * 0.2f, -w, fr * 0.75f + w * 2, base + cone * 0.2f + mastLength, w, Region.ANTENNA);
        int masts = type == RocketType.SPEAR ? 2 : 3;
        for (int i = 0; i < masts; i++) {
            // The masts are spread evenly and offset by 0.3 rad so they do not line up with the
            // flags at 0 and π.
            m.copyRotated(mast, i * Math.PI * 2 / masts + 0.3, 0, 0);
        }
    }

    /** Ogive radius at t ∈ [0,1] from shoulder to tip. */
    private static float ogive(float r, float t) {
        // A quarter-circle profile narrowed by up to 15% towards the tip. For example, t = 0 gives
        // r, t = 0.5 gives about 0.80r, and t = 1 gives 0. The max guards the square root against
        // t just above 1.
        return (float) (r * Math.sqrt(Math.max(0.0, 1.0 - t * t)) * (1 - 0.15 * t));
    }

    private static float[] flatten(List<float[]> list) {
        // Packs four floats per entry (x, y, z, radius). An empty list gives an empty array.
        float[] out = new float[list.size() * 4];
        for (int i = 0; i < list.size(); i++) {
            System.arraycopy(list.get(i), 0, out, i * 4, 4);
        }
        return out;
    }

    private static final class Mesh {
        /**
         * Starts with room for 512 vertices and doubles whenever the next vertex would not fit.
         */
        private float[] data = new float[4096];
        private int size;

        void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz) {
            if (size + STRIDE > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            data[size++] = x;
            data[size++] = y;
            data[size++] = z;
            data[size++] = u;
            data[size++] = v;
            // The normal is normalised here, so callers may pass unnormalised vectors. A zero
            // vector becomes straight up (0, 1, 0).
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            data[size++] = len == 0 ? 0 : nx / len;
            data[size++] = len == 0 ? 1 : ny / len;
            data[size++] = len == 0 ? 0 : nz / len;
        }

        float[] array() {
            // Returns a copy trimmed to the vertices actually written.
            return Arrays.copyOf(data, size);
        }

        void hull(float y0, float y1, float r0, float r1, int sides, float height) {
            // Wraps the main skin: u covers 0 to 0.75 around the circumference, and v maps height
            // linearly so y = 0 gives 0.75 and y = height gives 0.
            ring(y0, y1, r0, r1, sides, 0f, 0.75f, 0.75f * (1 - y0 / height), 0.75f * (1 - y1 / height), 0f, 0f);
        }

        void frustum(float y0, float y1, float r0, float r1, int sides, Region region, float f0, float f1) {
            float v0 = region.v0 + (region.v1 - region.v0) * f0;
            float v1 = region.v0 + (region.v1 - region.v0) * f1;
            ring(y0, y1, r0, r1, sides, region.u0, region.u1, v0, v1, 0, 0);
        }

        void ring(float y0, float y1, float r0, float r1, int sides, float u0, float u1, float v0, float v1,
                float cx, float cz) {
            // Normal tilts by the taper.
            float slope = (r0 - r1) / Math.max(0.001f, y1 - y0);
            for (int i = 0; i < sides; i++) {
                double a0 = Math.PI * 2 * i / sides;
                double a1 = Math.PI * 2 * (i + 1) / sides;
                float c0 = (float) Math.cos(a0);
                float s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1);
                float s1 = (float) Math.sin(a1);

                float ua = u0 + (u1 - u0) * i / sides;
                float ub = u0 + (u1 - u0) * (i + 1) / sides;

                // Each side is one quad wound bottom-left, top-left, top-right, bottom-right. It
                // is centred on (cx, cz) so off-axis engine bells work too.
                vertex(cx + c0 * r0, y0, cz + s0 * r0, ua, v0, c0, slope, s0);
                vertex(cx + c0 * r1, y1, cz + s0 * r1, ua, v1, c0, slope, s0);
                vertex(cx + c1 * r1, y1, cz + s1 * r1, ub, v1, c1, slope, s1);
                vertex(cx + c1 * r0, y0, cz + s1 * r0, ub, v0, c1, slope, s1);
            }
        }

        /** Curved quad patch on the cylinder of radius r, arc from a0 to a1. */
        void patch(float y0, float y1, float r, double a0, double a1, Region region, int segments) {
            for (int i = 0; i < segments; i++) {
                double b0 = a0 + (a1 - a0) * i / segments;
                double b1 = a0 + (a1 - a0) * (i + 1) / segments;
                float c0 = (float) Math.cos(b0);
                float s0 = (float) Math.sin(b0);
                float c1 = (float) Math.cos(b1);
                float s1 = (float) Math.sin(b1);
                // U runs from u1 down to u0 as the angle increases. V is v1 at the bottom edge and
                // v0 at the top.
                float ua = region.u1 - (region.u1 - region.u0) * i / segments;
                float ub = region.u1 - (region.u1 - region.u0) * (i + 1) / segments;
                vertex(c0 * r, y0, s0 * r, ua, region.v1, c0, 0, s0);
                vertex(c0 * r, y1, s0 * r, ua, region.v0, c0, 0, s0);
                vertex(c1 * r, y1, s1 * r, ub, region.v0, c1, 0, s1);
                vertex(c1 * r, y0, s1 * r, ub, region.v1, c1, 0, s1);
            }
        }

        /** Engine bell: outer wall tapering from the exit up to the throat. */
        void bell(float x, float y, float z, float exit, float throat, float length, int sides) {
            int segments = 6;
            for (int i = 0; i < segments; i++) {
                float t0 = i / (float) segments;
                float t1 = (i + 1) / (float) segments;
                // Quadratic flare, flattening towards the throat.
                float r0 = throat + (exit - throat) * (1f - t0) * (1f - t0);
                float r1 = throat + (exit - throat) * (1f - t1) * (1f - t1);
                // The six segments together cover one eighth of the texture height, starting at
                // METAL's v0, which fills the METAL band.
                ring(y + length * t0, y + length * t1, r0, r1, sides, Region.METAL.u0, Region.METAL.u1,
                    Region.METAL.v0 + 0.125f * t0, Region.METAL.v0 + 0.125f * t1, x, z);
            }
        }

        void disc(float y, float r, int sides, Region region) {
            // Downward-facing disc; centre uses the middle of the region.
            float uc = (region.u0 + region.u1) / 2f;
            float vc = (region.v0 + region.v1) / 2f;
            for (int i = 0; i < sides; i++) {
                double a0 = Math.PI * 2 * i / sides;
                double a1 = Math.PI * 2 * (i + 1) / sides;
                // The centre vertex is repeated, so each quad collapses into a triangle of a fan.
                vertex(0, y, 0, uc, vc, 0, -1, 0);
                vertex(0, y, 0, uc, vc, 0, -1, 0);
                vertex((float) Math.cos(a1) * r, y, (float) Math.sin(a1) * r, region.u1, region.v1, 0, -1, 0);
                vertex((float) Math.cos(a0) * r, y, (float) Math.sin(a0) * r, region.u0, region.v1, 0, -1, 0);
            }
        }

        /** Double-sided flat plate for fins (outline in x=radius,y=height). */
        void plate(float[][] outline, float thick, Region region) {
            float h = thick / 2f;
            float minX = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            for (float[] p : outline) {
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
            // Back face (-z) and front face (+z).
            for (int side = -1; side <= 1; side += 2) {
                for (float[] p : outline) {
                    // UV by position within the outline's bounding box.
                    float u = region.u0 + (region.u1 - region.u0)
                        * (p[0] - minX) / Math.max(0.001f, maxX - minX);
                    float v = region.v1 - (region.v1 - region.v0)
                        * (p[1] - minY) / Math.max(0.001f, maxY - minY);
                    vertex(p[0], p[1], side * h, u, v, 0, 0, side);
                }
            }
            // Edge faces, thin slabs along each outline edge.
            for (int i = 0; i < outline.length; i++) {
                float[] a = outline[i];
                float[] b = outline[(i + 1) % outline.length];
                // The edge normal (dy, −dx) lies in the plate's plane. For the bottom edge from
                // (0.95r, base) upward and outward it points down and out.
                float nx = b[1] - a[1];
                float ny = -(b[0] - a[0]);
                vertex(a[0], a[1], -h, region.u0, region.v0, nx, ny, 0);
                vertex(b[0], b[1], -h, region.u1, region.v0, nx, ny, 0);
                // The edge faces sample only a 0.01-tall strip at the top of the region.
                vertex(b[0], b[1], h, region.u1, region.v0 + 0.01f, nx, ny, 0);
                vertex(a[0], a[1], h, region.u0, region.v0 + 0.01f, nx, ny, 0);
            }
        }

        void box(float x0, float y0, float z0, float x1, float y1, float z1, Region r) {
            // Each row holds four corners followed by the face normal.
            float[][] faces = {
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1},
                {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1},
                {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0},
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0},
                {x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0},
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0}
            };
            for (float[] f : faces) {
                vertex(f[0], f[1], f[2], r.u0, r.v1, f[12], f[13], f[14]);
                vertex(f[3], f[4], f[5], r.u1, r.v1, f[12], f[13], f[14]);
                vertex(f[6], f[7], f[8], r.u1, r.v0, f[12], f[13], f[14]);
                vertex(f[9], f[10], f[11], r.u0, r.v0, f[12], f[13], f[14]);
            }
        }

        void copyRotated(Mesh other, double angle, float ox, float oz) {
            float c = (float) Math.cos(angle);
            float s = (float) Math.sin(angle);
            float[] d = other.data;
            // Reads the other mesh's raw buffer only up to its written size. Every copied vertex
            // is appended through `vertex`, so this buffer can grow.
            for (int i = 0; i < other.size; i += STRIDE) {
                float x = d[i];
                float z = d[i + 2];
                float nx = d[i + 5];
                float nz = d[i + 7];
                // Rotates positions and normals about the vertical axis, then translates. For
                // example, an angle of π/2 maps (1, 0, 0) to (0, 0, 1) before (ox, oz) is added.
                vertex(ox + x * c - z * s, d[i + 1], oz + x * s + z * c, d[i + 3], d[i + 4],
                    nx * c - nz * s, d[i + 6], nx * s + nz * c);
            }
        }
    }
}
