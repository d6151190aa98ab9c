package com.alletia.client.launcher;

import com.alletia.block.entity.MissileLauncherBlockEntity;
import com.alletia.client.fx.BlastEffects;
import com.alletia.client.particle.ExhaustSmokeParticle;
import com.alletia.client.particle.RocketFlameParticle;
import com.alletia.launcher.LauncherGeometry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side launch effects of the missile launcher ({@link #tick} on the synced block
 * entity): the ALARM warhead vent, the IGNITION burn, and the post-launch aftermath.
 * These derive from the synced phase, so they play the same for every nearby player.
 * <p>Intensity scales with the player's particle setting (ALL / DECREASED / MINIMAL).</p>
 */
public final class LauncherClientFx {
    
    /**
     * 160 ticks at 20 ticks per second.
     */
    private static final int AFTERMATH = 160; // ~8s of post-launch effects
    
    private LauncherClientFx () {}
    
    /**
     * Advances the launch effects for one launcher.
     *
     * @param launcher controller block entity to animate
     */
    public static void tick (MissileLauncherBlockEntity launcher) {
        final Minecraft mc = Minecraft.getInstance();
        if (!(launcher.getLevel() instanceof ClientLevel level) || mc.isPaused()) return;
        // flame and smoke pass these shared providers to every particle, so nothing spawns until
        // both exist.
        if (RocketFlameParticle.Provider.shared == null || ExhaustSmokeParticle.Provider.shared == null) return;
        // density scales particle counts and spawn chances.
        final float density = switch (mc.options.particles().get()) {
            case ALL -> 1F;
            case DECREASED -> 0.55F;
            case MINIMAL -> 0.25F;
        };
        final BlockPos pos = launcher.getBlockPos();
        final float yaw = launcher.yaw(), elev = launcher.elevation();
        final RandomSource rnd = level.getRandom();
        switch (launcher.phase()) {
            case ALARM -> vent(level, launcher, rnd, density);
            case IGNITION -> {
                // phaseTicks of 40 gives ramp 0 (intensity 0.25), 34 gives 0.5, and 28 or less
                // gives full intensity 1.
                float ramp = Math.min(1F, (40 - launcher.phaseTicks()) / 12F); // spool over 0.6s
                burn(mc, level, pos, yaw, elev, rnd, 0.25F + 0.75F * ramp, density);
            }
            case IDLE -> {
                long since = level.getGameTime() - launcher.lastLaunch();
                // A negative gap, with the game time before lastLaunch, shows nothing.
                if (since >= 0 && since < AFTERMATH)
                    aftermath(mc, level, launcher, pos, yaw, elev, rnd, (int)since, density);
            }
            default -> {}
        }
    }
    
    /** ALARM: warhead venting sideways from the missile body. */
    private static void vent (ClientLevel level, MissileLauncherBlockEntity launcher, RandomSource rnd, float density) {
        // Vents only when a warhead is loaded, with a chance per tick of 0.6 times density.
        if (launcher.warhead() == null || rnd.nextFloat() > 0.6F * density) return;
        Vec3 centre = LauncherGeometry.missileCentre(launcher.getBlockPos(), launcher.yaw(), launcher.elevation(), launcher.warhead());
        // Evaluated at BlockPos.ZERO and shifted back by 0.5, so only the yaw-dependent offset
        // remains, not a world position.
        Vec3 out = LauncherGeometry.turretPoint(BlockPos.ZERO, launcher.yaw(), 1D, 0D, 0D).subtract(0.5D, 0D, 0.5D);
        double side = rnd.nextBoolean() ? 1D : -1D;
        level.addParticle(ParticleTypes.CLOUD, centre.x + out.x * 0.3D * side,
                centre.y, centre.z + out.z * 0.3D * side, out.x * 0.08D * side, 0.02D, out.z * 0.08D * side);
    }
    
    /** IGNITION: a jet from the nozzle + ground plume, scaled by {@code intensity} (0..1). */
    private static void burn (Minecraft mc, ClientLevel level, BlockPos pos, float yaw, float elev,
            RandomSource rnd, float intensity, float density) {
        Vec3 origin = LauncherGeometry.nozzle(pos, yaw, elev);
        Vec3 dir = LauncherGeometry.forward(yaw, elev).scale(-1D); // plume streams out the tail
        // jet core: count grows as the burn builds
        int jet = Math.round((14 + 18 * intensity) * density);
        for (int i = 0; i < jet; i++) {
            Vec3 v = jitter(dir, rnd, 0.14D);
            double speed = 0.8D + rnd.nextDouble() * 0.7D * intensity;
            flame(mc, level, origin.add(v.scale(rnd.nextDouble() * 0.6D)), v.scale(speed), 0.9F + intensity * 1.2F);
        }
        // ground plume: stream exhaust to the stand and flare it out where it hits
        double gy = pos.getY() + 0.5625D;
        Vec3 hit;
        // The ground is intersected only when the plume points down more steeply than -0.15.
        // Shallow angles would give very long distances, so the reach is capped at 7 blocks;
        // otherwise the hit point sits 3.5 blocks along the plume.
        if (dir.y < -0.15D) {
            double t = Math.min((origin.y - gy) / -dir.y, 7D);
            hit = origin.add(dir.scale(t));
        } else hit = origin.add(dir.scale(3.5D));
        int splash = Math.round((10 + 14 * intensity) * density);
        for (int i = 0; i < splash; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2D;
            Vec3 out = new Vec3(Math.cos(ang), 0.02D + rnd.nextDouble() * 0.12D, Math.sin(ang))
                    .add(dir.x * 0.6D, 0D, dir.z * 0.6D).normalize(); // radiate + kick back downrange
            flame(mc, level, hit.add(out.scale(0.3D)), out.scale(0.45D + rnd.nextDouble() * 0.5D), 1.4F + intensity * 1.4F);
        }
        int plumes = Math.round((2 + 4 * intensity) * density);
        for (int i = 0; i < plumes; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2D;
            Vec3 out = new Vec3(Math.cos(ang), 0.02D + rnd.nextDouble() * 0.08D, Math.sin(ang));
            smoke(mc, level, hit.add(out.scale(0.8D)), out.scale(0.25D + rnd.nextDouble() * 0.45D),
                    1.1F + rnd.nextFloat() * 1.1F);
        }
        if (rnd.nextFloat() < 0.8F * density) level.addParticle(ParticleTypes.LAVA, hit.x, hit.y + 0.2D, hit.z, 0D, 0D, 0D);
        // Called every ignition tick, so the short 8-tick shake keeps renewing.
        rumble(mc, origin, 0.55F * intensity, 8);
    }
    
    /** Post-launch aftermath: the lift-off shock, falling exhaust, then a smoky scorch. */
    private static void aftermath (Minecraft mc, ClientLevel level, MissileLauncherBlockEntity launcher,
            BlockPos pos, float yaw, float elev, RandomSource rnd, int since, float density) {
        Vec3 base = LauncherGeometry.base(pos).add(0D, 0.9625D, 0D);
        Vec3 nozzle = LauncherGeometry.nozzle(pos, yaw, elev);
        // The aftermath runs every tick, but fxSeenLaunch lets the shock play once per launch. It
        // plays only within the first 20 ticks.
        if (since < 20 && launcher.fxSeenLaunch != launcher.lastLaunch()) { // once per launch: the lift-off shock
            launcher.fxSeenLaunch = launcher.lastLaunch();
            int shock = Math.round(34 * density);
            for (int i = 0; i < shock; i++) {
                double ang = rnd.nextDouble() * Math.PI * 2D;
                Vec3 out = new Vec3(Math.cos(ang), 0.1D + rnd.nextDouble() * 0.35D, Math.sin(ang));
                smoke(mc, level, base.add(out.scale(1D + rnd.nextDouble())), out.scale(0.35D + rnd.nextDouble() * 0.6D),
                        1.6F + rnd.nextFloat() * 1.6F);
            }
            rumble(mc, nozzle, 1F, 30);
        }
        // k falls linearly from 1 to 0; at since 80 it is 0.5.
        float k = 1F - since / (float)AFTERMATH; // fades out
        if (since < 14) { // falling exhaust while the rocket climbs away
            // At ALL density the count drops from 10 at tick 0 to 1 at tick 13.
            int dripping = Math.round(10 * (1F - since / 14F) * density);
            Vec3 down = LauncherGeometry.forward(yaw, elev).scale(-1D);
            for (int i = 0; i < dripping; i++) {
                Vec3 v = jitter(down, rnd, 0.5D);
                flame(mc, level, nozzle, v.scale(0.3D + rnd.nextDouble() * 0.3D), 1.2F);
            }
        }
        // k squared times 1.8 exceeds 1 while since is 40 or less, so at ALL density smoke appears
        // every tick early on.
        if (rnd.nextFloat() < k * k * 1.8F * density) { // dying scorch smoke
            double ang = rnd.nextDouble() * Math.PI * 2D, r = 1.5D + rnd.nextDouble() * 3D;
            smoke(mc, level, base.add(Math.cos(ang) * r, rnd.nextDouble() * 1.5D, Math.sin(ang) * r),
                    new Vec3(Math.cos(ang) * 0.06D, 0.02D + rnd.nextDouble() * 0.03D, Math.sin(ang) * 0.06D),
                    2.2F + rnd.nextFloat() * 2F);
        }
    }
    
    /** Camera shake for the nearby player - reuses the existing blast shake queue. */
    public static void rumble (Minecraft mc, Vec3 from, float intensity, int ticks) {
        if (mc.player == null) return;
        double d = mc.player.position().distanceTo(from);
        if (d < 64D) {
            // The falloff is quadratic: at 32 blocks the shake is a quarter strength, and beyond
            // 64 blocks there is none.
            float fall = (float)(1D - d / 64D);
            BlastEffects.shake(intensity * fall * fall, ticks);
        }
    }
    
    /**
     * Adds a uniform offset of plus or minus amount on each axis, then normalizes, so the result
     * is always unit length.
     */
    private static Vec3 jitter (Vec3 axis, RandomSource rnd, double amount) {
        return axis.add((rnd.nextDouble() - 0.5D) * amount * 2D, (rnd.nextDouble() - 0.5D) * amount * 2D,
                (rnd.nextDouble() - 0.5D) * amount * 2D).normalize();
    }
    
    /**
     * Adds one exhaust flame at {@code pos} with initial {@code velocity}.
     *
     * @param scale extra size multiplier
     */
    public static void flame (Minecraft mc, ClientLevel level, Vec3 pos, Vec3 velocity, float scale) {
        add(mc, new RocketFlameParticle(level, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z,
                RocketFlameParticle.Provider.shared, scale));
    }
    
    /**
     * Adds one exhaust smoke puff at {@code pos} with initial {@code velocity}.
     *
     * @param scale extra size multiplier
     */
    public static void smoke (Minecraft mc, ClientLevel level, Vec3 pos, Vec3 velocity, float scale) {
        add(mc, new ExhaustSmokeParticle(level, pos.x, pos.y, pos.z, velocity.x, velocity.y, velocity.z,
                ExhaustSmokeParticle.Provider.shared, scale));
    }
    
    private static void add (Minecraft mc, Particle particle) {
        mc.particleEngine.add(particle);
    }
}
