/*
 * Each client tick, onClientTick scans the rendered entities for missiles whose warhead carries
 * the CORRUPTED trait, fires a one-off launch burst the first tick an id is seen, and queues a
 * falling stage when progress crosses 0.3. It also spawns that tick's trail particles and prunes
 * every id-keyed map to the ids it saw. The render hooks animate, drawExtras, drawWorld and
 * drawStages read the same spec and tick count to bend the pose and draw glow geometry. For the
 * camera, toggleCinema picks a missile and tickCinema, run at the end of each client tick, chases
 * it with a reused Marker while recording its path, then replays that path once the missile is
 * gone. stopCinema and onLogout reset the shared static state and hand the view back to the
 * player.
 */
package com.alletia.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.alletia.Compat;
import com.alletia.NuclearClientConfig;
import com.alletia.client.renderer.MultiBufferSource;
import com.alletia.entity.MissileEntity;
import com.alletia.registry.ModSounds;
import com.alletia.warhead.CorruptArsenal;
import com.alletia.warhead.Warhead;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side effects for corrupted-warhead missiles: per-trail-type particle trails, the alarm burst
 * at launch, a lock-on ring at impact, stage-separation debris, and the missile camera (one key:
 * follow, then a replay of the recorded path). Per-missile transient state is tracked here by entity
 * id, not inside the missile entity.
 */
public final class CorruptMissileFx {
    /**
     * Shared, unseeded random source for particle jitter and angles, so placement differs from
     * tick to tick rather than being tied to a missile.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Ids that already got their launch burst; add() returning true is the first-seen test.
     * Pruning to the ids seen each tick means a missile that leaves render range and comes back
     * fires the burst again.
     */
    private static final Set<Integer> LAUNCHED = new HashSet<>();
    /**
     * Previous tick's progress per missile id, kept so the 0.3 crossing is detected on exactly one
     * tick.
     */
    private static final Map<Integer, Float> LAST_PROGRESS = new HashMap<>();

    /** Separated stages, timestamped so the renderer can propagate them in 3D. */
    private record Stage(Vec3 start, Vec3 velocity, int spec, int born) {}
    /**
     * Stages live for 80 game ticks after their birth tick, then onClientTick drops them; logout
     * clears them all.
     */
    private static final List<Stage> STAGES = new ArrayList<>();

    /** Camera state: -1 free-cam, an id = following that missile, replay = playing that path back. */
    private static int followId = -1;
    /**
     * One missile position per client tick while following, capped at 140 samples with the oldest
     * dropped first.
     */
    private static final ArrayDeque<Vec3> PATH = new ArrayDeque<>();
    /**
     * Non-null only during a replay; holds a copy of PATH taken when the followed missile
     * vanished.
     */
    private static List<Vec3> replay;
    /**
     * Replay cursor in PATH samples: the integer part is the index, the fraction is the blend
     * weight toward the next sample.
     */
    private static double replayT;

    /** One camera host entity, reused while it belongs to the current level. */
    private static Marker eye;

    private CorruptMissileFx() {}

    /** The missile's corrupted spec (null for vanilla warheads). */
    public static CorruptArsenal.Spec spec(MissileEntity missile) {
        // Yields null when the missile has no warhead or the warhead lacks the CORRUPTED trait;
        // every caller treats null as a plain missile and skips it.
        Warhead warhead = missile.warhead();
        return warhead != null && warhead.is(Warhead.Trait.CORRUPTED)
                ? CorruptArsenal.byId(warhead.id()) : null;
    }

