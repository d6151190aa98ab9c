/*
 * Makes slow ash that sinks, drifts sideways and fades in its final 40 ticks. The constructor
 * draws one random drift value that tick keeps adding to both horizontal velocities, and it picks
 * one sprite frame that is never changed afterwards. BlackRainParticle reuses this constructor and
 * tick.
 */
package com.alletia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/** Slow drifting ash that fades out over its last 40 ticks. */
public class FalloutAshParticle extends SheetParticle {

    private final double drift;

    public FalloutAshParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        this.lifetime = 140 + this.random.nextInt(200);
        this.quadSize = 0.06F + this.random.nextFloat() * 0.07F;
        this.gravity = 0.06F;
        this.hasPhysics = true;
        this.friction = 0.98F;
        // Drift lies within ±0.004 and stays fixed for the particle's life.
        this.drift = (this.random.nextDouble() - 0.5) * 0.008;
        this.xd = this.drift;
        this.yd = -0.01 - this.random.nextDouble() * 0.02;
        this.zd = (this.random.nextDouble() - 0.5) * 0.008;
        float c = 0.28F + this.random.nextFloat() * 0.18F;
        setColor(c, c * 1.04F, c * 0.92F);
        pickSprite(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // keep pushing along the drift direction
        this.xd += this.drift * 0.1;
        // The z push reuses the x drift, so both axes accelerate with the same sign.
        this.zd += this.drift * 0.08;
        if (this.age > this.lifetime - 40) {
            // With 20 ticks left, alpha is 20/40 = 0.5, and it reaches 0 at the last tick.
            this.alpha = (this.lifetime - this.age) / 40.0F;
        }
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        /**
         * Every provider construction overwrites this, so it holds the sprite set of the most
         * recently built provider.
         */
        public static SpriteSet shared;

        public Provider {
            shared = sprites;
        }

        @Override
        @Nullable
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
            return new FalloutAshParticle(level, x, y, z, this.sprites);
        }
    }
}
