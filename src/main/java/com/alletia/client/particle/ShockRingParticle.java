package com.alletia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/** A bright ring that stays in place, swells quickly and fades out over its short life. */
public class ShockRingParticle extends SheetParticle {

    private final SpriteSet sprites;

    public ShockRingParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        this.sprites = sprites;
        // Lifetime is 16..23 ticks.
        this.lifetime = 16 + this.random.nextInt(8);
        this.quadSize = 0.5F;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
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
        // The ring grows fast at first and slows: 0.5 at birth, 8.5 at the end of its life.
        this.quadSize = 0.5F + 8.0F * (float) Math.sqrt(l);
        this.alpha = 1.0F - l;
    }

    public record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        @Nullable
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd, RandomSource random) {
            return new ShockRingParticle(level, x, y, z, this.sprites);
        }
    }
}
