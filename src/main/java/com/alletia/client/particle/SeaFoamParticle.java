/*
 * Spawns near-white foam that falls under strong gravity, grows and rolls steadily, and holds
 * alpha 0.95 for the first half of its life before fading linearly. The constructor scales size
 * and growth by scale, and the provider passes the spawn velocity through unchanged at scale 1.
 */
package com.alletia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/** Translucent white sea foam that falls, grows and fades out over the second half of its life. */
public class SeaFoamParticle extends SheetParticle {

    private final SpriteSet sprites;
    private final float growth;

    public SeaFoamParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, float scale) {
        super(level, x, y, z, sprites);
        this.sprites = sprites;
        this.lifetime = 26 + this.random.nextInt(26);
        this.quadSize = (0.9F + this.random.nextFloat() * 1.2F) * scale;
        this.growth = 0.03F * scale;
        this.gravity = 0.35F;
        this.friction = 0.93F;
        this.hasPhysics = false;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.roll = this.random.nextFloat() * (float) Math.PI * 2.0F;
        this.oRoll = this.roll;
        float c = 0.9F + this.random.nextFloat() * 0.1F;
        // Blue is lifted slightly for a cool tint and capped at 1, which only matters when c is
        // above 0.97.
        setColor(c, c, Math.min(1.0F, c + 0.03F));
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) {
            return;
        }
        setSpriteFromAge(this.sprites);
        float l = (float) this.age / (float) this.lifetime;
        // At l = 0.75 alpha is 0.475, and it reaches 0 at l = 1.
        this.alpha = l < 0.5F ? 0.95F : 0.95F * (1.0F - (l - 0.5F) * 2.0F);
        // Size grows by a fixed step each tick, so a scale-1 particle living 40 ticks gains 1.2.
        this.quadSize += this.growth;
        this.roll += 0.02F;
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
            return new SeaFoamParticle(level, x, y, z, xd, yd, zd, this.sprites, 1.0F);
        }
    }
}
