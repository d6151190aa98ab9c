/*
 * Client-side state and drawing for the CORRUPT blasts, driven by two network payloads. `start`
 * sorts each effect payload by its event number into the bore effects, the doom announcer, the
 * short-lived beam list or the list of blast clouds, and `progress` records crater progress by id.
 * `onClientTick` ages and expires all of these, while the render, fog, camera and HUD hooks each
 * read the same static lists every frame. The camera fields are written by a blast when its sound
 * reaches the player and are read and faded out by `onCameraAngles`. `onLogout` empties all of
 * this shared state, and it also runs whenever the tick finds no level.
 */
package com.alletia.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.Compat;
import com.alletia.NuclearClientConfig;
import com.alletia.client.ClientHooks;
import com.alletia.client.render.FxBuffers;
import com.alletia.network.CorruptFxPayload;
import com.alletia.network.CraterProgressPayload;
import com.alletia.registry.ModSounds;
import com.alletia.warhead.CorruptArsenal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client side of the CORRUPT blasts: blast clouds, impact beams, screen
 * overlays, camera motion, sounds and the crater progress HUD.
 */
public final class CorruptEffects {

    /**
     * Lifetime in ticks of the laser column drawn for the first event.
     */
    static final double LASER = 140.0;
    /**
     * Ticks a blast cloud is drawn for.
     */
    static final int CLOUD_TICKS = 640;

    /**
     * Blast clouds in arrival order; `start` keeps at most 8 by dropping the oldest.
     */
    private static final List<Fx> ACTIVE = new ArrayList<>();
    /**
     * Impact beams; once 200 are held, further beams are ignored rather than replacing old ones.
     */
    private static final List<Beam> BEAMS = new ArrayList<>();
    /**
     * Crater progress by payload id; insertion order fixes the HUD bar order, and updating an
     * existing id keeps its original slot.
     */
    private static final Map<Integer, Progress> PROGRESS = new LinkedHashMap<>();
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Camera motion shared by all blasts; the latest blast to be heard overwrites it. `camLength`
     * starts at 1, so the fade divisor is never zero.
     */
    private static CorruptArsenal.Cam camMode = CorruptArsenal.Cam.SHAKE;
    private static int camTicks;
    private static int camLength = 1;
    private static float camStrength;

    private CorruptEffects() {
    }

    /**
     * Routes by event number: 30 and above go to the bore, 20 and above to the doom announcer, 10
     * and above become beams, and 0 to 9 become clouds. For example, event 12 is a beam and event
     * 3 is an echo cloud. Payloads are dropped while no level is loaded.
     */
    public static void start(CorruptFxPayload p) {
        if (Minecraft.getInstance().level == null) return;
        if (p.event() >= 30) {
            CorruptBoreFx.start(p);
            return;
        }
        if (p.event() >= 20) {
            CorruptDoom.announce(p.spec(), p.event());
            return;
        }
        if (p.event() >= 10) {
            if (BEAMS.size() < 200) BEAMS.add(new Beam(p));
            return;
        }
        // Drops the oldest cloud so a ninth blast always appears.
        if (ACTIVE.size() >= 8) ACTIVE.remove(0);
        ACTIVE.add(new Fx(p));
    }

    public static void progress(CraterProgressPayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Stamped with the arrival time so stale entries expire in onClientTick.
        PROGRESS.put(p.id(), new Progress(p.spec(), p.permille(), p.front(), p.radius(), level.getGameTime()));
    }

