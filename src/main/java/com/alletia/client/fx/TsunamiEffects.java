package com.alletia.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.Compat;
import com.alletia.AlleTiaMod;
import com.alletia.client.particle.SeaFoamParticle;
import com.alletia.client.render.FxBuffers;
import com.alletia.network.TsunamiPayload;
import com.alletia.registry.ModSounds;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The client half of the tsunami. Receives {@link TsunamiPayload} frames and,
 * for each wave:
 *
 * <ol>
 *   <li><b>Draws the wave</b> — a ring of sectors around the centre, each a
 *       strip of quads following {@link #PROFILE} at its current front, with a
 *       scrolling water texture.</li>
 *   <li><b>Sprays</b> — {@link SeaFoamParticle} sheets near the crest in the
 *       viewer's direction, with occasional vanilla splashes.</li>
 *   <li><b>Roars</b> — once, when the crest comes near the viewer.</li>
 * </ol>
 *
 * Front distances are interpolated between server frames.
 */
public final class TsunamiEffects {

    public static final Identifier TEXTURE = AlleTiaMod.id("textures/fx/tsunami_water.png");

    /** Live waves by id. */
    private static final Map<Integer, Wave> WAVES = new HashMap<>();

    private static final RandomSource RANDOM = RandomSource.create();

    /** Ticks between server keyframes; interpolation divides by this. */
    private static final float UPDATE = 3f;

    /**
     * Cross-section of the wave: {radial offset from the front in units of
     * height (negative = behind the front), height fraction}.
     */
    private static final float[][] PROFILE = {
        {-5.0f, 0.0f},
        {-2.2f, 0.3f},
        {-1.0f, 0.72f},
        {-0.35f, 0.97f},
        {0.05f, 1f},
        {0.4f, 0.9f},
        // Lip curling back down over the front.
        {0.55f, 0.66f},
        {0.32f, 0.50f},
        {0.05f, 0.36f},
        {0.08f, 0.12f},
        {0.30f, 0.0f}
    };

    /** Which {@link #PROFILE} bands read as bright scrolling foam. */
    private static final boolean[] FOAM = {false, false, false, true, true, true, true, false, false, true};

    private TsunamiEffects() {}

    public static void accept(TsunamiPayload payload) {
        // A spent frame for an id that is not held is ignored and never creates a wave.
        if (payload.spent()) {
            Wave wave = WAVES.get(payload.id());
            if (wave != null) {
                wave.dying = true; // fade out over a few ticks rather than vanishing
            }
            return;
        }
        // The first frame fixes the centre and sea level; later frames only update fronts and
        // heights.
        WAVES.computeIfAbsent(payload.id(), id -> new Wave(payload)).update(payload);
    }

    /** Drop all waves on logout. */
    public static void onLogout() {
        WAVES.clear();
    }

    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no level there is nothing to draw into, so all waves are dropped.
            WAVES.clear();
            return;
        }
        if (mc.isPaused()) {
            return; // client world is frozen; don't age, fade or spawn particles
        }
        Iterator<Wave> it = WAVES.values().iterator();
        while (it.hasNext()) {
            Wave wave = it.next();
            wave.age++;
            if (wave.dying) {
                // From full strength this takes about 25 ticks to reach zero.
                wave.fade -= 0.04f;
                if (wave.fade <= 0f) {
                    it.remove();
                    continue;
                }
            }
            wave.spray(mc, mc.level);
        }
    }

    /**
     * Draw every live wave. Geometry is built relative to {@code cameraPos}.
     */
    public static void onRenderLevel(PoseStack poseStack, Vec3 cameraPos, float partialTick) {
        if (WAVES.isEmpty()) {
            return;
        }
        Minecraft.getInstance();
        FxBuffers buffers = FxBuffers.begin();
        // All waves share one render type and are flushed in one batch.
        RenderType type = RenderTypes.entityTranslucent(TEXTURE);
        VertexConsumer buffer = buffers.getBuffer(type);
        for (Wave wave : WAVES.values()) {
            wave.draw(poseStack, buffer, cameraPos, partialTick);
        }
        buffers.endBatch(type);
        buffers.finish(poseStack);
    }

    /** One wave's live state: a ring of per-angle fronts, interpolated in time. */
    private static final class Wave {
        private final double cx;
        private final double cz;
        private final int sea;

        // Per-angle front distance: interpolation start and newest keyframe.
        private float[] before;
        private float[] now;
        private float[] heights;
        private int received; // age at the last keyframe, for interpolation
        private int age;
        private boolean dying;
        private float fade = 1f;
        private boolean roared;

        Wave(TsunamiPayload payload) {
            this.cx = payload.x();
            this.cz = payload.z();
            this.sea = payload.sea();
        }

        void update(TsunamiPayload payload) {
            // The height array is read at the same indices, so both arrays must have one entry per
            // ray.
            int rays = payload.distance().length;
            float[] dist = new float[rays];
            float[] height = new float[rays];
            // Distances and heights arrive in quarter blocks.
            for (int i = 0; i < rays; i++) {
                // Example: 100 becomes 25 blocks.
                dist[i] = payload.distance()[i] / 4f;
                // The mask reads the height as an unsigned byte, giving 0 to 63.75 blocks.
                height[i] = (payload.height()[i] & 0xFF) / 4f;
            }
            // Starting from where the front is drawn right now avoids a jump. If the ray count
            // changes, the old array cannot be blended, so the front snaps.
            before = (now != null && now.length == rays) ? current(1f) : dist;
            now = dist;
            heights = height;
            received = age;
        }

        /** The front distance per angle, linearly blended {@code before} → {@code now}. */
        private float[] current(float partialTick) {
            float[] out = new float[now.length];
            // One tick after a keyframe with partialTick 0.5 gives 1.5 / 3 = 0.5. The clamp holds
            // the front at the newest keyframe when the next one is late.
            float t = Mth.clamp((age - received + partialTick) / UPDATE, 0f, 1f);
            for (int i = 0; i < now.length; i++) {
                out[i] = Mth.lerp(t, before[i], now[i]);
            }
            return out;
        }

        /**
         * Build the wave: for each angular sector between two rays, one quad per
         * pair of neighbouring {@link #PROFILE} points.
         */
        void draw(PoseStack poseStack, VertexConsumer buffer, Vec3 cameraPos, float partialTick) {
            if (now == null) {
                return;
            }
            float[] fronts = current(partialTick);
            int rays = fronts.length;
            float scroll = age + partialTick;
            PoseStack.Pose pose = poseStack.last();
            // Spray uses the same 0.10 offset; keep them together.
            float surfaceY = sea - 0.10f;
            // Fixed light level, independent of the world lighting.
            int light = LightCoordsUtil.pack(0, 15);

            for (int i = 0; i < rays; i++) {
                // The last sector wraps round to ray 0 to close the ring.
                int next = (i + 1) % rays;
                // The fade also flattens a dying wave as it goes transparent.
                float h = heights[i] * fade;
                float hNext = heights[next] * fade;
                if (h < 0.3f && hNext < 0.3f) {
                    continue;
                }

                double a0 = 2.0 * Math.PI * i / rays;
                double a1 = 2.0 * Math.PI * (i + 1) / rays;
                // Skip sectors more than 700 blocks from the camera.
                double midDx = cx + Math.cos(a0) * fronts[i] - cameraPos.x;
                double midDz = cz + Math.sin(a0) * fronts[i] - cameraPos.z;
                // Only ray i's front point is tested, not the whole sector.
                if (midDx * midDx + midDz * midDz > 700.0 * 700.0) {
                    continue;
                }
                // Arc length: front 100 with 360 rays gives about 1.75 blocks.
                float span = (float) (fronts[i] * (a1 - a0)); // ring width at this front
                // There is one band between each pair of neighbouring profile points; FOAM must
                // keep exactly PROFILE.length − 1 entries.
                for (int band = 0; band + 1 < PROFILE.length; band++) {
                    boolean foam = FOAM[band];
                    // Tint: foam bands white, the rest shades of sea water.
                    float tintR = foam ? 0.92f : band < 2 ? 0.16f : band < 7 ? 0.20f : 0.10f;
                    float tintG = foam ? 0.96f : band < 2 ? 0.42f : band < 7 ? 0.52f : 0.32f;
                    float tintB = foam ? 0.98f : band < 2 ? 0.50f : band < 7 ? 0.58f : 0.38f;
                    float alpha = (foam ? 0.95f : band == 0 ? 0.55f : 0.86f) * fade;

                    Vec3 p00 = point(a0, fronts[i], h, PROFILE[band], surfaceY, cameraPos);
                    Vec3 p01 = point(a0, fronts[i], h, PROFILE[band + 1], surfaceY, cameraPos);
                    Vec3 p11 = point(a1, fronts[next], hNext, PROFILE[band + 1], surfaceY, cameraPos);
                    Vec3 p10 = point(a1, fronts[next], hNext, PROFILE[band], surfaceY, cameraPos);
                    Vec3 n = p01.subtract(p00).cross(p10.subtract(p00));
                    // Zero-area quads, for example at a front of 0, have no usable normal and are
                    // skipped.
                    if (n.lengthSqr() < 1.0e-8) {
                        continue;
                    }
                    n = n.normalize();
                    // Point the normals of the rising face bands upward.
                    if (n.y < 0.0 && band < 5) {
                        n = n.scale(-1.0);
                    }

                    // Texture runs along the ring and scrolls over time, foam faster.
                    float su0 = (float) (i * span / 6.0);
                    float su1 = su0 + span / 6f;
                    // Each band covers a third of the texture. Foam scrolls one repeat per 50
                    // ticks and water one per 125.
                    float sv0 = band / 3f + scroll * (foam ? 0.02f : 0.008f);
                    float sv1 = (band + 1) / 3f + scroll * (foam ? 0.02f : 0.008f);
                    vertex(buffer, pose, p00, su0, sv0, tintR, tintG, tintB, alpha, light, n);
                    vertex(buffer, pose, p01, su0, sv1, tintR, tintG, tintB, alpha, light, n);
                    vertex(buffer, pose, p11, su1, sv1, tintR, tintG, tintB, alpha, light, n);
                    vertex(buffer, pose, p10, su1, sv0, tintR, tintG, tintB, alpha, light, n);
                }
            }
        }

        /**
         * One profile point: offset radially from the front by
         * {@code [0]·height} (height at least 0.5), lifted by
         * {@code [1]·height} above the surface.
         */
        private Vec3 point(
                double angle,
                float front,
                float height,
                float[] frac,
                float surfaceY,
                Vec3 cameraPos) {
            // The radial spread never shrinks below half a block, while the lift uses the raw
            // height.
            double r = front + frac[0] * Math.max(height, 0.5f);
            // Coordinates are camera-relative, so the float casts in vertex keep their precision
            // far from the origin.
            return new Vec3(
                    cx + Math.cos(angle) * r - cameraPos.x,
                    surfaceY + frac[1] * height - cameraPos.y,
                    cz + Math.sin(angle) * r - cameraPos.z);
        }

        private static void vertex(
                VertexConsumer buffer,
                PoseStack.Pose pose,
                Vec3 p,
                float u,
                float v,
                float r,
                float g,
                float b,
                float a,
                int light,
                Vec3 n) {
            buffer.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                    .setColor(r, g, b, a)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
        }

        /**
         * Run every client tick: plays the roar once when the crest nears the
         * viewer, and spawns foam and splash particles along the crest in the
         * viewer's direction, limited by {@link FxBudget}.
         */
        void spray(Minecraft mc, ClientLevel level) {
            Entity viewer = mc.getCameraEntity();
            if (viewer == null || now == null || dying) {
                return;
            }
            int rays = now.length;
            double toX = viewer.getX() - cx;
            double toZ = viewer.getZ() - cz;
            double viewRadius = Math.sqrt(toX * toX + toZ * toZ);
            // atan2 gives −π..π, so the index can be negative or equal to rays; floorMod folds it
            // into 0..rays−1.
            int viewAngle = Math.floorMod((int) Math.round(Math.atan2(toZ, toX) / (2.0 * Math.PI) * rays), rays);

            // The roar: played once, non-attenuated and relative to the listener,
            // when the front in the viewer's direction comes close.
            if (!roared && heights[viewAngle] > 0.5f
                    && Math.abs(viewRadius - now[viewAngle]) < 40.0 + heights[viewAngle] * 2.0) {
                roared = true;
                // Height 10 gives volume 1; the result is kept within 0.4..2.
                float volume = Mth.clamp(heights[viewAngle] / 10f, 0.4f, 2.0f);
                mc.getSoundManager().play(new SimpleSoundInstance(
                        Compat.soundId(ModSounds.TSUNAMI_ROAR.get()), SoundSource.WEATHER,
                        volume, 0.9f,
                        SoundInstance.createUnseededRandom(),
                        false, 0, SoundInstance.Attenuation.NONE,
                        0.0, 0.0, 0.0, true));
            }

            // Without the shared provider this also skips the vanilla splashes.
            if (SeaFoamParticle.Provider.shared == null) {
                return;
            }
            // Sample rays within about 100 blocks of arc either side of the
            // viewer's direction, at most half the ring.
            int span = Math.max(
                    1,
                    (int) Math.ceil(
                            rays * Math.min(0.5, 100.0 / Math.max(1.0, now[viewAngle] * Math.PI * 2.0))));
            // The bound is re-evaluated on every pass.
            for (int s = 0; s < FxBudget.count(34.0); s++) {
                // The offset is uniform over −span..span inclusive.
                int i = Math.floorMod(viewAngle + RANDOM.nextInt(span * 2 + 1) - span, rays);
                float h = heights[i];
                if (h < 0.6f) {
                    continue;
                }
                double a = 2.0 * Math.PI * i / rays;
                // Around the front line, high up on the wave.
                double r = now[i] + (RANDOM.nextDouble() * 0.6 - 0.1) * h;
                double x = cx + Math.cos(a) * r;
                double z = cz + Math.sin(a) * r;
                double y = sea - 0.10 + h * (0.75 + RANDOM.nextDouble() * 0.3);
                // Skip spray more than 140 blocks from the viewer.
                if ((x - viewer.getX()) * (x - viewer.getX()) + (z - viewer.getZ()) * (z - viewer.getZ())
                        > 140.0 * 140.0) {
                    continue;
                }
                double speed = 0.15 + RANDOM.nextDouble() * 0.3;
                SeaFoamParticle sheet = new SeaFoamParticle(
                        level, x, y, z,
                        Math.cos(a) * speed, 0.08 + RANDOM.nextDouble() * 0.15, Math.sin(a) * speed,
                        SeaFoamParticle.Provider.shared,
                        (float) Mth.clamp(h / 6.0, 0.8, 4.0));
                // The foam sheet is only added if the budget accepts its lifetime.
                if (FxBudget.take(sheet.getLifetime())) {
                    mc.particleEngine.add(sheet);
                }
                if (RANDOM.nextInt(4) == 0) {
                    Particle chunk = mc.particleEngine.createParticle(
                            ParticleTypes.SPLASH, x, y + 0.5, z,
                            Math.cos(a) * 0.4, 0.5, Math.sin(a) * 0.4);
                    if (chunk != null) {
                        // createParticle has already added the splash; its lifetime is only
                        // counted against the budget here.
                        FxBudget.take(chunk.getLifetime());
                    }
                }
            }
        }
    }
}
