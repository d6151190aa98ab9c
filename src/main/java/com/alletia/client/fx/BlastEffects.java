/*
 * Runs the client side of every detonation effect, from the prelude before ignition to the fallout
 * after it. start turns each BlastFxPayload into an Fx and adds it to a bounded list. onClientTick
 * advances every Fx and drops the ones whose tick reports it has finished. The render, fog,
 * camera, sound and HUD hooks read the same list and keep or blend the strongest contribution.
 * Screen shake, deafening and HUD static are static countdowns: Fx arrival logic, shake and deafen
 * set them, the tick counts them down, and onLogout zeroes them. Nearly all particle spawning is
 * metered through FxBudget.count and FxBudget.take.
 */
package com.alletia.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.alletia.Compat;
import com.alletia.NuclearClientConfig;
import com.alletia.client.ClientHooks;
import com.alletia.client.particle.BlackRainParticle;
import com.alletia.client.particle.FalloutAshParticle;
import com.alletia.client.particle.MushroomSmokeParticle;
import com.alletia.client.render.FxBuffers;
import com.alletia.network.BlastFxPayload;
import com.alletia.registry.ModSounds;
import com.alletia.system.DetonationPhases;
import com.alletia.system.NuclearBlast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Owns every live detonation fx on the client. Each {@link Fx} drives the
 * implosion prelude, the fireball and mushroom particles, terrain debris at the
 * expanding front, the shock ring and glow geometry, the delayed arrival sound
 * with camera shake and deafening, the screen flash and the sky tint.
 *
 * The volumetric mushroom itself is drawn by {@link MushroomCloud} when the
 * volumetric cloud setting is on; the particle puffs are then thinned out.
 */
public final class BlastEffects {

    /**
     * Cap on concurrent effects. start removes one entry before adding whenever the list is at
     * this size, so the list never holds more than 24.
     */
    private static final int MAX_ACTIVE = 24;
    /**
     * Live effects in start order, so index 0 is the oldest. start, onClientTick and onLogout
     * change it; the render, fog, flash and camera hooks only iterate it.
     */
    private static final List<Fx> ACTIVE = new ArrayList<>();
    /**
     * Shared randomness for jitter, static noise and gaussian offsets. Tracers and bolts use their
     * own seeded sources instead, so their shapes repeat.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    // Screen-shake / deafening state (the client tick only ramps them down).
    private static int shakeTicks;
    /**
     * Length that the current shake decays over; onCameraAngles divides by it. Every accepted
     * shake overwrites it with that shake's own duration.
     */
    private static int shakeLength = 30;
    /**
     * Peak shake at full remaining time; the applied value falls off linearly as shakeTicks counts
     * down.
     */
    private static float shakeStrength;
    /**
     * Ticks of deafening left. onPlaySound muffles sounds only while this is positive.
     */
    private static int deafTicks;
    /**
     * Duration of the current deafening, used to turn deafTicks into a 0..1 recovery fraction.
     */
    private static int deafLength;
    /**
     * Volume multiplier at the deepest point of deafening; 1.0 means sounds keep full volume.
     */
    private static float deafDepth = 1.0F;
    /** Remaining ticks of TV static on the HUD layer ({@link #drawStatic}). */
    private static int staticTicks;

    /**
     * Static holder only; no instances are made.
     */
    private BlastEffects() {
    }

    /** Start a detonation fx for the given payload. */
    public static void start(BlastFxPayload payload) {
        // A payload that arrives with no level loaded is dropped, since onClientTick would clear
        // it at once.
        if (Minecraft.getInstance().level == null) {
            return;
        }
        // Example: with 24 fx live, the first small fx in list order (the oldest small one) is
        // removed. If none is small, index 0 goes. The list is non-empty here, so get(0) is valid.
        if (ACTIVE.size() >= MAX_ACTIVE) {
            // Evict the oldest small fx first; otherwise the oldest overall.
            Fx victim = ACTIVE.stream().filter(fx -> fx.small).findFirst().orElse(ACTIVE.get(0));
            ACTIVE.remove(victim);
        }
        // The Fx constructor can raise staticTicks straight away if the camera is close enough.
        ACTIVE.add(new Fx(payload));
    }