    /**
     * True while any blast cloud is alive; beams, bore effects and progress bars are not counted.
     */
    public static boolean active() {
        return !ACTIVE.isEmpty();
    }

    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Losing the level counts as a logout, so nothing leaks into the next world.
        if (level == null) {
            onLogout();
            return;
        }
        // Nothing ages while paused, so effects resume where they stopped.
        if (mc.isPaused()) return;
        if (camTicks > 0) camTicks--;
        Iterator<Fx> it = ACTIVE.iterator();
        while (it.hasNext()) if (it.next().tick(mc, level)) it.remove();
        // Kind 4 beams last 3 ticks, all others 40.
        BEAMS.removeIf(b -> ++b.age > (b.kind == 4 ? 3 : 40));
        CorruptDoom.tick();
        CorruptBoreFx.tick(level);
        // Drops progress more than 100 ticks old, or stamped more than 100 ticks ahead of now, as
        // after the game time jumps back. For example, an entry seen at 1000 goes at time 1101.
        PROGRESS.values().removeIf(p -> level.getGameTime() - p.seen > 100 || p.seen > level.getGameTime() + 100);
        CorruptMissileFx.onClientTick(mc);
    }

    public static void onLogout() {
        ACTIVE.clear();
        CorruptBoreFx.clear();
        BEAMS.clear();
        CorruptDoom.reset();
        PROGRESS.clear();
        // Zeroing the timer stops any camera motion at once.
        camTicks = 0;
        CorruptMissileFx.onLogout();
    }

    public static void onRenderLevel(PoseStack poseStack, Vec3 camera, float partialTicks) {
        // Reset every frame so the HUD tint does not linger after the clouds are gone or skipped.
        CorruptCloud.inside = 0;
        // Skips buffer setup entirely when none of the four sources has anything to draw.
        if (ACTIVE.isEmpty() && BEAMS.isEmpty() && !CorruptBoreFx.any() && !CorruptMissileFx.hasStages()) return;
        FxBuffers b = FxBuffers.begin();
        // Missile stages are drawn and flushed on their own before the clouds.
        CorruptMissileFx.drawStages(poseStack, b, camera, partialTicks);
        b.endBatch(FxRenderTypes.GLOW);

        // The cloud bodies use the same translucent texture as the mushroom clouds.
        if (NuclearClientConfig.flag(NuclearClientConfig.VOLUMETRIC_CLOUD)) {
            // The clouds are drawn by MushroomCloud, which measures how deep the camera is inside
            // them; that reading becomes this frame's corrupted inside tint.
            MushroomCloud.inside = 0;
            for (Fx fx : ACTIVE) fx.drawCloud(poseStack, b, camera, partialTicks);
            CorruptCloud.inside = MushroomCloud.inside;
            float[] in = MushroomCloud.insideColour;
            // Packs the float tint into 0xRRGGBB; for example, {1, 0.5, 0} gives 0xFF7F00.
            CorruptCloud.insideColour = (int) (in[0] * 255) << 16 | (int) (in[1] * 255) << 8 | (int) (in[2] * 255);
            b.endBatch(RenderTypes.entityTranslucent(MushroomCloud.TEXTURE));
        }

        // Everything else in one camera-relative frame on the glow layer.
        poseStack.pushPose();
        // Moving the origin to the camera lets the glow draws below take plain world coordinates.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer out = b.getBuffer(FxRenderTypes.GLOW);
        for (Fx fx : ACTIVE) fx.drawGlow(pose, out, partialTicks);
        for (Beam beam : BEAMS) beam.draw(pose, out, partialTicks);
        CorruptBoreFx.draw(pose, out, partialTicks);
        b.endBatch(FxRenderTypes.GLOW);
        poseStack.popPose();
        // Runs after the pose is popped, once every batch has been ended.
        b.finish(poseStack);
    }

    /**
     * Pushes the terrain fog back far enough to show every young cloud,
     * capped just short of the render distance.
     */
    public static float terrainFogEnd(Vec3 camera, float terrainFogEnd) {
        // Only raises the fog end. Each cloud younger than `CLOUD_TICKS` asks for its distance
        // plus 1.2 times its scaled size. The result is capped at the effective render distance
        // times 64 times 0.95, so 12 gives 729.6.
        double wanted = 0.0;
        for (Fx fx : ACTIVE) {
            if (fx.age < CLOUD_TICKS) {
                wanted = Math.max(wanted, camera.distanceTo(fx.centre) + CorruptCloud.scale(fx.radius) * 1.2);
            }
        }
        if (wanted <= 0.0) return terrainFogEnd;
        return Math.max(terrainFogEnd,
                (float) Math.min(wanted, Minecraft.getInstance().options.getEffectiveRenderDistance() * 64.0f * 0.95));
    }

    /**
     * Each cloud blends over the result of the one before, so later blasts tint on top of earlier
     * ones.
     */
    public static void onFogColor(Vec3 camera, float partialTicks, float[] rgb) {
        for (Fx fx : ACTIVE) {
            float s = fx.skyTint(camera, partialTicks);
            if (s <= 0.01f) continue;
            // The two sun-eating effects pull the fog towards near-black purple; every other class
            // uses its secondary colour.
            float[] tint = fx.spec.effect() == CorruptArsenal.Effect.INVERTED_SUN
                    || fx.spec.effect() == CorruptArsenal.Effect.ECLIPSE_MAW
                    ? new float[]{0.02f, 0, 0.03f} : fx.spec.rgb(fx.spec.secondary());
            rgb[0] = Mth.lerp(s, rgb[0], tint[0]);
            rgb[1] = Mth.lerp(s, rgb[1], tint[1]);
            rgb[2] = Mth.lerp(s, rgb[2], tint[2]);
        }
    }

    /**
     * Applies the class's camera motion while the camera timer runs, fading
     * out over its length.
     */
    public static void onCameraAngles(ClientHooks.Angles e) {
        // The strength falls linearly to zero over `camLength`. For example, strength 1, length
        // 100, 50 ticks left and a partial tick of 0.5 give k = 0.495.
        if (camTicks <= 0) return;
        double pt = e.getPartialTick();
        float k = (float) (camStrength * Math.max(0, (camTicks - pt) / camLength));
        // Game time plus the partial tick keeps the wave phase smooth between ticks.
        double t = (Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime()) + pt;
        float dp = 0, dy = 0, dr = 0;
        switch (camMode) {
            case SHAKE -> {
                dp = (float) (Math.sin(t * 2.9) + 0.5 * Math.sin(t * 8.3)) * 3.6f;
                dy = (float) (Math.cos(t * 3.1) + 0.4 * Math.sin(t * 9.7)) * 2.8f;
                dr = (float) Math.sin(t * 4.3) * 4.0f;
            }
            case SWAY -> {
                dr = (float) Math.sin(t * 0.35) * 9.0f;
                dy = (float) Math.sin(t * 0.21) * 3.0f;
            }
            case JITTER -> {
                // The offsets hold for 3 ticks and then jump; each is a hash in [0, 1), centred,
                // times 7, so it stays within ±3.5 degrees.
                long step = (long) (t / 3.0);
                dp = (float) (CorruptTerrainNoise.hash(step, 1) - 0.5) * 7.0f;
                dy = (float) (CorruptTerrainNoise.hash(step, 2) - 0.5) * 7.0f;
            }
            case WOBBLE -> dp = (float) (Math.sin(t * 0.9) * 6.0 * Math.abs(Math.sin(t * 0.13)));
            case TILT -> dr = 14.0f;
            case DRIFT -> {
                // Yaw creeps up by 0.08 per tick to 28.8 degrees, then snaps back as t wraps at
                // 360.
                dy = (float) ((t % 360.0) * 0.08);
                dp = (float) Math.sin(t * 0.05) * 4.0f;
            }
            default -> {
            }
        }
        // Offsets are added to the angles from earlier handlers, never replacing them.
        e.setPitch(e.getPitch() + dp * k);
        e.setYaw(e.getYaw() + dy * k);
        e.setRoll(e.getRoll() + dr * k);
    }

    public static void drawHud(GuiGraphicsExtractor g, float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        Entity eye = mc.getCameraEntity();
        int w = g.guiWidth(), h = g.guiHeight();
        // Screen overlays need a camera entity to measure distance; without one, only the shared
        // overlays below are drawn.
        if (eye != null) for (Fx fx : ACTIVE) fx.drawScreen(g, eye.position(), partialTicks, w, h);

        // Inside the cloud the view is washed in a dimmed copy of the cloud's
        // colour, with darkened bands at the top and bottom edges.
        if (CorruptCloud.inside > 0.01f) {
            float a = CorruptCloud.inside;
            int c = CorruptCloud.insideColour;
            // Divides each channel by three; for example, 0x9966FF becomes 0x332255. This tint is
            // washed over at up to alpha 150.
            int dim = ((c >> 16 & 0xff) / 3) << 16 | ((c >> 8 & 0xff) / 3) << 8 | (c & 0xff) / 3;
            g.fill(0, 0, w, h, (int) (a * 150f) << 24 | dim);
            int edge = (int) (Math.min(w, h) * 0.18f);
            // Six overlapping bands, each at alpha 40, darken more towards the very edge. With a
            // 400-pixel short side, edge is 72 and the band heights run from 13 down to 3 pixels.
            for (int i = 0; i < 6; i++) {
                int e = edge * (6 - i) / 6;
                g.fill(0, 0, w, e / 6 + 1, (int) (a * 40f) << 24);
                g.fill(0, h - e / 6 - 1, w, h, (int) (a * 40f) << 24);
            }
        }
        CorruptMissileFx.drawHud(g, w, h);
        CorruptDoom.draw(g, w, h, partialTicks);
        if (!PROGRESS.isEmpty() && NuclearClientConfig.flag(NuclearClientConfig.CRATER_PROGRESS_HUD)
                && !mc.gui.hud.isHidden()) {
            // One bar per crater; finished ones stay for 40 ticks.
            int y = 6;
            for (Progress p : PROGRESS.values()) {
                // A finished crater's bar hides once 40 ticks pass with no new update.
                if (p.permille >= 1000 && mc.level != null && mc.level.getGameTime() - p.seen > 40) continue;
                CorruptArsenal.Spec s = CorruptArsenal.byIndex(p.spec);
                int bw = 182, x = (w - bw) / 2;
                int colour = 0xff000000 | s.secondary();
                g.fill(x - 1, y + 9, x + bw + 1, y + 15, 0xC0000000);
                // The bar width is proportional to permille; for example, 500 fills 91 of 182
                // pixels.
                g.fill(x, y + 10, x + bw * p.permille / 1000, y + 14, colour);
                // The percentage is integer division; for example, 999 permille shows 99%.
                String label = s.en() + "  " + p.permille / 10 + "%  " + p.front + "/" + p.radius + " m";
                g.text(mc.font, label, (w - mc.font.width(label)) / 2, y, 0xffffffff);
                y += 20;
            }
        }
    }

    /**
     * Plain non-positional playback relative to the listener.
     */
    static void play(SoundEvent event, float volume, float pitch) {
        // Attenuation NONE with relative set and a zero offset keeps the volume independent of
        // where the listener stands.
        Minecraft.getInstance().getSoundManager()
                .play(new SimpleSoundInstance(Compat.soundId(event), SoundSource.BLOCKS, volume, pitch,
                        SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE,
                        0.0, 0.0, 0.0, true));
    }

    /**
     * Ids 1 to 3 pick a class sound; any other id, including 0, falls back to the boom.
     */
    static SoundEvent base(int id) {
        return switch (id) {
            case 1 -> ModSounds.CORRUPT_CHOIR.get();
            case 2 -> ModSounds.CORRUPT_GLITCH.get();
            case 3 -> ModSounds.CORRUPT_HUM.get();
            default -> ModSounds.CORRUPT_BOOM.get();
        };
    }

    /**
     * Mixes two longs into a deterministic value in [0, 1).
     */
    static final class CorruptTerrainNoise {
        /**
         * Multiplies, xor-shifts and multiplies again to spread the bits, then divides the top 53
         * bits by 2^53 for a double in [0, 1). The same pair always gives the same value.
         */
        static double hash(long a, long b) {
            long h = a * -7046029254386353131L ^ b * -4417276706812531889L;
            h ^= h >>> 31;
            h *= -49064778989728563L;
            h ^= h >>> 33;
            return (h >>> 11) / (double) (1L << 53);
        }
    }

    static final class CorruptBlastClient {
        static final int DYNAMICS = 300;
    }

    /**
     * One impact beam from a CorruptFxPayload; each kind has its own colour,
     * width and lifetime.
     */
    private static final class Beam {
        /**
         * The beam's top is `hit.y` plus `height`, which comes from the payload's radius; its kind
         * comes from the core field.
         */
        final Vec3 hit;
        final int height;
        final int kind;
        final CorruptArsenal.Spec spec;
        int age;

        Beam(CorruptFxPayload p) {
            this.hit = new Vec3(p.x(), p.y(), p.z());
            this.height = p.radius();
            this.kind = p.core();
            this.spec = CorruptArsenal.byIndex(p.spec());
        }

        /**
         * Kinds 1 and 2 use fixed orange tones, kind 3 the secondary colour, and every other kind
         * the glow colour.
         */
        float[] colour() {
            return switch (kind) {
                case 1 -> new float[]{1f, 0.55f, 0.15f};
                case 2 -> new float[]{1f, 0.25f, 0.05f};
                case 3 -> spec.rgb(spec.secondary());
                default -> spec.rgb(spec.glow());
            };
        }

        /**
         * Alpha fades linearly over a per-kind life of 3, 30 or 18 ticks, while `onClientTick`
         * removes beams after 3 or 40 ticks. A kind 2 beam at age 15 draws at alpha 0.5.
         */
        void draw(Matrix4f pose, VertexConsumer out, float partialTicks) {
            float age = this.age + partialTicks;
            float life = kind == 4 ? 3 : kind == 2 ? 30 : 18;
            float a = Math.max(0, 1 - age / life);
            if (a <= 0) return;
            float[] c = colour();
            if (kind == 4) {
                // A thin red column with a ring that tightens as the lock
                // value (height / 1000) grows, and a bright centre dot.
                float lock = height / 1000f;
                CorruptDraw.column(pose, out, hit.x, hit.y, hit.y + 500, hit.z,
                        0.25f + 0.5f * lock, 6, 1f, 0.08f, 0.1f, a, a * 0.5f);
                float ring = 2 + (1 - lock) * 9;
                CorruptDraw.ring(pose, out, hit.x, hit.y + 0.3, hit.z, ring, ring + 0.5f, 24, 1f, 0.1f, 0.1f, a, a);
                CorruptDraw.ring(pose, out, hit.x, hit.y + 0.3, hit.z, 0, 1f, 12, 1f, 0.9f, 0.9f, a, a * 0.5f);
                return;
            }
            // A fixed-width beacon; the width depends only on the kind.
            float w = kind == 0 ? 1.4f : kind == 1 ? 2.2f : kind == 2 ? 3.0f : 0.8f;
            // Kind 1 extends down from the top over six ticks; the others
            // appear whole.
            double top = hit.y + height;
            // Kind 1 grows downward: at age 3 the bottom sits halfway down, and after 6 ticks it
            // reaches the ground.
            double bottom = kind == 1 ? Math.max(hit.y, top - height * Math.min(1, age / 6.0)) : hit.y;
            CorruptDraw.column(pose, out, hit.x, bottom, top, hit.z, w, 10,
                    c[0], c[1], c[2], a, a * 0.15f);
            CorruptDraw.column(pose, out, hit.x, bottom, top, hit.z, w * 2.5f, 10,
                    c[0], c[1], c[2], a * 0.35f, 0);
            CorruptDraw.ring(pose, out, hit.x, hit.y + 0.4, hit.z, 0, w * 4 + age * 0.6f, 20,
                    c[0], c[1], c[2], a, 0);
        }
    }

    /**
     * Per-id crater progress, with the game time it last arrived so stale
     * entries can be dropped.
     */
    record Progress(int spec, int permille, int front, int radius, long seen) {
    }

    /**
     * One blast cloud. An event from 1 to 9 marks an echo, which is drawn larger, later and
     * fainter than event 0.
     */
    private static final class Fx {
        final Vec3 centre;
        final int radius, core, event;
        final CorruptArsenal.Spec spec;
        int age;
        boolean heard;

        Fx(CorruptFxPayload p) {
            this.centre = new Vec3(p.x(), p.y(), p.z());
            this.radius = p.radius();
            this.core = p.core();
            this.event = p.event();
            this.spec = CorruptArsenal.byIndex(p.spec());
        }

        float echoScale() {
            // For example, event 2 gives 1.7.
            return 1 + event * 0.35f;
        }

        double ringReach() {
            // The radius counts only up to 3000 before the echo scaling is applied.
            return Math.min(radius, 3000.0) * echoScale();
        }

        double ring(double t) {
            double reach = ringReach();
            // The wave moves at least 17.15 blocks per tick, or faster so it reaches its end
            // within 200 ticks. A reach of 6000 moves at 30 per tick.
            return Math.min(reach, t * Math.max(17.15, reach / 200.0));
        }

        /**
         * @return true when spent
         */
        boolean tick(Minecraft mc, ClientLevel level) {
            age++;
            Entity eye = mc.getCameraEntity();
            // Without a camera entity, the blast simply ages out after 680 ticks.
            if (eye == null) return age > (CLOUD_TICKS + 40);
            double dist = eye.position().distanceTo(centre);

            // The sound arrives once, delayed by distance at 17.15 blocks per tick.
            if (!heard && (age * 17.15 >= dist || age > 800)) {
                heard = true;
                double reach = Math.max(1500.0, radius * 1.2);
                // For example, radius 2000 gives a reach of 2400, so a player 600 away gets
                // intensity 0.75.
                float intensity = (float) Mth.clamp(1.0 - dist / reach, 0.0, 1.0);
                if (dist < reach * 1.5) {
                    // Close: the class's own sound over the boom; tinnitus
                    // and deafening when strong enough.
                    play(base(spec.sound()), 0.4f + 0.6f * intensity, spec.pitch());
                    play(ModSounds.CORRUPT_BOOM.get(), 0.3f + 0.7f * intensity, spec.pitch() * 0.8f);
                    if (intensity > 0.3f) {
                        play(ModSounds.TINNITUS.get(), intensity, 1f);
                        // At intensity 0.75 the deafening lasts 180 ticks.
                        BlastEffects.deafen((int) (60 + 160 * intensity), 0.15f + (1 - intensity) * 0.4f);
                    }
                    // The class's camera behaviour, scaled by intensity.
                    camMode = spec.cam();
                    // At intensity 0.75 the strength is 1.0 and the motion lasts 130 ticks; the
                    // length is saved so the fade starts from full.
                    camStrength = Mth.clamp(0.25f + intensity, 0.2f, 1.2f);
                    camTicks = (int) (40 + 120 * intensity);
                    camLength = camTicks;
                } else {
                    // Listeners beyond 1.5 times the reach hear only a fixed-volume distant
                    // rumble, with no camera motion.
                    play(ModSounds.NUKE_DISTANT.get(), 0.6f, spec.pitch());
                }
            }

            // ---- ambient side effects close to the player ----
            if (dist < Math.max(radius, 600) && age < 300
                    && FxBudget.density() > 0) ambient(level, eye);

            // A small fireball at ground zero.
            if (age < 60 && dist < 700) fireball(level);

            // Sparks at the foot of the laser while it stands.
            if (event == 0 && age < LASER && dist < 1200) laserSparks(level);
            return age > (CLOUD_TICKS + 40);
        }

        private void ambient(ClientLevel level, Entity eye) {
            // Picks one particle type by effect and spawns it falling slowly in a 32 by 16 by 32
            // box above the viewer, stopping as soon as the budget refuses.
            int n = FxBudget.count(4.0);
            ParticleOptions p = switch (spec.effect()) {
                case ASH_CHOIR, PALE_MONOLITH -> ParticleTypes.WHITE_ASH;
                case CINDER_PSALM, INVERTED_SUN -> ParticleTypes.LAVA;
                case STATIC_STORM, RIFT_SPEAR -> ParticleTypes.ELECTRIC_SPARK;
                case SINGULARITY, VOID_BLOOM, SPIRAL_SCHISM -> ParticleTypes.REVERSE_PORTAL;
                case PLAGUE_CORE, CHRONO_ROT -> ParticleTypes.MYCELIUM;
                case NULL_TIDE -> ParticleTypes.SQUID_INK;
                case SHATTER_PRISM, HEX_LATTICE -> ParticleTypes.END_ROD;
                case GLITCH_NOVA -> ParticleTypes.CRIT;
                case BONE_GARDEN, FRACTURE_ENGINE, RUST_HALO -> ParticleTypes.ASH;
                default -> ParticleTypes.PORTAL;
            };
            for (int i = 0; i < n; i++) {
                if (!FxBudget.take(60)) return;
                double x = eye.getX() + (RANDOM.nextDouble() - 0.5) * 32;
                double y = eye.getY() + RANDOM.nextDouble() * 16;
                double z = eye.getZ() + (RANDOM.nextDouble() - 0.5) * 32;
                level.addParticle(p, x, y, z, 0, -0.02, 0);
            }
            // These two effects add one large dust mote in a primary or secondary colour each
            // tick.
            if (spec.effect() == CorruptArsenal.Effect.GLITCH_NOVA
                    || spec.effect() == CorruptArsenal.Effect.HEX_LATTICE) {
                float[] c = spec.rgb(RANDOM.nextBoolean() ? spec.primary() : spec.secondary());
                level.addParticle(Compat.dust(c[0], c[1], c[2], 2.0f),
                        eye.getX() + (RANDOM.nextDouble() - 0.5) * 20,
                        eye.getY() + RANDOM.nextDouble() * 8,
                        eye.getZ() + (RANDOM.nextDouble() - 0.5) * 20,
                        0, 0, 0);
            }
        }

        private void laserSparks(ClientLevel level) {
            int n = FxBudget.count(10.0);
            float[] c = spec.rgb(spec.glow());
            for (int i = 0; i < n; i++) {
                if (!FxBudget.take(80)) return;
                double a = RANDOM.nextDouble() * Math.PI * 2;
                double r = RANDOM.nextDouble() * 10;
                double x = centre.x + Math.cos(a) * r;
                double z = centre.z + Math.sin(a) * r;
                // Cycles by index: one in four is lava, one in four smoke, and the other half
                // glow-coloured dust, all thrown up and outward.
                level.addParticle(i % 4 == 0 ? ParticleTypes.LAVA
                                : i % 4 == 1 ? ParticleTypes.CAMPFIRE_COSY_SMOKE
                                : Compat.dust(c[0], c[1], c[2], 3.0f),
                        x, centre.y + 0.5, z, Math.cos(a) * 0.6, 0.8 + RANDOM.nextDouble() * 1.4, Math.sin(a) * 0.6);
            }
        }

        private void fireball(ClientLevel level) {
            int n = FxBudget.count(12.0);
            float[] c = spec.rgb(spec.glow());
            double s = CorruptCloud.scale(radius) * 0.2;
            for (int i = 0; i < n; i++) {
                if (!FxBudget.take(80)) return;
                double ax = RANDOM.nextDouble() - 0.5;
                double ay = RANDOM.nextDouble() * 0.8;
                double az = RANDOM.nextDouble() - 0.5;
                // `ay` is never negative, so the particles fly into the upper hemisphere.
                Vec3 dir = new Vec3(ax, ay, az).normalize();
                Vec3 at = centre.add(dir.scale(s * RANDOM.nextDouble()));
                // Every third particle is smoke; the rest are glow-coloured dust.
                level.addParticle(i % 3 == 0 ? ParticleTypes.LARGE_SMOKE : Compat.dust(c[0], c[1], c[2], 4.0f),
                        at.x, at.y, at.z, dir.x * 2, dir.y * 2, dir.z * 2);
            }
        }

        void drawCloud(PoseStack poseStack, FxBuffers b, Vec3 camera, float partialTicks) {
            // Each echo starts 6 ticks later per event number, so event 2 appears 12 ticks after
            // the blast.
            double t = age + partialTicks - event * 6;
            if (t < 0) return;
            double size = CorruptCloud.scale(radius) * echoScale();
            // The cloud radius is capped at 520.
            int r = (int) Math.min(520, size * 0.6);
            float[] c = spec.rgb(spec.secondary());
            // Lift each channel toward white so every signature colour stays
            // readable without blowing out.
            float tr = 0.55f + 0.45f * c[0];
            float tg = 0.55f + 0.45f * c[1];
            float tb = 0.55f + 0.45f * c[2];
            // Rise speed scales with the cloud size, within fixed bounds.
            double climb = Mth.clamp(80.0 * r / 48.0, 30.0, 520.0);
            float fade = 0.6f;

            // A split blast draws three half-radius clouds 120 degrees apart, turned by the spec
            // index, drifting outward until they are one size away from the centre.
            if (spec.style() == CorruptArsenal.Style.SPLIT) {
                for (int i = 0; i < 3; i++) {
                    double a = Math.PI * 2 * i / 3 + spec.index(); // per-id orientation
                    double drift = Math.min(size, t * size * 0.004);
                    Vec3 at = centre.add(Math.cos(a) * drift, 0, Math.sin(a) * drift);
                    MushroomCloud.draw(poseStack, b, camera,
                            new MushroomCloud.State(at, r / 2, t, CLOUD_TICKS, climb * 0.6,
                                    ring(t), tr, tg, tb, fade));
                }
                return;
            }
            MushroomCloud.draw(poseStack, b, camera,
                    new MushroomCloud.State(centre, r, t, CLOUD_TICKS, climb,
                            ring(t), tr, tg, tb, fade));
        }

        void drawGlow(Matrix4f pose, VertexConsumer out, float partialTicks) {
            double t = age + partialTicks;
            float[] c = spec.rgb(spec.glow());
            float[] c2 = spec.rgb(spec.secondary());

            // The laser exists only on event 0. It opens fully over 12 ticks and narrows from tick
            // 110 to 140; at t = 125, close is 0.5.
            if (t < LASER && event == 0) {
                // A fixed-height laser column, not scaled with the radius.
                double y1 = centre.y + 1200;
                // Opens quickly, closes over the last 30 ticks and flickers.
                float open = (float) Mth.clamp(t / 12.0, 0, 1);
                float close = (float) Mth.clamp((LASER - t) / 30.0, 0, 1);
                float flick = 0.85f + 0.15f * (float) Math.sin(t * 2.7);
                float w = (float) (0.6 + (4.0 + CorruptCloud.scale(radius) * 0.06) * open * open) * close * flick;
                CorruptDraw.column(pose, out, centre.x, centre.y - 6, y1, centre.z,
                        w * 0.35f, 16, 1f, 1f, 1f, 1f * close, 0.8f * close);
                CorruptDraw.column(pose, out, centre.x, centre.y - 6, y1, centre.z,
                        w, 20, c[0], c[1], c[2], 0.9f * close, 0.5f * close);
                CorruptDraw.column(pose, out, centre.x, centre.y - 6, y1, centre.z,
                        w * 2.2f, 20, c2[0], c2[1], c2[2], 0.45f * close, 0.05f);
                CorruptDraw.column(pose, out, centre.x, centre.y - 6, y1, centre.z,
                        w * 4.0f, 20, c2[0], c2[1], c2[2], 0.15f * close, 0);
                // Helices curling around the beam; their radius scales with
                // the column and breathes with (k*1.7 + t).
                for (int arc = 0; arc < 3; arc++) {
                    double phase = t * 0.4 + arc * Math.PI * 2 / 3;
                    double px = centre.x, pz = centre.z, prevY = centre.y;
                    // Forty 8-block steps give a 320-block helix; each step is a short column
                    // centred between two successive points on the spiral.
                    for (int k = 1; k <= 40; k++) {
                        double y = centre.y + k * 8;
                        double ang = phase + k * 0.45;
                        double rr = w * (1.3 + 0.3 * Math.sin(k * 1.7 + t));
                        double nx = centre.x + Math.cos(ang) * rr;
                        double nz = centre.z + Math.sin(ang) * rr;
                        CorruptDraw.column(pose, out, (px + nx) / 2, prevY, y, (pz + nz) / 2,
                                Math.max(0.25f, w * 0.06f), 4, 1f, 1f, 1f,
                                0.9f * close, 0.6f * close);
                        px = nx;
                        pz = nz;
                        prevY = y;
                    }
                }
                // A burning disc at ground zero that grows over time, with a
                // glowing rim around it.
                float burn = (float) (w * 3 + Math.min(40, t * 0.5));
                CorruptDraw.ring(pose, out, centre.x, centre.y + 0.3, centre.z, 0, burn, 32,
                        1f, 0.95f, 0.85f, 0.9f * close, 0.3f * close);
                CorruptDraw.ring(pose, out, centre.x, centre.y + 0.4, centre.z, burn, burn * 1.6f, 32,
                        c[0], c[1], c[2], 0.6f * close, 0);
            }

            // The blast wave: a wall rising out of the ground that follows
            // the terrain and fades as it reaches its full reach.
            int rings = (spec.anim() == CorruptArsenal.Anim.RINGS || spec.anim2() == CorruptArsenal.Anim.RINGS) ? 3 : 1;
            double reach = ringReach();
            for (int i = 0; i < rings; i++) {
                double rt = t - i * 14.0;
                if (rt <= 0) continue;
                double r = ring(rt);
                // A wave that has reached its full reach stops being drawn.
                if (r >= reach) continue;
                float fade = (float) Math.pow(Mth.clamp(1.0 - r / reach, 0, 1), 0.7);
                // About one terrain sample per 5 blocks, between 32 and 240.
                int seg = Math.max(32, Math.min(240, (int) (r / 5.0)));
                double[] ground = GroundWall.ring(centre.x, centre.z, r, seg, centre.y);
                // The height is capped at 70; for a reach of 3000 it is 70, and each later wave is
                // 20% lower.
                double height = Math.min(70.0, 14 + reach * 0.02) * (1.0 - i * 0.2);
                GroundWall.wall(pose, out, centre.x, centre.z, r, ground, 4, height,
                        c2[0], c2[1], c2[2], 0.55f * fade);
                // The glowing band halfway up.
                double[] band = new double[ground.length];
                // Lifts each ground sample by half the wall height so the band floats mid-wall.
                for (int k = 0; k < band.length; k++) band[k] = ground[k] + height * 0.5;
                GroundWall.wall(pose, out, centre.x, centre.z, r * 1.003, band, 0, height * 0.6,
                        c[0], c[1], c[2], 0.45f * fade);
                // The low inner edge.
                GroundWall.wall(pose, out, centre.x, centre.z, r * 0.985, ground, 3, 5,
                        c[0], c[1], c[2], 0.35f * fade);
            }

        }

        /**
         * Strength of the detonation flash: a short rise, then exponential
         * decay, weaker with distance and for echo events.
         */
        float flash(Vec3 eye, float partialTicks) {
            // For example, an event-0 flash at t = 15 has decayed to exp(-1), about 0.37. The
            // reach is half the radius plus 1500 blocks.
            double t = age + partialTicks;
            if (t > 50 || (event > 0 && t > 25)) return 0;
            double dist = eye.distanceTo(centre);
            float near = (float) Mth.clamp(1.0 - dist / (radius * 0.5 + 1500.0), 0, 1);
            float time = (float) (t < 3 ? t / 3 : Math.exp(-(t - 3) / 12.0));
            return near * time * (event > 0 ? 0.5f : 1f);
        }

        /**
         * How strongly the fog colour is tinted, by distance and time.
         */
        float skyTint(Vec3 eye, float partialTicks) {
            // The tint rises over 20 ticks, holds until `hold` and then fades over 200 ticks. With
            // a hold of 400 it is half strength at t = 500 and gone by 600.
            double t = age + partialTicks;
            double dist = eye.distanceTo(centre);
            float near = (float) Mth.clamp(1.0 - dist / (radius + 2000.0), 0, 1);
            // Inverted Sun holds its tint longer.
            double hold = spec.effect() == CorruptArsenal.Effect.INVERTED_SUN ? 1200 : 400;
            float time = (float) Mth.clamp(Math.min(t / 20.0, (hold - t) / 200.0 + 1.0), 0, 1);
            return near * time * (spec.effect() == CorruptArsenal.Effect.INVERTED_SUN ? 0.92f : 0.45f);
        }

        void drawScreen(GuiGraphicsExtractor g, Vec3 eye, float partialTicks, int w, int h) {
            // ---- the detonation flash ----
            float flash = flash(eye, partialTicks);
            if (flash > 0.01f) {
                // The inverted overlay flashes black; the others flash in the glow colour.
                int colour = spec.overlay() == CorruptArsenal.Overlay.INVERT ? 0 : spec.glow();
                g.fill(0, 0, w, h, (int) (Mth.clamp(flash, 0, 1) * 235f) << 24 | colour);
            }

            // ---- the class's sustained screen effect, strongest close up ----
            double t = age + partialTicks;
            // Reaches half the radius plus 800 blocks and fades to nothing by tick 400.
            float near = (float) Mth.clamp(1.0 - eye.distanceTo(centre) / (radius * 0.4 + 800.0), 0, 1);
            float o = (float) (near * Mth.clamp(1.0 - t / 400.0, 0, 1));
            if (o < 0.02f) return;
            int col = spec.secondary();
            switch (spec.overlay()) {
                case SCANLINES -> {
                    int a = (int) (o * 90f) << 24;
                    // A line every 4 pixels, with the offset shifting each half tick so the lines
                    // crawl.
                    int shift = ((int) (t * 2)) % 4;
                    for (int y = shift; y < h; y += 4) g.fill(0, y, w, y + 1, a | col);
                }
                case INVERT -> g.fill(0, 0, w, h, (int) (o * 110f) << 24); // black wash
                case BARS -> {
                    // Six bars re-placed every 2 ticks from the hash, each 2 to 11 pixels tall,
                    // alternating the secondary and primary colours.
                    long step = (long) (t / 2.0);
                    for (int i = 0; i < 6; i++) {
                        int y = (int) (CorruptTerrainNoise.hash(step, i) * h);
                        int bh = 2 + (int) (CorruptTerrainNoise.hash(step, i + 10) * 10);
                        g.fill(0, y, w, y + bh, (int) (o * 150f) << 24 | (i % 2 == 0 ? col : spec.primary()));
                    }
                }
                case VIGNETTE -> {
                    // Eight 4-pixel frames step inward, their alpha falling from 90 to 20 in steps
                    // of 10.
                    for (int i = 0; i < 8; i++) {
                        int a = (int) (o * (90 - i * 10)) << 24;
                        int m = i * Math.max(2, Math.min(w, h) / 40);
                        g.fill(0, m, m + 4, h - m, a | col);
                        g.fill(w - m - 4, m, w - m, h - m, a | col);
                        g.fill(m, m, w - m, m + 4, a | col);
                        g.fill(m, h - m - 4, w - m, h - m, a | col);
                    }
                }
                default -> {
                }
            }
        }
    }
}
