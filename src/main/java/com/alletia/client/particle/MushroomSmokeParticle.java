/*
 * Renders mushroom-cloud smoke that grows, rolls and cools from orange to grey over its life
 * fraction age/lifetime, glowing by its own block light early on. Calling makeDust switches the
 * particle to a muted brown dust mode: tick then uses fixed colours, a different fade and faster
 * growth, and getLightCoords falls back to normal lighting. The protected constructor and the
 * provider both use scale 1.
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

/**
 * Thick mushroom-cloud smoke. Young particles start orange and glowing, then cool to dark grey
 * while expanding. makeDust() turns a particle into muted, shorter-lived dust.
 */
public class MushroomSmokeParticle extends SheetParticle {

    private final SpriteSet sprites;
    private final float growth;
    private boolean dust;

    protected MushroomSmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        this(level, x, y, z, xd, yd, zd, sprites, 1.0F);
    }

    public MushroomSmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, float scale) {
        super(level, x, y, z, sprites);
        this.sprites = sprites;
        // Scale also stretches life, capped at double: scale 1 keeps the 200–359 ticks, and scale
        // 6 doubles them.
        this.lifetime = (int) ((200 + this.random.nextInt(160)) * Math.min(2.0F, 0.8F + scale * 0.2F));
        this.quadSize = (3.2F + this.random.nextFloat() * 3.4F) * scale;
        this.growth = 0.016F * scale;
        this.hasPhysics = false;
        this.gravity = -0.06F;
        this.friction = 0.94F;
        // Incoming velocity is damped to 60%, with a small random horizontal jitter and a slight
        // added upward push.
        this.xd = xd * 0.6 + (this.random.nextDouble() - 0.5) * 0.02;
        this.yd = yd * 0.6 + 0.01;
        this.zd = zd * 0.6 + (this.random.nextDouble() - 0.5) * 0.02;
        this.roll = this.random.nextFloat() * (float) Math.PI * 2.0F;
        this.oRoll = this.roll;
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

        if (this.dust) {
            // dust: muted and fading
            this.rCol = 0.52F;
            this.gCol = 0.45F;
            this.bCol = 0.37F;
            // Dust alpha holds at 0.85 until l = 0.6, then drops to about 0.01 at l = 1.
            this.alpha = l < 0.6F ? 0.85F : 0.85F - (l - 0.6F) * 2.1F;
            this.quadSize += this.growth * 1.5F;
            return;
        }

        // Colour cools from orange to dark grey over the first sixth of its life.
        float cool = Math.min(1.0F, l * 6.0F);
        // cool reaches 1 at l = 1/6; at l = 1/12 red is halfway, about 0.67.
        this.rCol = Mth.lerp(cool, 1.0F, 0.34F);
        this.gCol = Mth.lerp(cool, 0.58F, 0.33F);
        this.bCol = Mth.lerp(cool, 0.22F, 0.31F);
        // solid for the bulk of its life, only fading in the final quarter
        this.alpha = l < 0.75F ? 1.0F : 1.0F - (l - 0.75F) * 4.0F;
        this.quadSize += this.growth;
        this.roll += 0.004F;
    }

    public void makeDust() {
        this.dust = true;
        // Age is not reset, so the life fraction jumps at once, and a particle already older than
        // the new 60–119 ticks has l above 1.
        this.lifetime = 60 + this.random.nextInt(60);
        this.gravity = -0.01F;
        this.friction = 0.9F;
    }

    @Override
    public int getLightCoords(float partialTick) {
        if (this.dust) {
            return super.getLightCoords(partialTick);
        }
        // Block light fades from 15 to 4 over the first 12% of life, with no sky light.
        float l = (float) this.age / (float) this.lifetime;
        if (l > 0.12F) {
            return super.getLightCoords(partialTick);
        }
        float blockLight = Mth.lerp(l / 0.12F, 15.0F, 4.0F);
        // Only block light is set, shifted into its 4-bit position; l = 0.06 gives lerp 9.5,
        // truncated to 9 and packed as 144.
        return (int) blockLight << 4;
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
            return new MushroomSmokeParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