    public static void onClientTick(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        // Ids of corrupted missiles present this tick, used after the loop to prune LAUNCHED and
        // LAST_PROGRESS.
        Set<Integer> seen = new HashSet<>();
        MissileEntity followed = null;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof MissileEntity missile)) {
                continue;
            }
            CorruptArsenal.Spec spec = spec(missile);
            if (spec == null) {
                continue;
            }
            seen.add(missile.getId());
            if (LAUNCHED.add(missile.getId())) {
                launched(level, minecraft, missile, spec);
            }
            float progress = missile.progress();
            // Defaulting to the current value means a newly seen missile can't cross on its first
            // tick. First seen at 0.45 gives last 0.45, so no stage; 0.28 followed by 0.31 spawns
            // one.
            float last = LAST_PROGRESS.getOrDefault(missile.getId(), progress);
            // The stage keeps 60% of the missile's velocity, records the spec by index and stores
            // the game time as its birth tick.
            if (last < 0.3f && progress >= 0.3f) {
                // Mid-flight stage separation
                STAGES.add(new Stage(missile.position(), missile.getDeltaMovement().scale(0.6),
                        spec.index(), (int) level.getGameTime()));
                level.addParticle(Compat.flash(), missile.getX(), missile.getY(), missile.getZ(), 0, 0, 0);
            }
            LAST_PROGRESS.put(missile.getId(), progress);
            trail(level, missile, spec);
            // followed stays null when the followed id is not among this tick's corrupted
            // missiles, which tickCinema reads as the missile being gone.
            if (missile.getId() == followId) {
                followed = missile;
            }
        }
        LAUNCHED.retainAll(seen);
        LAST_PROGRESS.keySet().retainAll(seen);
        // The 80-tick lifetime matches drawStages, whose alpha 1 - t/80 reaches zero at that age.
        STAGES.removeIf(s -> level.getGameTime() - s.born() > 80);

        // Runs after the scan so followed reflects this tick's entity list.
        tickCinema(minecraft, level, followed);
    }

    public static void onLogout() {
        LAUNCHED.clear();
        LAST_PROGRESS.clear();
        STAGES.clear();
        // Besides resetting camera state, this restores the player as camera entity if a follow or
        // replay was active.
        stopCinema(Minecraft.getInstance());
    }

    // -- launch: the alarm burst --------------------------------------------

    private static void launched(ClientLevel level, Minecraft minecraft, MissileEntity missile, CorruptArsenal.Spec spec) {
        Entity viewer = minecraft.getCameraEntity();
        // With no camera entity the distance is 999, beyond the 96-block range, so there is no
        // shake or sound.
        double distance = viewer == null ? 999 : viewer.position().distanceTo(missile.position());
        if (distance < 96) {
            // Shake falls linearly from 0.9 at the missile to 0.1 at 96 blocks; at 48 blocks it is
            // 0.8 * 0.5 + 0.1 = 0.5. Volume uses a 128 divisor, so it is 0.625 at 48 and still
            // 0.25 at the edge.
            BlastEffects.shake((float) (0.8 * (1 - distance / 96.0)) + 0.1f, 50);
            CorruptEffects.play(ModSounds.CORRUPT_ALARM.get(),
                    (float) (1 - distance / 128.0), spec.pitch() + 0.4f);
        }
        // FxBudget sets the count for a nominal 60 clouds. Each starts 2 blocks below the missile
        // and drifts outward at speed 0.6 in a random horizontal direction.
        for (int i = 0; i < FxBudget.count(60); i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            level.addParticle(ParticleTypes.CLOUD, missile.getX(), missile.getY() - 2, missile.getZ(),
                    Math.cos(a) * 0.6, 0.05, Math.sin(a) * 0.6);
        }
        // A brief cloud of red dust around the launch point
        for (int i = 0; i < 20; i++) {
            level.addParticle(Compat.dust(1f, 0.05f, 0.05f, 3f), missile.getX() + RANDOM.nextGaussian() * 3,
                    missile.getY() - 1 + RANDOM.nextDouble() * 3, missile.getZ() + RANDOM.nextGaussian() * 3,
                    0, 0, 0);
        }
    }

    // -- the trail: one signature per trail type ----------------------------

    private static void trail(ClientLevel level, MissileEntity m, CorruptArsenal.Spec spec) {
        Vec3 pos = m.position();
        // Displacement since the previous tick; under 0.01 blocks (lengthSqr below 1e-4) the
        // direction falls back to straight up to avoid normalizing a near-zero vector.
        Vec3 back = pos.subtract(m.xo, m.yo, m.zo);
        Vec3 dir = back.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : back.normalize();
        // Tail point 3 blocks behind the missile along its travel direction; every trail branch
        // emits from here.
        Vec3 tail = pos.subtract(dir.scale(3));
        float[] a = spec.rgb(spec.secondary());
        float[] g = spec.rgb(spec.glow());
        int t = m.tickCount;
        // Only the smoke chance is scaled by the quality density: with q = 0.5, smoke appears on
        // 30% of ticks. The other effects ignore q.
        double q = NuclearClientConfig.quality().density;

        if (RANDOM.nextDouble() < 0.6 * q) {
            level.addParticle(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, tail.x + RANDOM.nextGaussian() * 0.6,
                    tail.y, tail.z + RANDOM.nextGaussian() * 0.6, 0, 0.01, 0);
        }
        // Ticks 0, 3, … 24 give nine ignition flashes.
        if (t < 25 && t % 3 == 0) {
            level.addParticle(Compat.flash(), tail.x, tail.y, tail.z, 0, 0, 0); // engine ignition flicker
        }

        switch (spec.trail()) {
            case HELIX -> { // two strands spiralling around the tail
                // Two strands half a turn apart (i * π), turning 0.6 rad per tick at radius 1.6.
                // The 0.01 z term keeps the cross product non-zero when dir is straight up, e.g.
                // (0,1,0) gives side (0.01,0,0) before normalizing.
                for (int i = 0; i < 2; i++) {
                    double ang = t * 0.6 + i * Math.PI;
                    Vec3 side = dir.cross(new Vec3(0, 1, 0.01)).normalize();
                    Vec3 up = side.cross(dir).normalize();
                    Vec3 p = tail.add(side.scale(Math.cos(ang) * 1.6)).add(up.scale(Math.sin(ang) * 1.6));
                    level.addParticle(Compat.dust(a[0], a[1], a[2], 2f), p.x, p.y, p.z, 0, 0, 0);
                }
            }
            case SPARKS -> { // bright electric sparks
                // Four sparks per tick, each with a Gaussian velocity of spread 0.3 per axis.
                for (int i = 0; i < 4; i++) {
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, tail.x, tail.y, tail.z,
                            RANDOM.nextGaussian() * 0.3, RANDOM.nextGaussian() * 0.3, RANDOM.nextGaussian() * 0.3);
                }
            }
            case BLOCKY -> { // dust snapped to block centres, alternating colours
                // floor + 0.5 snaps to the block centre (x 12.7 becomes 12.5, -0.3 becomes -0.5),
                // and colour swaps between secondary and glow on even and odd ticks.
                level.addParticle(Compat.dust(t % 2 == 0 ? a[0] : g[0], t % 2 == 0 ? a[1] : g[1],
                                t % 2 == 0 ? a[2] : g[2], 4f), Math.floor(tail.x) + 0.5, Math.floor(tail.y) + 0.5,
                        Math.floor(tail.z) + 0.5, 0, 0, 0);
            }
            case LINGER -> { // a lingering smoke cloud
                // Three large smoke puffs scattered about a block around the tail, rising slowly,
                // plus one big dust mote in the secondary colour.
                for (int i = 0; i < 3; i++) {
                    level.addParticle(ParticleTypes.LARGE_SMOKE, tail.x + RANDOM.nextGaussian(),
                            tail.y + RANDOM.nextGaussian(), tail.z + RANDOM.nextGaussian(), 0, 0.02, 0);
                }
                level.addParticle(Compat.dust(a[0], a[1], a[2], 3.5f), tail.x, tail.y, tail.z, 0, 0, 0);
            }
            case PULSE -> { // periodic radial bursts
                // Every 6th tick, 12 particles at 30° steps (π/6) fly out at speed 0.4 in the
                // plane perpendicular to travel.
                if (t % 6 == 0) {
                    for (int i = 0; i < 12; i++) {
                        double ang = i * Math.PI / 6;
                        Vec3 side = dir.cross(new Vec3(0, 1, 0.01)).normalize();
                        Vec3 up = side.cross(dir).normalize();
                        Vec3 v = side.scale(Math.cos(ang) * 0.4).add(up.scale(Math.sin(ang) * 0.4));
                        level.addParticle(Compat.dust(g[0], g[1], g[2], 2.5f), tail.x, tail.y, tail.z, v.x, v.y, v.z);
                    }
                }
            }
            case RIBBON -> { // a swaying ribbon of dust
                Vec3 side = dir.cross(new Vec3(0, 1, 0.01)).normalize();
                // Five motes at side offsets -1 to +1 blocks, the whole row swaying by sin(t *
                // 0.3) * 0.8.
                for (int i = -2; i <= 2; i++) {
                    Vec3 p = tail.add(side.scale(i * 0.5 + Math.sin(t * 0.3) * 0.8));
                    level.addParticle(Compat.dust(a[0], a[1], a[2], 1.6f), p.x, p.y, p.z, 0, 0, 0);
                }
            }
            default -> {}
        }

        // terminal dive: glow and fire take the missile over
        if (m.progress() > 0.55f && m.getDeltaMovement().y < 0) {
            Vec3 nose = pos.add(dir.scale(3));
            for (int i = 0; i < 3; i++) {
                level.addParticle(Compat.dust(g[0], g[1], g[2], 2.5f), nose.x + RANDOM.nextGaussian() * 0.8,
                        nose.y + RANDOM.nextGaussian() * 0.8, nose.z + RANDOM.nextGaussian() * 0.8,
                        -dir.x, -dir.y, -dir.z);
            }
            level.addParticle(ParticleTypes.REVERSE_PORTAL, nose.x, nose.y, nose.z, 0, 0, 0);
            for (int i = 0; i < 6; i++) {
                level.addParticle(ParticleTypes.FLAME, nose.x + RANDOM.nextGaussian() * 0.7,
                        nose.y + RANDOM.nextGaussian() * 0.7, nose.z + RANDOM.nextGaussian() * 0.7,
                        -dir.x * 0.6, -dir.y * 0.6, -dir.z * 0.6);
            }
            level.addParticle(ParticleTypes.LAVA, nose.x, nose.y, nose.z, 0, 0, 0);
            level.addParticle(ParticleTypes.LARGE_SMOKE, pos.x - dir.x * 4, pos.y - dir.y * 4, pos.z - dir.z * 4, 0, 0, 0);
        }

        // animation-flavored accents on every trail
        ParticleOptions own = switch (spec.anim()) {
            case SHARDS -> ParticleTypes.END_ROD;
            case GLITCH -> ParticleTypes.CRIT;
            default -> ParticleTypes.PORTAL;
        };
        level.addParticle(own, pos.x + RANDOM.nextGaussian(), pos.y + RANDOM.nextGaussian(),
                pos.z + RANDOM.nextGaussian(), 0, 0, 0);
    }

    // -- flight animation ----------------------------------------------------

    /**
     * Applies both of the spec's flight animations to the pose before the body is drawn. Returns the
     * overlay to use, blacked out on FLICKER frames.
     */
    public static int animate(MissileEntity m, CorruptArsenal.Spec spec, PoseStack poseStack,
                              float partial, int overlay) {
        // Tick count plus the partial tick keeps the motion smooth between client ticks.
        float t = m.tickCount + partial;
        int result = overlay;
        // Both slots run in order on the same pose, so equal values apply an effect twice; two
        // PULSE slots square the scale.
        for (CorruptArsenal.Anim anim : new CorruptArsenal.Anim[]{spec.anim(), spec.anim2()}) {
            switch (anim) {
                case GLITCH -> { // occasional random jump, re-rolled every 3 ticks
                    // The step changes every 3 ticks. The jump test hashes the missile id, but the
                    // offsets hash fixed seeds 1 and 2, so missiles glitching in the same step
                    // jump by the same amount.
                    long step = (long) (t / 3f);
                    if (CorruptEffects.CorruptTerrainNoise.hash(step, m.getId()) > 0.75) {
                        poseStack.translate((CorruptEffects.CorruptTerrainNoise.hash(step, 1) - 0.5) * 0.8,
                                (CorruptEffects.CorruptTerrainNoise.hash(step, 2) - 0.5) * 0.8, 0);
                    }
                }
                case PULSE -> { // uniform pulsing scale
                    // Scale swings between 0.92 and 1.08 with a period of 4π, about 12.6 ticks.
                    float s = 1 + 0.08f * (float) Math.sin(t * 0.5);
                    poseStack.scale(s, s, s);
                }
                case WARP -> { // stretch along the body, squeeze across it
                    // s stays within ±0.12; at s = 0.12 the axes scale to 1.12, 0.94 and 0.94.
                    float s = 0.12f * (float) Math.sin(t * 0.3);
                    poseStack.scale(1 + s, 1 - s * 0.5f, 1 - s * 0.5f);
                }
                case FLICKER -> { // periodic blackout
                    // The cast binds to t before the division, so blackout covers 2 of every 14
                    // ticks, e.g. t in [0,2) and [14,16).
                    if (((int) t / 2) % 7 == 0) {
                        result = OverlayTexture.pack(0f, true);
                    }
                }
                default -> {}
            }
        }
        return result;
    }

    /**
     * Extra glow geometry around the missile body: spinning rings (RINGS), orbiting shards (SHARDS),
     * and a flaring engine glow during the terminal dive. Drawn into the glow pass in the body's pose.
     */
    public static void drawExtras(MissileEntity m, CorruptArsenal.Spec spec, PoseStack poseStack,
                                  MultiBufferSource buffers, float partial, double length) {
        float t = m.tickCount + partial;
        VertexConsumer out = buffers.getBuffer(FxRenderTypes.GLOW);
        float[] a = spec.rgb(spec.secondary());
        float[] g = spec.rgb(spec.glow());
        // Either slot can enable rings or shards.
        boolean rings = spec.anim() == CorruptArsenal.Anim.RINGS || spec.anim2() == CorruptArsenal.Anim.RINGS;
        boolean shards = spec.anim() == CorruptArsenal.Anim.SHARDS || spec.anim2() == CorruptArsenal.Anim.SHARDS;

        if (rings) { // three spinning halos along the body
            for (int i = 0; i < 3; i++) {
                // Halos sit at -0.3, 0 and +0.3 of the body length and spin at 6, 9 and 12 degrees
                // per tick, their radii growing by 0.2 each. Push and pop keep each halo's
                // transform from leaking into the next.
                poseStack.pushPose();
                poseStack.translate(length * (-0.3 + i * 0.3), 0, 0);
                poseStack.rotate(Axis.XP.rotationDegrees(t * (6 + i * 3)));
                poseStack.rotate(Axis.ZP.rotationDegrees(90));
                Matrix4f slice = poseStack.last().pose();
                CorruptDraw.ring(slice, out, 0, 0, 0, 1.4f + i * 0.2f, 1.7f + i * 0.2f, 24, a[0], a[1], a[2], 0.8f, 0.8f);
                poseStack.popPose();
            }
        }
        if (shards) { // small cubes orbiting the body
            for (int i = 0; i < 6; i++) {
                // Six cubes spaced 60° about the body axis orbit at 5 degrees per tick, 2 units
                // out, sliding along the body by up to 0.4 of its length.
                poseStack.pushPose();
                poseStack.rotate(Axis.XP.rotationDegrees(t * 5 + i * 60));
                poseStack.translate(Math.sin(t * 0.1 + i) * length * 0.4, 2, 0);
                poseStack.rotate(Axis.YP.rotationDegrees(t * 9));
                CorruptDraw.cube(poseStack, out, 0.35f, g[0], g[1], g[2], 0.9f);
                poseStack.popPose();
            }
        }

        // terminal dive: a flickering glow and flame envelope
        if (m.progress() > 0.55f && m.getDeltaMovement().y < 0) {
            // Flicker ranges from 0.2 to 1.0. Each of the three layers steps 0.8 further back and
            // is stretched along the body, and its alpha is divided by i + 1 so outer layers are
            // fainter.
            float flick = 0.6f + 0.4f * (float) Math.sin(t * 2.1);
            poseStack.pushPose();
            poseStack.translate(length * 0.45, 0, 0);
            for (int i = 0; i < 3; i++) {
                poseStack.pushPose();
                poseStack.translate(-i * 0.8, 0, 0);
                poseStack.scale(1.6f + i * 0.6f, 1, 1);
                CorruptDraw.cube(poseStack, out, 1.4f + i * 0.3f, g[0], g[1], g[2], 0.35f * flick / (i + 1));
                CorruptDraw.cube(poseStack, out, 1.8f + i * 0.5f, 1f, 0.45f + 0.2f * flick, 0.1f, 0.45f * flick / (i + 1));
                poseStack.popPose();
            }
            poseStack.popPose();
        }
    }

    // -- impact marker: a lock-on ring on the ground ------------------------

    public static void drawWorld(MissileEntity m, CorruptArsenal.Spec spec, PoseStack poseStack,
                                 MultiBufferSource buffers, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        float t = m.tickCount + partial;
        // Drawn only in the last fifth of progress while descending.
        if (m.progress() > 0.8f && m.getDeltaMovement().y < 0) {
            VertexConsumer out = buffers.getBuffer(FxRenderTypes.GLOW);
            Matrix4f pose = poseStack.last().pose();
            // Ground height from the MOTION_BLOCKING heightmap under the missile's column; drop is
            // that height minus the missile's y, so it is negative while the missile is above
            // ground.
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    (int) Math.floor(m.getX()), (int) Math.floor(m.getZ()));
            double drop = ground - m.getY();
            float[] g = spec.rgb(spec.glow());
            float[] a = spec.rgb(spec.secondary());
            // lock ramps from 0 to 1 over progress 0.8 to 1.0; progress 0.9 gives 0.5.
            float lock = Mth.clamp((m.progress() - 0.8f) / 0.2f, 0f, 1f);

            // a column down to the ground, widening and fading in as impact nears
            CorruptDraw.column(pose, out, 0, drop, 0, 0, 0.6f + lock * 1.2f, 10, g[0], g[1], g[2], 0.7f * lock, 0.25f);
            // the lock-on rings, closing like an aperture
            float r = 14f - lock * 9f + 0.5f * (float) Math.sin(t * 0.8);
            CorruptDraw.ring(pose, out, 0, drop + 0.3, 0, r, r + 0.8f, 48, a[0], a[1], a[2], 0.9f, 0.9f);
            CorruptDraw.ring(pose, out, 0, drop + 0.35, 0, r * 0.45f, r * 0.45f + 0.5f, 32, g[0], g[1], g[2], 0.9f, 0.9f);
        }
    }

    // -- separated stages ----------------------------------------------------

    static boolean hasStages() {
        return !STAGES.isEmpty();
    }

    /** Each stage a small bright cube on a ballistic arc, fading out over 80 ticks. */
    public static void drawStages(PoseStack poseStack, MultiBufferSource buffers, Vec3 camera, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || STAGES.isEmpty()) {
            return;
        }
        VertexConsumer out = buffers.getBuffer(FxRenderTypes.GLOW);
        for (Stage s : STAGES) {
            // Age in ticks including the partial tick. Position follows start + v·t with a 0.04·t²
            // drop, so after 10 ticks a stage sits 4 blocks below its straight-line path.
            double t = level.getGameTime() - s.born() + partial;
            Vec3 p = s.start().add(s.velocity().scale(t)).add(0, -0.04 * t * t, 0); // coast with gravity
            CorruptArsenal.Spec spec = CorruptArsenal.byIndex(s.spec());
            float[] a = spec.rgb(spec.primary());
            poseStack.pushPose();
            // The translation is relative to the camera position passed in.
            poseStack.translate(p.x - camera.x, p.y - camera.y, p.z - camera.z);
            poseStack.rotate(Axis.XP.rotationDegrees((float) t * 7));
            poseStack.rotate(Axis.ZP.rotationDegrees((float) t * 4));
            poseStack.scale(1f, 2.6f, 1f);
            // Primary colour lightened by 0.3 per channel, with alpha fading linearly to zero at
            // 80 ticks.
            CorruptDraw.cube(poseStack, out, 1.2f, a[0] + 0.3f, a[1] + 0.3f, a[2] + 0.3f,
                    (float) Mth.clamp(1 - t / 80.0, 0, 1));
            poseStack.popPose();
        }
    }

    // -- the missile camera --------------------------------------------------

    /** Key: follow the nearest corrupted missile / stop. */
    public static void toggleCinema(Minecraft minecraft) {
        // Does nothing unless the cinematic-camera flag is set and both a level and a player
        // exist.
        if (!NuclearClientConfig.flag(NuclearClientConfig.CINEMATIC_CAMERA) || minecraft.level == null
                || minecraft.player == null) {
            return;
        }
        // A second press ends either phase, follow or replay.
        if (followId >= 0 || replay != null) {
            stopCinema(minecraft);
            return;
        }
        MissileEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof MissileEntity missile && spec(missile) != null) {
                // Nearest by squared distance to the player, not to the current camera entity.
                double d = entity.distanceToSqr(minecraft.player);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = missile;
                }
            }
        }
        if (best == null) {
            Compat.message(minecraft.player, Component.translatable("message.alletia.no_corrupted_missile"), true);
            return;
        }
        followId = best.getId();
        // Clearing here means a new follow never inherits another missile's recorded path.
        PATH.clear();
    }

    private static Marker eye(Minecraft minecraft) {
        if (eye == null || eye.level() != minecraft.level) {
            eye = new Marker(EntityTypes.MARKER, minecraft.level);
        }
        return eye;
    }

    private static void place(Marker e, Vec3 at, Vec3 lookAt) {
        Vec3 d = lookAt.subtract(at);
        // Minecraft yaw 0 faces +z, hence the -90: a target straight along +z gives atan2(1,0) =
        // 90°, which becomes 0. Pitch is negative when the target is above.
        float yaw = (float) (Mth.atan2(d.z, d.x) * 180 / Math.PI) - 90;
        float pitch = (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * 180 / Math.PI);
        // Copying the current pose into the previous-tick fields before moving lets rendering
        // interpolate between the two camera positions.
        e.xo = e.getX();
        e.yo = e.getY();
        e.zo = e.getZ();
        e.yRotO = e.getYRot();
        e.xRotO = e.getXRot();
        e.setPos(at.x, at.y, at.z);
        e.setYRot(yaw);
        e.setXRot(pitch);
    }

    private static void tickCinema(Minecraft minecraft, ClientLevel level, MissileEntity followed) {
        if (followId >= 0) {
            if (followed != null) {
                // Phase 1: a close chase camera, recording the flight path
                PATH.addLast(followed.position());
                if (PATH.size() > 140) {
                    PATH.removeFirst();
                }
                Vec3 dir = followed.getDeltaMovement().lengthSqr() < 1.0e-4
                        ? new Vec3(0, 1, 0) : followed.getDeltaMovement().normalize();
                // Chase point is 14 blocks behind along the velocity and 4 blocks up, aimed at the
                // missile.
                Vec3 at = followed.position().subtract(dir.scale(14)).add(0, 4, 0);
                Marker e = eye(minecraft);
                place(e, at, followed.position());
                minecraft.setCameraEntity(e);
            } else {
                // Phase 2: the missile is gone — replay the recorded path if there is enough of it
                // More than 10 samples is required; a shorter path ends the camera and hands the
                // view back to the player.
                if (PATH.size() > 10) {
                    followId = -1;
                    replay = new ArrayList<>(PATH);
                    replayT = 0;
                } else {
                    stopCinema(minecraft);
                }
            }
        }
        if (replay != null) {
            // A third of a sample per tick, about three ticks per recorded tick. A full 140-sample
            // path ends when the cursor reaches 139, after about 421 ticks.
            replayT += 0.33;
            int i = (int) replayT;
            if (i >= replay.size() - 1) {
                stopCinema(minecraft);
                return;
            }
            Vec3 p = replay.get(i).lerp(replay.get(i + 1), replayT - i);
            Vec3 end = replay.get(replay.size() - 1);
            // The replay: watched from a fixed diagonal offset
            Vec3 side = new Vec3(18, 6, 18);
            Marker e = eye(minecraft);
            place(e, p.add(side), p);
            // For the final samples before the end, the placement above is replaced by a view from
            // three times the offset aimed at the path's last point.
            if (i > replay.size() - 6) {
                // The last moments: a wider view of the end point
                place(e, end.add(side.scale(3)), end);
            }
            minecraft.setCameraEntity(e);
        }
    }

    private static void stopCinema(Minecraft minecraft) {
        // The player is restored as camera only if a follow or replay was active, so calling this
        // when idle leaves the camera alone.
        boolean was = followId >= 0 || replay != null;
        followId = -1;
        replay = null;
        PATH.clear();
        if (was && minecraft.player != null) {
            minecraft.setCameraEntity(minecraft.player);
        }
    }

    /** Cinematic letterbox and camera mode label. */
    static void drawHud(GuiGraphicsExtractor g, int w, int h) {
        if (followId < 0 && replay == null) {
            return;
        }
        // Each letterbox bar is a ninth of the screen height. The label is centred in the bottom
        // bar assuming 8-pixel text and is coloured by phase.
        int bar = h / 9;
        g.fill(0, 0, w, bar, 0xFF000000);
        g.fill(0, h - bar, w, h, 0xFF000000);
        Minecraft minecraft = Minecraft.getInstance();
        String label = replay != null ? "REPLAY  x0.33" : "LIVE  -  K";
        g.text(minecraft.font, label, 10, h - bar + (bar - 8) / 2, replay != null ? 0xFFFF4060 : 0xFFE0E0E0);
    }
}
