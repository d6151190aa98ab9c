/*
 * Creates brief engine flames that swell from a start size to an end size and shift colour and
 * alpha along the life fraction age/lifetime. The constructor draws both sizes and calls tint(0),
 * so the first frame is already coloured. tick then resizes, rolls and calls tint, and
 * getLightCoords always returns full brightness.
 */
package com.alletia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/** Hot, fast-fading engine flame that swells as it cools. */
public class RocketFlameParticle extends SheetParticle {

    private final SpriteSet sprites;
    private final float startSize;
    private final float endSize;

    public RocketFlameParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, float scale) {
        super(level, x, y, z, sprites);
        this.sprites = sprites;
        // Lifetime is 7–15 ticks whatever the scale; scale only multiplies both sizes.
        this.lifetime = 7 + this.random.nextInt(9);
        this.startSize = (0.35F + this.random.nextFloat() * 0.3F) * scale;
        this.endSize = (1.4F + this.random.nextFloat() * 1.2F) * scale;
        this.quadSize = this.startSize;
        this.hasPhysics = true;
        this.gravity = -0.02F; // a faint rise
        this.friction = 0.86F;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.roll = this.random.nextFloat() * (float) Math.PI * 2.0F;
        this.oRoll = this.roll;
        setSpriteFromAge(sprites);
        tint(0.0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.removed) {
            return;
        }
        setSpriteFromAge(this.sprites);
        float l = (float) this.age / (float) this.lifetime;
        // quick rush outward, then linger a touch
        this.quadSize = Mth.lerp((float) Math.sqrt(l), this.startSize, this.endSize);
        this.oRoll = this.roll;
        this.roll += 0.08F;
        tint(l);
    }

    /** Hot core (white-yellow) -> engine flame (orange) -> guttering exhaust (deep red). */
    private void tint(float l) {
        // The three linear segments meet with matching colours at l = 0.2 and 0.6, so there is no
        // jump; at l = 0.4, t = 0.5 gives green 0.65 and blue about 0.29.
        if (l < 0.2F) {
            float t = l / 0.2F;
            this.rCol = 1.0F;
            this.gCol = Mth.lerp(t, 0.97F, 0.85F);
            this.bCol = Mth.lerp(t, 0.88F, 0.45F);
        } else if (l < 0.6F) {
            float t = (l - 0.2F) / 0.4F;
            this.rCol = 1.0F;
            this.gCol = Mth.lerp(t, 0.85F, 0.45F);
            this.bCol = Mth.lerp(t, 0.45F, 0.12F);
        } else {
            float t = (l - 0.6F) / 0.4F;
            this.rCol = Mth.lerp(t, 1.0F, 0.55F);
            this.gCol = Mth.lerp(t, 0.45F, 0.22F);
            this.bCol = Mth.lerp(t, 0.12F, 0.1F);
        }
        // opaque core, dissipating to nothing at the tail
        this.alpha = l < 0.7F ? 0.95F : 0.95F * (1.0F - (l - 0.7F) / 0.3F);
    }

    @Override
    public int getLightCoords(float partialTick) {
        return 0xF000F0; // full brightness - the flame is its own light source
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
            return new RocketFlameParticle(level, x, y, z, xd, yd, zd, this.sprites, 1.0F);
        }
    }
}