    /** Advance all fx once per client tick; finished fx are dropped. */
    public static void onClientTick() {
        // The client tick drives everything. Ages, countdowns and per-tick particle spawning all
        // advance here and nowhere else.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // The particle budget ticks outside the level and pause gates.
        FxBudget.tick();
        // Leaving the level drops all fx and the shake. Deafening and static are not zeroed here;
        // onLogout does that.
        if (level == null) {
            ACTIVE.clear();
            shakeTicks = 0;
            return;
        }
        // While paused, the fx ages and countdowns freeze, so the blast timeline resumes exactly
        // where it stopped.
        if (mc.isPaused()) {
            return;
        }
        // The countdowns fall once per unpaused tick. Camera shake, sound muffling and HUD static
        // read them every frame.
        if (shakeTicks > 0) {
            shakeTicks--;
        }
        if (deafTicks > 0) {
            deafTicks--;
        }
        if (staticTicks > 0) {
            staticTicks--;
        }
        // Removal goes through the iterator, which allows deleting entries during the walk without
        // a concurrent-modification failure.
        Iterator<Fx> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            // Fx.tick returns true once its cloud, shock front and any black rain are all
            // finished.
            if (iterator.next().tick(mc, level)) {
                iterator.remove();
            }
        }
    }

    /**
     * Resets all shared state on disconnect, including the particle budget, so no shake, muffling
     * or static carries into the next session.
     */
    public static void onLogout() {
        ACTIVE.clear();
        shakeTicks = 0;
        deafTicks = 0;
        staticTicks = 0;
        FxBudget.reset();
    }

    /**
     * Draws the fx in three batches, in this order: volumetric clouds in camera-relative space,
     * then shock rings, then additive glow. Each batch is ended before the next render type is
     * requested.
     */
    public static void onRenderLevel(PoseStack stack, Vec3 camera, float partial) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // One FxBuffers per frame, shared by all passes and closed by finish at the end.
        FxBuffers buffers = FxBuffers.begin();

        // Clouds are drawn before the world translation below, so MushroomCloud receives the
        // camera position and places itself. Small fx are skipped because they have no mushroom
        // column.
        if (NuclearClientConfig.flag(NuclearClientConfig.VOLUMETRIC_CLOUD)) {
            for (Fx fx : ACTIVE) {
                if (!fx.small) {
                    MushroomCloud.draw(stack, buffers, camera, fx.cloudState(partial));
                }
            }
            buffers.endBatch(RenderTypes.entityTranslucent(MushroomCloud.TEXTURE));
        }

        stack.pushPose();
        // After this translation, ring and glow vertices can be given in absolute world
        // coordinates.
        stack.translate(-camera.x, -camera.y, -camera.z);

        // Every fx writes into the same ring buffer, so all shock rings go out in one batch.
        VertexConsumer ring = buffers.getBuffer(FxRenderTypes.SHOCK_RING);
        // The pose is taken once after the translation and reused for the glow pass, because the
        // stack does not change until popPose.
        Matrix4f pose = stack.last().pose();
        for (Fx fx : ACTIVE) {
            fx.drawRing(pose, ring, partial);
        }
        buffers.endBatch(FxRenderTypes.SHOCK_RING);

        // Additive light geometry: glow shells, bolts and tracer streaks.
        VertexConsumer glow = buffers.getBuffer(FxRenderTypes.GLOW);
        for (Fx fx : ACTIVE) {
            fx.drawGlow(pose, glow, partial);
        }
        buffers.endBatch(FxRenderTypes.GLOW);

        stack.popPose();
        // Closes the frame's buffers; it has to come after popPose so the stack is balanced when
        // handed over.
        buffers.finish(stack);
    }

    /**
     * Push terrain fog out to reach the extents of the largest live cloud or
     * shock front, returning the adjusted fog end.
     */
    public static float terrainFogEnd(Vec3 camera, float farPlane) {
        // With no fx live, the far plane passes through unchanged.
        if (ACTIVE.isEmpty()) {
            return farPlane;
        }
        // Holds the largest fogNeeded over all fx. Small, expired or not-yet-started fx contribute
        // 0.
        double needed = 0;
        for (Fx fx : ACTIVE) {
            needed = Math.max(needed, fx.fogNeeded(camera));
        }
        // Cap at 95 % of the render distance.
        float desired = (float) Math.min(needed, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0F * 4.0F * 0.95);
        // Example: at a render distance of 12 chunks the cap is 12*16*4*0.95 = 729.6 blocks. The
        // result is a max with farPlane, so fog is only ever pushed out, never pulled in.
        return Math.max(farPlane, desired);
    }

    public static void onFogColor(Vec3 camera, float partial, float[] rgb) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // best and chosen follow the fx with the strongest sky glow. The comparison is strict, so
        // on a tie the earlier fx in the list wins.
        float best = 0;
        float[] chosen = {1.0F, 0.55F, 0.2F};
        for (Fx fx : ACTIVE) {
            float glow = fx.skyGlow(camera, partial);
            if (glow > best) {
                best = glow;
                chosen = fx.glowColour();
            }
        }
        // A tint weaker than 1 % is skipped entirely.
        if (best <= 0.01F) {
            return;
        }
        // Blends the fog colour in place by best. Example: best 0.5, fog red 0.2, chosen red 1.0
        // gives 0.2 + 0.5*0.8 = 0.6.
        rgb[0] = Mth.lerp(best, rgb[0], chosen[0]);
        rgb[1] = Mth.lerp(best, rgb[1], chosen[1]);
        rgb[2] = Mth.lerp(best, rgb[2], chosen[2]);
    }

    /**
     * Adds decaying pseudo-random offsets to pitch, yaw and roll while a shake is running.
     */
    public static void onCameraAngles(ClientHooks.Angles event) {
        if (shakeTicks <= 0) {
            return;
        }
        // Subtracting the partial tick makes the decay smooth between ticks instead of stepping
        // once per tick.
        double remaining = shakeTicks - event.getPartialTick();
        // Example: strength 1, shakeLength 60, 30 ticks left and partial 0.5 give 29.5/60 ≈ 0.49.
        // The max(1, …) keeps the division off zero.
        float strength = (float) (shakeStrength * Math.max(0.0, remaining / Math.max(1, shakeLength)));
        // The noise clock is game time, so the wobble runs on continuously from frame to frame. It
        // is 0 when there is no level.
        double clock = (Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime()) + event.getPartialTick();
        // Sum of incommensurate sines: decaying, never a clean repeat.
        float pitchNoise = (float) (Math.sin(clock * 2.7) + 0.5 * Math.sin(clock * 7.9));
        float yawNoise = (float) (Math.cos(clock * 3.3) + 0.4 * Math.sin(clock * 9.1));
        float rollNoise = (float) Math.sin(clock * 4.1);
        // Peak offsets at strength 1: pitch up to ±4.8 (1.5*3.2), yaw up to ±3.36 (1.4*2.4), roll
        // up to ±4.0.
        event.setPitch(event.getPitch() + pitchNoise * strength * 3.2F);
        event.setYaw(event.getYaw() + yawNoise * strength * 2.4F);
        event.setRoll(event.getRoll() + rollNoise * strength * 4.0F);
    }

    /**
     * While deafened, non-tickable sounds (except the blast sounds themselves)
     * are replaced by a quieter, lower-pitched copy that recovers as the
     * deafening wears off.
     */
    public static SoundInstance onPlaySound(SoundInstance sound) {
        // Passes the sound through unchanged when there is no deafening, no sound, or the sound is
        // tickable. Only plain instances get wrapped.
        if (deafTicks <= 0 || sound == null || sound instanceof TickableSoundInstance) {
            return sound;
        }
        // The identifier is checked below against the alletia namespace and the UNMUFFLED paths.
        Identifier id = sound.getIdentifier();
        // The blast's own arrival sounds pass clean.
        if ("alletia".equals(id.getNamespace()) && UNMUFFLED.contains(id.getPath())) {
            // Listed alletia sounds keep full volume even while every other sound is muffled.
            return sound;
        }
        // recovery goes from 0 at the start of deafening to 1 when it ends.
        float recovery = 1.0F - (float) deafTicks / Math.max(1, deafLength);
        // Squaring recovery keeps the volume low for longer. Example: depth 0.3, deafLength 200,
        // deafTicks 100 give recovery 0.5, volume 0.3 + 0.7*0.25 = 0.475 and pitch 0.86 + 0.07 =
        // 0.93.
        float volume = deafDepth + (1.0F - deafDepth) * recovery * recovery;
        return new MuffledSound(sound, volume, 0.86F + 0.14F * recovery);
    }

    /**
     * Paths under the alletia namespace that onPlaySound lets through unmuffled.
     */
    private static final Set<String> UNMUFFLED =
            Set.of("nuke_impact", "nuke_explode", "nuke_distant", "tinnitus");

    /** Add screen shake from anywhere; a weaker request doesn't override a stronger one. */
    public static void shake(float strength, int ticks) {
        // A new request is weighed against the current shake as it has decayed so far, not against
        // its peak. Example: strength 1 over 60 ticks with 30 left counts as 0.5, so a request of
        // 0.6 replaces it with its own duration and a request of 0.4 is ignored.
        if (shakeTicks <= 0 || strength >= shakeStrength * shakeTicks / Math.max(1, shakeLength)) {
            shakeStrength = strength;
            shakeTicks = ticks;
            shakeLength = ticks;
        }
    }

    /** Keep the longest deafening currently requested. */
    static void deafen(int ticks, float depth) {
        // Only a longer request wins, and its depth comes with it. A shorter but deeper request is
        // dropped.
        if (ticks > deafTicks) {
            deafTicks = ticks;
            deafLength = ticks;
            deafDepth = depth;
        }
    }

    /** Full-screen flash and HUD static, drawn over the HUD. */
    public static void drawFlash(GuiGraphicsExtractor graphics, float partial) {
        // HUD pass: static first, then a full-screen colour fill for the strongest flash.
        Minecraft mc = Minecraft.getInstance();
        // Static is independent of the flash.
        if (staticTicks > 0) {
            // Static is drawn even when no fx is live, because its countdown outlives the fx that
            // started it.
            drawStatic(graphics);
        }
        if (ACTIVE.isEmpty()) {
            return;
        }
        Entity view = mc.getCameraEntity();
        // With no camera entity there is no position to measure the flash from.
        if (view == null) {
            return;
        }
        float best = 0;
        // Starting colour, overwritten by the strongest flash found in the loop.
        int colour = 0xFFF4E6;
        for (Fx fx : ACTIVE) {
            // The distance for the flash is measured from the camera entity's position.
            float flash = fx.flash(view.position(), partial);
            if (flash > best) {
                best = flash;
                float[] rgb = fx.flashColour();
                // Packs the 0..1 components into 0xRRGGBB. Example: {1.0, 0.96, 0.9} becomes 255,
                // 244, 229, which is 0xFFF4E5.
                colour = (int) (rgb[0] * 255) << 16 | (int) (rgb[1] * 255) << 8 | (int) (rgb[2] * 255);
            }
        }
        if (best <= 0.01F) {
            return;
        }
        // Alpha is capped at 235, so even a full flash leaves the frame slightly visible. Example:
        // best 0.5 gives alpha 117.
        int alpha = (int) (Mth.clamp(best, 0.0F, 1.0F) * 235);
        // The 8-bit alpha goes in the top byte of the ARGB fill colour.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (alpha << 24) | colour);
    }

    /**
     * TV static: scattered 1-2 px rows of noise and occasional horizontal slip
     * bands, fading over the last 40 ticks. Repainted every frame.
     */
    private static void drawStatic(GuiGraphicsExtractor graphics) {
        // Draws fresh random noise every frame, so the static flickers without keeping any state
        // between frames.
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        // fade stays at 1 until the last 40 ticks, then falls linearly. Example: 20 ticks left
        // gives 0.5 and 20 rows.
        float fade = Math.min(1.0F, staticTicks / 40.0F);
        int rows = (int) (40 * fade);
        for (int i = 0; i < rows; i++) {
            int y = RANDOM.nextInt(h);
            int x = RANDOM.nextInt(w);
            // Rows are 20 px up to about half the screen wide, clipped at the right edge.
            int len = 20 + RANDOM.nextInt(w / 2);
            // Grey levels run 140..254. Blue gets +30, capped at 255, which gives the static a
            // cool tint.
            int shade = 140 + RANDOM.nextInt(115);
            // Per-row alpha is 60..179, scaled by fade.
            int a = (int) (fade * (60 + RANDOM.nextInt(120)));
            graphics.fill(x, y, Math.min(w, x + len), y + 1 + RANDOM.nextInt(2),
                    (a << 24) | (shade << 16) | (shade << 8) | Math.min(255, shade + 30));
        }
        // At full fade a slip band appears on about 30 % of frames.
        if (RANDOM.nextFloat() < fade * 0.3F) { // slip band
            int y = RANDOM.nextInt(h);
            // The band's alpha is at most 70, scaled by fade.
            graphics.fill(0, y, w, y + 3 + RANDOM.nextInt(10), ((int) (fade * 70) << 24) | 0xB0D8FF);
        }
    }

    /** One live detonation effect. */
    private static final class Fx {
        /**
         * Flags and timing for this fx. has(n) tests the payload bits that choose the variants
         * used below.
         */
        private final BlastFxPayload payload;
        private final Vec3 center;
        /**
         * Clamped to at least 1, so dividing by radius is always defined.
         */
        private final int radius;
        private final double scale;
        /**
         * Example: radius 96 gives scale 2 and 2^0.75 ≈ 1.68. Radius 12 gives 0.354, which is
         * clamped up to 0.55.
         */
        private final float particleScale;
        /**
         * Distance at which the shock front stops. Ring drawing, dust and the finish test all
         * compare front() against it.
         */
        private final double outer;
        /**
         * Front advance per tick; front() multiplies it by the time since detonation.
         */
        private final double speed;
        /** Small burst: no mushroom column, dome, screen flash or sky glow. */
        private final boolean small;
        /** The arrival sound fires once, when the sound reaches the viewer. */
        private boolean heard;
        /** Lifetime of the cloud after ignition. */
        private final int cloudTicks;
        /** How high this cloud climbs; scales with the radius. */
        private final double climbMax;
        /** Tracer directions, deterministic from the origin. */
        private final Vec3[] tracers;
        /**
         * Ticks since construction, including the implosion prelude. sinceBlast subtracts
         * implosionTicks from it.
         */
        private int age;

        Fx(BlastFxPayload payload) {
            this.payload = payload;
            this.center = new Vec3(payload.x(), payload.y(), payload.z());
            // The payload radius is used below to derive scale, reach, speed and lifetimes.
            this.radius = Math.max(1, payload.radius());
            // Bit 512 marks a small burst.
            this.small = payload.has(512);
            // Radius 48 corresponds to scale 1.
            this.scale = radius / 48.0;
            // Particle size grows sub-linearly with the radius.
            this.particleScale = (float) Mth.clamp(Math.pow(scale, 0.75), 0.55, 9.0);
            // The shock reach and front speed both come from NuclearBlast, which the server side
            // also uses.
            this.outer = NuclearBlast.shockReach(radius);
            this.speed = NuclearBlast.frontSpeed(radius);
            // Small bursts last 60 ticks. Others last 400 plus the radius capped at 500, so radius
            // 200 gives 600 ticks and the longest is 900.
            this.cloudTicks = small ? 60 : 400 + Math.min(radius, 500);
            // Example: scale 2 gives 160, kept within 30..420.
            this.climbMax = Mth.clamp(80.0 * scale, 30.0, 420.0);
            // Bit 128 enables tracers. Seeding from x and z gives the same 160 directions every
            // time for a given blast position.
            if (payload.has(128)) {
                RandomSource r = RandomSource.create(
                        (long) (payload.x() * 31.0 + payload.z()));
                this.tracers = new Vec3[160];
                for (int n = 0; n < tracers.length; n++) {
                    double az = r.nextDouble() * Math.PI * 2.0;
                    // Elevation falls between about −1.07 and +0.66 radians, so more streaks point
                    // below the horizon.
                    double el = (r.nextDouble() - 0.62) * Math.PI * 0.55; // biased downward
                    // Each direction has length 0.7..1.0, so drawGlow draws the tracers at
                    // slightly different lengths.
                    tracers[n] = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el))
                            .scale(0.7 + r.nextDouble() * 0.3);
                }
            } else {
                // An empty array switches the tracer pass in drawGlow off.
                this.tracers = new Vec3[0];
            }
            // With bit 2, a nearby camera gets HUD static that lasts through the implosion plus 60
            // ticks.
            if (payload.has(2)) {
                // Viewers close enough get HUD static through the implosion and a bit after.
                Entity view = Minecraft.getInstance().getCameraEntity();
                // Example: radius 50 triggers the static within 182 blocks of the center.
                if (view != null && view.position().distanceTo(center) < radius * 3.0 + 32.0) {
                    // The max keeps any longer static that is already running.
                    BlastEffects.staticTicks = Math.max(BlastEffects.staticTicks, payload.implosionTicks() + 60);
                }
            }
        }

        /**
         * Negative during the implosion prelude and 0 on the ignition tick. Every phase times
         * itself from this value.
         */
        private int sinceBlast() {
            return age - payload.implosionTicks();
        }

        /** @return {@code true} once the fx has nothing left to show. */
        boolean tick(Minecraft mc, ClientLevel level) {
            // age rises before t is computed, so t reaches 0 on the tick where age equals
            // implosionTicks.
            age++;
            int t = sinceBlast();
            // Before ignition only the prelude runs; the ignition burst and every later phase
            // wait.
            if (t < 0) {
                prelude(mc, level);
                return false;
            }
            // One-off ignition burst. Example: scale 2 gives 3 + 2 = 5 emitters; at most there are
            // 9.
            if (t == 0) {
                int bursts = small ? 1 : 3 + (int) Math.min(6, scale);
                for (int i = 0; i < bursts; i++) {
                    Vec3 at = center.add(gaussian(radius * 0.12));
                    level.addAlwaysVisibleParticle(ParticleTypes.EXPLOSION_EMITTER, true,
                            at.x, at.y + 2, at.z, 0, 0, 0);
                }
                // Small bursts get no core flash particle.
                if (!small) {
                    // A white flash at the core.
                    level.addAlwaysVisibleParticle(
                            ColorParticleOption.create(ParticleTypes.FLASH, -1), true,
                            center.x, center.y + 2, center.z, 0, 0, 0);
                }
            }
            // Each phase checks its own flags and time window, so all of them are called every
            // tick.
            cloud(mc, level, t);
            arrival(mc, level);
            dust(mc, level);
            disintegration(mc, level, t);
            special(mc, level, t);
            // The finish test that follows also waits out the 2400-tick black-rain window whenever
            // bit 2048 is set.
            blackRain(mc, level, t);
            // Done once the cloud has run out, the front has passed its reach and
            // any black rain is over.
            return t > cloudTicks && front(0) >= outer && (!payload.has(2048) || t > 40 * 60);
        }

        /** Black rain falling around the viewer once the front has passed over them. */
        private void blackRain(Minecraft mc, ClientLevel level, int t) {
            // Bit 2048 rains for up to 2400 ticks. It also needs the shared ash provider, which
            // supplies the sprite.
            Entity view = mc.getCameraEntity();
            if (!payload.has(2048) || view == null
                    || FalloutAshParticle.Provider.shared == null || t > 40 * 60) {
                // Returns early when bit 2048 is off, there is no camera, the ash provider is
                // missing, or the 2400 ticks are over.
                return;
            }
            // Horizontal distance only; height is ignored.
            double inPlane = Math.hypot(view.getX() - center.x, view.getZ() - center.z);
            // Rain falls only in the band from the SCORCHED zone's outer fraction of the radius
            // out to 1.15 radius, and only once the front has passed the viewer.
            if (inPlane < radius * DetonationPhases.Zone.SCORCHED.outer
                    || inPlane > radius * 1.15
                    || front(0) < inPlane) {
                return; // outside the rain band, or the front hasn't reached the viewer yet
            }
            // FxBudget.count scales the requested number. Each drop is added only if take accepts
            // its lifetime.
            for (int i = 0; i < FxBudget.count(22.0); i++) {
                // Drops spawn in a 40×40 box, 10..22 blocks above the viewer.
                double ox = view.getX() + (RANDOM.nextDouble() - 0.5) * 40.0;
                double oy = view.getY() + 10.0 + RANDOM.nextDouble() * 12.0;
                double oz = view.getZ() + (RANDOM.nextDouble() - 0.5) * 40.0;
                BlackRainParticle drop = new BlackRainParticle(
                        level, ox, oy, oz, FalloutAshParticle.Provider.shared);
                if (FxBudget.take(drop.getLifetime())) {
                    mc.particleEngine.add(drop);
                }
            }
        }

        /**
         * Runs before ignition. Bit 8 wins over bit 4; with neither bit set, the prelude spawns
         * nothing.
         */
        private void prelude(Minecraft mc, ClientLevel level) {
            // Portal particles scattered around the center, each moving inward at 5 % of its
            // offset per tick.
            if (payload.has(8)) {
                for (int i = 0; i < FxBudget.count(18.0); i++) {
                    Vec3 at = center.add(gaussian(radius * 0.25));
                    Vec3 in = center.subtract(at).scale(0.05);
                    level.addAlwaysVisibleParticle(ParticleTypes.PORTAL, true, at.x, at.y + 2, at.z, in.x, in.y, in.z);
                }
            } else if (payload.has(4)) {
                // The dust disc grows linearly to 0.9 radius by ignition. Example: radius 100,
                // implosionTicks 40, age 20 give 45.
                double reach = radius * 0.9 * age / Math.max(1, payload.implosionTicks());
                for (int i = 0; i < FxBudget.count(14.0); i++) {
                    double angle = RANDOM.nextDouble() * Math.PI * 2;
                    // Taking the square root spreads points evenly over the disc's area instead of
                    // bunching them at the center.
                    double dist = Math.sqrt(RANDOM.nextDouble()) * reach;
                    double x = center.x + Math.cos(angle) * dist;
                    double z = center.z + Math.sin(angle) * dist;
                    Particle smoke = mc.particleEngine.createParticle(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                            x, center.y + RANDOM.nextDouble() * 4, z, Math.cos(angle) * 0.1, 0.005, Math.sin(angle) * 0.1);
                    // createParticle has already spawned the particle when it returns one. take
                    // here only records its lifetime against the budget.
                    if (smoke != null) {
                        if (smoke instanceof SingleQuadParticle sqp) {
                            // Sandy colour, applied only to particles that support setColor.
                            sqp.setColor(0.86F, 0.78F, 0.6F);
                        }
                        FxBudget.take(smoke.getLifetime());
                    }
                }
            }
        }

        /**
         * Fireball, stem, cap and fallout puffs for one tick. Nothing spawns until the mushroom
         * smoke provider is registered.
         */
        private void cloud(Minecraft mc, ClientLevel level, int t) {
            if (MushroomSmokeParticle.Provider.shared == null) {
                return;
            }
            // The volumetric cloud takes over the bulk; halve the puff counts then.
            double dial = NuclearClientConfig.flag(NuclearClientConfig.VOLUMETRIC_CLOUD) ? 0.5 : 1.0;
            // Rise: linear, scaled by yield, capped by climbMax.
            double rise = Math.min(t * 0.9 * scale, climbMax);
            // Fireball phase: the first 12 ticks for a small burst, the first 40 otherwise.
            if (t < (small ? 12 : 40)) {
                // Example: radius 48 at t = 10 gives 48*0.45 = 21.6.
                double fireball = radius * (0.25 + t * 0.02);
                // The volumetric setting halves the puff counts through dial.
                for (int i = 0; i < FxBudget.count((small ? 4 : 10) * dial); i++) {
                    Vec3 at = center.add(gaussian(fireball * 0.3)).add(0, rise * 0.4, 0);
                    mushroom(mc, level, at, 0, 0.02, 0, particleScale * 1.25F);
                }
                // A few lava sparks in a flat disc around the center; the vertical spread is cut
                // to a tenth.
                for (int i = 0; i < FxBudget.count(small ? 1 : 4); i++) {
                    Vec3 at = center.add(gaussian(radius * 0.1).multiply(1, 0.1, 1));
                    level.addAlwaysVisibleParticle(ParticleTypes.LAVA, true, at.x, at.y + 1, at.z, 0, 0, 0);
                }
            }
            // The stem and cap exist only for a non-small fx while its cloud lives.
            if (!small && t < cloudTicks) {
                // Stem: rising puffs spread around the column, wider higher up.
                for (int i = 0; i < FxBudget.count(3.0 * dial); i++) {
                    // Puff heights are uniform up the current column height.
                    double h = RANDOM.nextDouble() * rise;
                    // The column widens with height and yield. Example: h 100 and scale 2 give (3
                    // + 8)*1.2 = 13.2.
                    double width = (3.0 + h * 0.08) * Math.max(1.0, scale * 0.6);
                    double angle = RANDOM.nextDouble() * Math.PI * 2;
                    Vec3 at = center.add(Math.cos(angle) * width, h, Math.sin(angle) * width);
                    mushroom(mc, level, at, 0, 0.08, 0, particleScale);
                }
                // Cap: a flattened torus at the top of the column that widens over time.
                double capRadius = (10.0 + Math.min(t, 200) * 0.16) * scale;
                // The cap grows until t = 200. Example: at scale 1 its radius goes from 10 to 42.
                for (int i = 0; i < FxBudget.count(6.0 * dial); i++) {
                    double angle = RANDOM.nextDouble() * Math.PI * 2;
                    double lift = RANDOM.nextDouble() * Math.PI * 2;
                    // The torus tube is 34 % of the cap radius and is flattened vertically to 0.7
                    // below.
                    double tube = capRadius * 0.34;
                    double ring = capRadius + Math.cos(lift) * tube;
                    Vec3 at = center.add(Math.cos(angle) * ring, rise + Math.sin(lift) * tube * 0.7,
                            Math.sin(angle) * ring);
                    mushroom(mc, level, at, 0, 0, 0, particleScale * 1.15F);
                }
            }
            // Fallout: slow ash around a viewer near the detonation.
            Entity view = mc.getCameraEntity();
            // Ash falls only after t = 60, with bit 16, and only for a camera within 1.6 radius +
            // 16 of the center.
            if (t > 60 && payload.has(16) && view != null
                    && FalloutAshParticle.Provider.shared != null
                    && view.position().distanceTo(center) < radius * 1.6 + 16.0) {
                // Grains spawn in a 48×48 box, 6..22 blocks above the viewer.
                for (int i = 0; i < FxBudget.count(5.0); i++) {
                    double ox = view.getX() + (RANDOM.nextDouble() - 0.5) * 48.0;
                    double oy = view.getY() + 6.0 + RANDOM.nextDouble() * 16.0;
                    double oz = view.getZ() + (RANDOM.nextDouble() - 0.5) * 48.0;
                    FalloutAshParticle grain = new FalloutAshParticle(
                            level, ox, oy, oz, FalloutAshParticle.Provider.shared);
                    if (FxBudget.take(grain.getLifetime())) {
                        mc.particleEngine.add(grain);
                    }
                }
            }
        }

        /**
         * The puff is built first so its lifetime can be offered to the budget. If the budget
         * refuses, the puff is discarded and never added.
         */
        private void mushroom(Minecraft mc, ClientLevel level, Vec3 at, double xd, double yd, double zd, float size) {
            MushroomSmokeParticle smoke = new MushroomSmokeParticle(level, at.x, at.y, at.z, xd, yd, zd,
                    MushroomSmokeParticle.Provider.shared, size);
            if (!FxBudget.take(smoke.getLifetime())) {
                return; // out of particle budget
            }
            // A null tint leaves the particle's own colour unchanged.
            float[] tint = tint();
            if (tint != null) {
                smoke.setColor(tint[0], tint[1], tint[2]);
            }
            mc.particleEngine.add(smoke);
        }

        /**
         * Puff tint for this fx. The first matching bit wins, in the order 8, 1024, 4096, 8192, 2;
         * with none set it returns null.
         */
        private float[] tint() {
            if (payload.has(8)) {
                return new float[]{0.72F, 0.5F, 0.95F};
            } else if (payload.has(1024)) {
                return new float[]{0.62F, 0.95F, 0.45F};
            } else if (payload.has(4096)) {
                return new float[]{0.86F, 0.95F, 1.0F};
            } else if (payload.has(8192)) {
                return new float[]{0.45F, 0.42F, 0.62F};
            } else if (payload.has(2)) {
                return new float[]{0.7F, 0.82F, 1.0F};
            }
            return null;
        }

        /**
         * The sound's arrival at the viewer, delayed by distance over the sound
         * speed: an impact plus explosion when close, a distant boom when far,
         * with camera shake and, close by, tinnitus and deafening.
         */
        private void arrival(Minecraft mc, ClientLevel level) {
            // Runs once per fx, on the first tick when the blast's sound has reached the camera.
            Entity view = mc.getCameraEntity();
            // heard latches, so the sounds, shake and deafening fire only once.
            if (heard || view == null || sinceBlast() < 0) {
                return;
            }
            double distance = view.getEyePosition().distanceTo(center);
            // Beyond this range the blast is never heard.
            double maxArrivalTime = outer * 6.0 + (small ? 300.0 : 1500.0);
            // Compared against distance in blocks. Example: a non-small fx with outer 200 is never
            // heard beyond 2700 blocks.
            if (distance > maxArrivalTime) {
                // Sets heard so this cutoff check does not repeat every tick.
                heard = true;
                return;
            }
            // The sound has arrived once elapsed ticks times soundSpeed covers the distance.
            if (sinceBlast() * NuclearBlast.soundSpeed() < distance) {
                return; // the sound has not reached us yet
            }
            heard = true;
            // close is 1 at the center and 0 at 2.5× outer. Example: outer 100 and distance 125
            // give 0.5.
            float close = (float) Mth.clamp(1.0 - distance / (outer * 2.5), 0.0, 1.0);
            SoundManager sounds = mc.getSoundManager();
            // Above 0.12 the impact plays, and a non-small fx adds the explosion above 0.45. At
            // 0.12 or below only the distant boom plays.
            if (close > 0.12F) {
                // Example: close 0.5 gives impact volume 0.675, or 0.405 for a small burst.
                play(sounds, ModSounds.NUKE_IMPACT.get(), (0.35F + close * 0.65F) * (small ? 0.6F : 1.0F),
                        0.92F + level.getRandom().nextFloat() * 0.08F + (small ? 0.2F : 0.0F));
                if (close > 0.45F && !small) {
                    play(sounds, ModSounds.NUKE_EXPLODE.get(), close, 0.62F);
                }
            } else {
                // In this branch close is at most 0.12, so the volume stays between 0.55 and 0.91
                // (halved for small bursts).
                play(sounds, ModSounds.NUKE_DISTANT.get(), (0.55F + close * 3.0F) * (small ? 0.5F : 1.0F), 0.78F);
            }
            // Every heard blast shakes at least 0.12. Example: close 0.5 gives 0.65 over 39 ticks.
            float strength = Mth.clamp(close * 1.3F, 0.12F, 1.0F) * (small ? 0.5F : 1.0F);
            // Unlike shake(), this compares with the raw peak strength rather than the decayed
            // value.
            if (strength >= shakeStrength || shakeTicks <= 0) {
                shakeStrength = strength;
                shakeTicks = (int) (18 + 42 * close);
                shakeLength = shakeTicks;
            }
            // Tinnitus and deafening only for a non-small fx with close above 0.3. Example: close
            // 0.5 gives 150 ticks at depth 0.325.
            if (close > 0.3F && !small) {
                play(sounds, ModSounds.TINNITUS.get(), Math.min(1.0F, close * 1.1F), 1.0F);
                deafen((int) (60 + 180 * close), 0.1F + (1.0F - close) * 0.45F);
            }
        }

        /**
         * Attenuation NONE with relative position 0,0,0 plays the sound at the listener, so
         * loudness depends only on the volume passed in.
         */
        private static void play(SoundManager sounds, SoundEvent event, float volume, float pitch) {
            sounds.play(new SimpleSoundInstance(Compat.soundId(event), SoundSource.BLOCKS,
                    volume, pitch, SoundInstance.createUnseededRandom(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        }

        /**
         * Ground dust lofted by the blast wave racing outward along the surface,
         * spawned only on the part of the front near the viewer.
         */
        private void dust(Minecraft mc, ClientLevel level) {
            // Dust needs a camera and the mushroom smoke provider; the particles are built
            // directly from it.
            Entity view = mc.getCameraEntity();
            if (view == null || MushroomSmokeParticle.Provider.shared == null) {
                return;
            }
            double reach = front(0);
            // Dust spawns only while the front is between 2 blocks and outer.
            if (reach <= 2 || reach >= outer) {
                return;
            }
            double dx = view.getX() - center.x;
            double dz = view.getZ() - center.z;
            double camDist = Math.sqrt(dx * dx + dz * dz);
            // Only when the camera is within 96 blocks of the front ring.
            if (Math.abs(camDist - reach) > 96) {
                return;
            }
            // Angle from the center toward the camera, so the dust lands on the part of the front
            // facing the viewer.
            double angle = Math.atan2(dz, dx);
            // Example: radius 96 gives size 1.2, kept within 0.6..2.5.
            float size = (float) Mth.clamp(0.6 + radius / 160.0, 0.6, 2.5);
            for (int i = 0; i < FxBudget.count(small ? 3 : 10); i++) {
                // The arc narrows as the front grows, to keep it about 180 blocks wide. Example:
                // reach 300 spans 0.6 rad.
                double a = angle + (RANDOM.nextDouble() - 0.5) * Math.min(1.2, 180.0 / Math.max(1, reach));
                double dist = reach + (RANDOM.nextDouble() - 0.5) * 6.0;
                double x = center.x + Math.cos(a) * dist;
                double z = center.z + Math.sin(a) * dist;
                // Spawn height starts 2 blocks below the lower of the camera and the center, with
                // up to 6 blocks of spread.
                double surfaceY = Math.min(view.getY(), center.y) - 2.0 + RANDOM.nextDouble() * 6.0;
                MushroomSmokeParticle debris = new MushroomSmokeParticle(level, x, surfaceY, z,
                        Math.cos(a) * 0.6, 0.05, Math.sin(a) * 0.6,
                        MushroomSmokeParticle.Provider.shared, size);
                // makeDust turns the smoke puff into a ground-dust puff before it is offered to
                // the budget.
                debris.makeDust();
                if (FxBudget.take(debris.getLifetime())) {
                    mc.particleEngine.add(debris);
                }
            }
        }

        /**
         * Cosmetic terrain disintegration just behind the expanding front: block
         * particles bursting up from scattered surface columns. Just particles,
         * no block removal and no sound.
         */
        private void disintegration(Minecraft mc, ClientLevel level, int t) {
            // Stops once the front passes 1.2 radius or after t = 200.
            Entity view = mc.getCameraEntity();
            double reach = front(0);
            if (view == null || reach > radius * 1.2 || t > 200) {
                return;
            }
            double viewX = view.getX() - center.x;
            double viewZ = view.getZ() - center.z;
            // Only carve up terrain near the camera: skip the scan when far away.
            if (viewX * viewX + viewZ * viewZ > Math.pow(reach + 160, 2.0)) {
                // Skips the scan when the camera is more than 160 blocks outside the front.
                return;
            }
            // One mutable position is reused for every sampled column.
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int i = 0; i < FxBudget.count(small ? 6 : 24); i++) {
                double angle = RANDOM.nextDouble() * Math.PI * 2;
                // Samples columns in the last quarter of the distance behind the front.
                double dist = reach * (0.75 + RANDOM.nextDouble() * 0.25);
                int x = Mth.floor(center.x + Math.cos(angle) * dist);
                int z = Mth.floor(center.z + Math.sin(angle) * dist);
                // Columns in unloaded chunks are skipped.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                // The MOTION_BLOCKING heightmap gives the first free Y, so −1 is the top blocking
                // block.
                int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                cursor.set(x, topY, z);
                BlockState state = level.getBlockState(cursor);
                // Air and fluid surfaces produce no debris.
                if (state.isAir() || !state.getFluidState().isEmpty()) {
                    continue;
                }
                double launch = 0.25 + RANDOM.nextDouble() * 0.5;
                // The block's own texture is used, and the particle is launched outward and
                // upward.
                Particle lump = mc.particleEngine.createParticle(
                        new BlockParticleOption(ParticleTypes.BLOCK, state), x + 0.5, topY + 1.1, z + 0.5,
                        Math.cos(angle) * launch, 0.4 + RANDOM.nextDouble() * 0.7, Math.sin(angle) * launch);
                if (lump != null) {
                    // Enlarged 2.5× so the lumps read at blast scale.
                    lump.scale(2.5F);
                    FxBudget.take(lump.getLifetime());
                }
            }
        }

        /** Per-flag extras: inward wind, sparks, snow and glow motes. */
        private void special(Minecraft mc, ClientLevel level, int t) {
            // Bit 64 draws inward gusts for the first 90 ticks.
            if (payload.has(64) && t < 90) {
                // Wind: grey puffs rushing inward toward the center from up to twice the radius.
                double reach = radius * 2.0;
                for (int i = 0; i < FxBudget.count(16); i++) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    // Gusts start between 40 % and 100 % of twice the radius.
                    double dist = reach * (0.4 + RANDOM.nextDouble() * 0.6);
                    double x = center.x + Math.cos(a) * dist;
                    double z = center.z + Math.sin(a) * dist;
                    double y = center.y + RANDOM.nextDouble() * 6.0;
                    // The direction points at the center with a small upward part, at 1.1..2.1 per
                    // tick.
                    Vec3 drift = new Vec3(center.x - x, 0.2, center.z - z).normalize().scale(1.1 + RANDOM.nextDouble());
                    Particle gust = mc.particleEngine.createParticle(ParticleTypes.CLOUD, x, y, z, drift.x, drift.y, drift.z);
                    if (gust != null) {
                        if (gust instanceof SingleQuadParticle sqp) {
                            sqp.setColor(0.72F, 0.72F, 0.78F);
                        }
                        FxBudget.take(gust.getLifetime());
                    }
                }
            }
            // Bit 2 gives 40 ticks of sparks. The spread stops growing above radius 64.
            if (payload.has(2) && t < 40) {
                for (int i = 0; i < FxBudget.count(12); i++) {
                    Vec3 at = center.add(gaussian(Math.min(radius, 64) * 0.5)).add(0, 4, 0);
                    level.addAlwaysVisibleParticle(ParticleTypes.ELECTRIC_SPARK, true, at.x, at.y, at.z,
                            RANDOM.nextGaussian() * 0.3, RANDOM.nextGaussian() * 0.3, RANDOM.nextGaussian() * 0.3);
                }
            }
            // Bit 4096 sprinkles snow over a box 3 radii wide for as long as the cloud lives.
            if (payload.has(4096) && t < cloudTicks) {
                for (int i = 0; i < FxBudget.count(10); i++) {
                    Vec3 at = center.add((RANDOM.nextDouble() - 0.5) * radius * 3, 4 + RANDOM.nextDouble() * 24,
                            (RANDOM.nextDouble() - 0.5) * radius * 3);
                    // addParticle, unlike addAlwaysVisibleParticle, leaves this subject to the
                    // client's particle settings.
                    level.addParticle(ParticleTypes.SNOWFLAKE, at.x, at.y, at.z, 0, -0.08, 0);
                }
            }
            // Bit 8192 gives 220 ticks of sparks 10..30 blocks above the center.
            if (payload.has(8192) && t < 220) {
                // Sparks crackling high above the center.
                for (int i = 0; i < FxBudget.count(8); i++) {
                    Vec3 at = center.add(gaussian(Math.min(radius, 48) * 0.8))
                            .add(0, 10 + RANDOM.nextDouble() * 20, 0);
                    level.addAlwaysVisibleParticle(ParticleTypes.ELECTRIC_SPARK, true, at.x, at.y, at.z,
                            RANDOM.nextGaussian() * 0.4, RANDOM.nextGaussian() * 0.4, RANDOM.nextGaussian() * 0.4);
                }
            }
            // Bit 1024 drops glow motes from t = 21 until the cloud ends.
            if (payload.has(1024) && t > 20 && t < cloudTicks) {
                // Glow motes drifting down over a wide area.
                for (int i = 0; i < FxBudget.count(4); i++) {
                    Vec3 at = center.add((RANDOM.nextDouble() - 0.5) * radius * 3,
                            RANDOM.nextDouble() * 20, (RANDOM.nextDouble() - 0.5) * radius * 3);
                    level.addParticle(ParticleTypes.GLOW, at.x, at.y, at.z, 0, -0.05, 0);
                }
            }
        }

        /**
         * Example: speed 3 at t = 10 with partial 0.5 gives 31.5. At zero or negative time it is
         * 0.
         */
        private double front(float partial) {
            double time = sinceBlast() + partial;
            return time <= 0 ? 0 : time * speed;
        }

        /** Volumetric-cloud parameters for this fx. */
        MushroomCloud.State cloudState(float partial) {
            // With no tint the cloud is drawn white.
            float[] tint = tint();
            if (tint == null) {
                tint = new float[]{1.0F, 1.0F, 1.0F};
            }
            return new MushroomCloud.State(center, radius, sinceBlast() + partial, cloudTicks, climbMax,
                    front(partial), tint[0], tint[1], tint[2],
                    payload.has(4) ? 1.0F : 0.0F);
        }

        /** Shock ring walls and domes (see {@link MushroomCloud} for the cloud itself). */
        void drawRing(Matrix4f pose, VertexConsumer buffer, float partial) {
            // Four nested shock walls, an optional bright dome, a collapsing bubble and an
            // implosion dome.
            double reach = front(partial);
            // Nothing is drawn until the front is half a block out, or once it reaches outer.
            if (reach <= 0.5 || reach >= outer) {
                return;
            }
            // Example: a front at half of outer gives 0.5^0.6 ≈ 0.66.
            double fade = Math.pow(1.0 - reach / outer, 0.6);
            float alpha = (float) (0.7 * fade) * (small ? 0.6F : 1.0F);
            // Example: radius 100 runs from 9 blocks below the center to 26 above.
            double groundY = center.y - 6.0 - radius * 0.03;
            double topY = center.y + 10.0 + radius * 0.16;
            // About 0.9 segments per block of front radius, kept within 64..360.
            int segments = Mth.clamp((int) (reach * 0.9), 64, 360);
            // Walls are opaque at the base and fade to clear at the top; see wall.
            wall(pose, buffer, (float) center.x, (float) center.z, reach, groundY, topY,
                    segments, 0.93F, 0.91F, 0.87F, alpha); // cream primary front
            // A slightly larger, upper-only white band ahead of the main wall.
            wall(pose, buffer, (float) center.x, (float) center.z, reach * 1.004,
                    center.y + (topY - center.y) * 0.55, topY + radius * 0.05, // leading lip
                    segments, 1.0F, 1.0F, 1.0F, alpha * 0.5F);
            wall(pose, buffer, (float) center.x, (float) center.z, reach * 0.975,
                    groundY, center.y + 4.0 + radius * 0.05, segments, 0.55F, 0.47F, 0.38F, alpha * 0.8F); // dust
            wall(pose, buffer, (float) center.x, (float) center.z, reach * 0.94,
                    groundY, center.y + 2.0 + radius * 0.03,
                    segments, 0.42F, 0.36F, 0.3F, alpha * 0.55F); // trailing darker band

            double t = sinceBlast() + partial;
            // Example: scale 2 gives a 40-tick dome; the longest is 70 ticks.
            double domeLife = 30 + Math.min(40, scale * 5);
            // Only non-small fx get the dome, and only between t = 1 and its lifetime.
            if (!small && t > 1 && t < domeLife) {
                // A white dome swelling and fading behind the front.
                double radiusNow = Math.min(reach * 0.6, radius * 1.4 + 20.0);
                // A sine hump, invisible at both ends and 0.42 at mid-life.
                float domeAlpha = (float) (0.42 * Math.sin(Math.PI * t / domeLife));
                dome(pose, buffer, (float) center.x, (float) center.y, (float) center.z,
                        radiusNow, segments / 2, domeAlpha, 1.0F, 1.0F, 1.0F);
            }
            // A dark bubble collapsing back in, and the implosion dome growing before the blast.
            if (payload.has(64) && t > 4 && t < 84) {
                // u runs 0..1 over t = 4..84. The bubble shrinks quadratically from 1.6 radius to
                // 0.
                double u = (t - 4) / 80.0;
                double bubble = radius * 1.6 * (1.0 - u * u);
                dome(pose, buffer, (float) center.x, (float) center.y - 2.0F, (float) center.z,
                        bubble, segments / 2, (float) (0.35 * Math.sin(Math.PI * u)), 0.3F, 0.32F, 0.4F);
            }
            // Bit 4 draws a dome that grows with age during the prelude, when t is negative.
            if (payload.has(4) && t < 0) {
                // pull reaches 1 at ignition.
                double pull = (age + partial) / Math.max(1.0, payload.implosionTicks());
                dome(pose, buffer, (float) center.x, (float) center.y - 1.0F, (float) center.z,
                        radius * 0.9 * pull, 48, (float) (0.35 * pull), 0.85F, 0.76F, 0.58F);
            }
        }

        /**
         * Additive light geometry after the blast: an expanding glow shell with
         * jagged bolts, and tracer streaks flying outward.
         */
        void drawGlow(Matrix4f pose, VertexConsumer buffer, float partial) {
            // Glow is drawn only after ignition.
            double t = sinceBlast() + partial;
            if (t < 0) {
                return;
            }
            // Bit 2 gives a 50-tick glow shell with ten bolts.
            if (payload.has(2) && t < 50) {
                // Expanding, fading glow shell with bolts reaching out to it.
                double u = t / 50.0;
                // Example: t = 10 gives 80 blocks, capped at 3 radii.
                double reachShell = Math.min(radius * 3.0, 20.0 + t * 6.0);
                float glowAlpha = (float) (0.5 * (1.0 - u));
                sphereShell(buffer, pose, center.add(0, 2, 0), reachShell,
                        32, 0.45F, 0.7F, 1.0F, glowAlpha);
                // The seed depends on age, so the bolts hold their shape within a tick and re-jag
                // on the next.
                RandomSource random = RandomSource.create((long) (age * 977 + payload.x()));
                for (int i = 0; i < 10; i++) {
                    // The vertical part is never negative, so the bolts fan upward and sideways.
                    Vec3 dir = new Vec3(random.nextGaussian(), Math.abs(random.nextGaussian()) * 0.6,
                            random.nextGaussian()).normalize();
                    bolt(buffer, pose, center.add(0, 2, 0), dir, reachShell * (0.6 + random.nextDouble() * 0.4),
                            random, glowAlpha * 1.6F);
                }
            }
            // Tracers draw for the first 16 ticks, and only if bit 128 built any.
            if (tracers.length > 0 && t < 16) {
                // Tracers: heads reach full length at t = 10, all fade out by t = 16.
                double reachMax = radius * 3.0;
                // Heads reach 3 radii at t = 10 and stay there.
                double head = Math.min(reachMax, t * reachMax / 10.0);
                // Each tail trails its head by at least 6 blocks or 18 % of the reach, whichever
                // is larger.
                double tail = Math.max(0.0, head - Math.max(6.0, reachMax * 0.18));
                // Fades from 0.9 to 0 at t = 16.
                float gate = (float) (0.9 * (1.0 - t / 16.0));
                Vec3 origin = center.add(0, 1.2, 0);
                for (Vec3 dir : tracers) {
                    streak(buffer, pose, origin.add(dir.scale(tail)), origin.add(dir.scale(head)),
                            0.12F, 1.0F, 0.75F, 0.35F, gate);
                }
            }
        }

        /** Sphere shell rings (phi latitude, theta longitude), translucent, fading toward the poles. */
        private static void sphereShell(VertexConsumer buffer, Matrix4f pose, Vec3 c, double r,
                                        int segments, float red, float green, float blue, float alpha) {
            // segments/2 latitude rings around segments longitudes, drawn as quads.
            int rings = segments / 2;
            for (int i = 0; i < rings; i++) {
                // Latitude runs from −π/2 to +π/2.
                double phi0 = Math.PI * i / rings - Math.PI / 2;
                double phi1 = Math.PI * (i + 1) / rings - Math.PI / 2;
                // Scaling by cos(latitude) gives zero alpha at the poles.
                float a0 = alpha * (float) Math.cos(phi0);
                float a1 = alpha * (float) Math.cos(phi1);
                for (int j = 0; j < segments; j++) {
                    double t0 = Math.PI * 2 * j / segments;
                    double t1 = Math.PI * 2 * (j + 1) / segments;
                    // The extra 0.3 factor makes the shell fainter than the alpha passed in.
                    vertex(buffer, pose, c, r, phi0, t0, red, green, blue, a0 * 0.3F);
                    vertex(buffer, pose, c, r, phi0, t1, red, green, blue, a0 * 0.3F);
                    vertex(buffer, pose, c, r, phi1, t1, red, green, blue, a1 * 0.3F);
                    vertex(buffer, pose, c, r, phi1, t0, red, green, blue, a1 * 0.3F);
                }
            }
        }

        /**
         * Converts latitude and longitude on a sphere of radius r into a world vertex.
         */
        private static void vertex(VertexConsumer buffer, Matrix4f pose, Vec3 c, double r,
                                   double phi, double theta, float red, float green, float blue, float alpha) {
            double cosPhi = Math.cos(phi);
            buffer.addVertex(pose,
                    (float) (c.x + cosPhi * Math.cos(theta) * r),
                    (float) (c.y + Math.sin(phi) * r),
                    (float) (c.z + cosPhi * Math.sin(theta) * r))
                    .setColor(red, green, blue, Math.max(0.0F, alpha));
        }

        /** Jagged chain of streaks from {@code from} along {@code dir}. */
        private static void bolt(VertexConsumer buffer, Matrix4f pose, Vec3 from, Vec3 dir,
                                 double length, RandomSource random, float alpha) {
            // Nine segments, each ending at a point on the straight line plus noise.
            Vec3 a = from;
            int steps = 9;
            for (int s = 0; s < steps; s++) {
                // Jitter is 4 % of the length per axis. Each point is offset from the straight
                // line, so the errors do not add up.
                Vec3 b = from.add(dir.scale(length * (s + 1) / steps))
                        .add(random.nextGaussian() * length * 0.04, random.nextGaussian() * length * 0.04,
                                random.nextGaussian() * length * 0.04);
                streak(buffer, pose, a, b, 0.25F, 0.75F, 0.85F, 1.0F, alpha);
                a = b;
            }
        }

        /** Two crossed quads from a to b, fainter at a. */
        private static void streak(VertexConsumer buffer, Matrix4f pose, Vec3 a, Vec3 b,
                                   float width, float red, float green, float blue, float alpha) {
            // Each streak is two crossed quads, so it stays visible from any side.
            Vec3 along = b.subtract(a);
            // A zero-length streak is skipped; it has no direction for a perpendicular.
            if (along.lengthSqr() < 1.0E-6) {
                return;
            }
            // A perpendicular is taken from the up vector. Vertical streaks fall back to the x
            // axis.
            Vec3 cross = along.cross(new Vec3(0, 1, 0));
            if (cross.lengthSqr() < 1.0E-6) cross = new Vec3(1, 0, 0);
            cross = cross.normalize().scale(width);
            // A second perpendicular, at right angles to both the streak and the first.
            Vec3 fan = along.cross(cross).normalize().scale(width);
            // Vertices at a are drawn at 30 % alpha, so the streak brightens toward b.
            for (Vec3 perp : new Vec3[]{cross, fan}) {
                buffer.addVertex(pose, (float) (a.x - perp.x), (float) (a.y - perp.y), (float) (a.z - perp.z))
                        .setColor(red, green, blue, alpha * 0.3F);
                buffer.addVertex(pose, (float) (a.x + perp.x), (float) (a.y + perp.y), (float) (a.z + perp.z))
                        .setColor(red, green, blue, alpha * 0.3F);
                buffer.addVertex(pose, (float) (b.x + perp.x), (float) (b.y + perp.y), (float) (b.z + perp.z))
                        .setColor(red, green, blue, alpha);
                buffer.addVertex(pose, (float) (b.x - perp.x), (float) (b.y - perp.y), (float) (b.z - perp.z))
                        .setColor(red, green, blue, alpha);
            }
        }

        /** Flattened hemisphere of horizontal bands, fading toward the top. */
        private static void dome(Matrix4f pose, VertexConsumer buffer, float cx, float cy, float cz,
                                 double r, int segments, float alpha, float red, float green, float blue) {
            // Ten bands from the rim up to the top of the dome.
            int bands = 10;
            for (int b = 0; b < bands; b++) {
                double phi0 = Math.PI / 2 * b / bands;
                double phi1 = Math.PI / 2 * (b + 1) / bands;
                // Heights are scaled to 0.75, flattening the hemisphere.
                float y0 = (float) (Math.sin(phi0) * r * 0.75);
                float y1 = (float) (Math.sin(phi1) * r * 0.75);
                double ring0 = Math.cos(phi0) * r;
                double ring1 = Math.cos(phi1) * r;
                // Alpha falls to 30 % at the top.
                float a0 = alpha * (1.0F - (float) b / bands * 0.7F);
                float a1 = alpha * (1.0F - (float) (b + 1) / bands * 0.7F);
                for (int i = 0; i < segments; i++) {
                    double t0 = Math.PI * 2 * i / segments;
                    double t1 = Math.PI * 2 * (i + 1) / segments;
                    buffer.addVertex(pose, cx + (float) (Math.cos(t0) * ring0), cy + y0, cz + (float) (Math.sin(t0) * ring0)).setColor(red, green, blue, a0);
                    buffer.addVertex(pose, cx + (float) (Math.cos(t1) * ring0), cy + y0, cz + (float) (Math.sin(t1) * ring0)).setColor(red, green, blue, a0);
                    buffer.addVertex(pose, cx + (float) (Math.cos(t1) * ring1), cy + y1, cz + (float) (Math.sin(t1) * ring1)).setColor(red, green, blue, a1);
                    buffer.addVertex(pose, cx + (float) (Math.cos(t0) * ring1), cy + y1, cz + (float) (Math.sin(t0) * ring1)).setColor(red, green, blue, a1);
                }
            }
        }

        /**
         * A vertical ring of quads: full alpha at y0, zero at y1.
         */
        private static void wall(Matrix4f pose, VertexConsumer buffer, float cx, float cz, double r,
                                 double y0, double y1, int segments, float red, float green, float blue, float alpha) {
            for (int i = 0; i < segments; i++) {
                double a0 = Math.PI * 2 * i / segments;
                double a1 = Math.PI * 2 * (i + 1) / segments;
                float x0 = (float) (Math.cos(a0) * r);
                float z0 = (float) (Math.sin(a0) * r);
                float x1 = (float) (Math.cos(a1) * r);
                float z1 = (float) (Math.sin(a1) * r);
                buffer.addVertex(pose, x0 + cx, (float) y0, z0 + cz).setColor(red, green, blue, alpha);
                buffer.addVertex(pose, x1 + cx, (float) y0, z1 + cz).setColor(red, green, blue, alpha);
                buffer.addVertex(pose, x1 + cx, (float) y1, z1 + cz).setColor(red, green, blue, 0F);
                buffer.addVertex(pose, x0 + cx, (float) y1, z0 + cz).setColor(red, green, blue, 0F);
            }
        }

        /** Far plane needed for fog never to touch a living cloud or shock wall. */
        double fogNeeded(Vec3 camera) {
            // Distance fog must clear for this fx to stay fully visible.
            int t = sinceBlast();
            // Small, expired and not-yet-started fx need nothing. An fx up to 5 ticks before
            // ignition already counts.
            if (small || t > cloudTicks || t < -5) {
                return 0;
            }
            // Example: climbMax 160, a front of 300 capped at outer 250 and radius 96 give 250 +
            // 48. The camera distance is added on top.
            double reachRadius = Math.max(climbMax, Math.min(front(0), outer)) + radius * 0.5;
            return camera.distanceTo(center) + reachRadius;
        }

        /** Strength of the screen flash for this fx, fading with distance and time. */
        float flash(Vec3 eye, float partial) {
            // Flash strength falls with distance and, quadratically, with time.
            double t = sinceBlast() + partial;
            // Example: scale 2 gives a 34-tick flash; the longest is 66.
            double span = 26 + Math.min(40.0, scale * 4.0);
            if (small || t < 0 || t > span) {
                return 0;
            }
            // Example: radius 48 fades to zero at 880 blocks.
            double proximity = Mth.clamp(1.0 - eye.distanceTo(center) / (radius * 10.0 + 400.0), 0.0, 1.0);
            double flashFade = 1.0 - t / span;
            // Halfway through the span the flash is 0.95 × proximity × 0.25.
            return (float) (0.95 * proximity * flashFade * flashFade);
        }

        /**
         * The first matching bit wins, in the order 8, 2, 1 or 1024, 4096, 8192; otherwise warm
         * white.
         */
        float[] flashColour() {
            if (payload.has(8)) {
                return new float[]{0.94F, 0.84F, 1.0F};
            } else if (payload.has(2)) {
                return new float[]{0.87F, 0.93F, 1.0F};
            } else if (payload.has(1) || payload.has(1024)) {
                return new float[]{0.9F, 1.0F, 0.95F};
            } else if (payload.has(4096)) {
                return new float[]{0.85F, 0.95F, 1.0F};
            } else if (payload.has(8192)) {
                return new float[]{0.82F, 0.8F, 1.0F};
            }
            return new float[]{1.0F, 0.96F, 0.9F};
        }

        /** Fog tint strength for this fx, fading with distance and time. */
        float skyGlow(Vec3 camera, float partial) {
            // Fog tint strength over time and distance; onFogColor keeps the largest across all
            // fx.
            double age = sinceBlast() + partial;
            double span = 60 + Math.min(120.0, scale * 20.0);
            // Bit 2048 lasts at least 160 ticks, reaches further, also applies to small bursts,
            // and fades by a square root.
            if (payload.has(2048)) {
                // Lasts at least 160 ticks, reaches further and applies to small bursts too.
                span = Math.max(span, 160);
                // Example: radius 48 reaches zero at 1568 blocks.
                double near = Mth.clamp(1.0 - camera.distanceTo(center) / (radius * 16.0 + 800.0), 0.0, 1.0);
                return age < 0 || age > span ? 0
                        : (float) (0.8 * near * Math.sqrt(1.0 - age / span));
            }
            if (small || age < 0 || age > span) {
                return 0;
            }
            // Example: radius 48 reaches zero at 1272 blocks; the tint then fades linearly over
            // the span.
            double near = Mth.clamp(1.0 - camera.distanceTo(center) / (radius * 14.0 + 600.0), 0.0, 1.0);
            return (float) (0.55 * near * (1.0 - age / span));
        }

        /**
         * Same first-match order as tint; with no bit set it returns orange.
         */
        float[] glowColour() {
            if (payload.has(8)) {
                return new float[]{0.7F, 0.45F, 0.95F};
            } else if (payload.has(2)) {
                return new float[]{0.55F, 0.7F, 1.0F};
            } else if (payload.has(1024)) {
                return new float[]{0.6F, 0.95F, 0.4F};
            } else if (payload.has(4096)) {
                return new float[]{0.55F, 0.85F, 1.0F};
            } else if (payload.has(8192)) {
                return new float[]{0.5F, 0.45F, 1.0F};
            }
            return new float[]{1.0F, 0.52F, 0.18F};
        }

        /**
         * Independent normal offsets per axis, with standard deviation equal to spread.
         */
        private static Vec3 gaussian(double spread) {
            return new Vec3(RANDOM.nextGaussian() * spread, RANDOM.nextGaussian() * spread, RANDOM.nextGaussian() * spread);
        }
    }
}
