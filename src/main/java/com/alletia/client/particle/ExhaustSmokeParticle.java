/*
 * Builds exhaust smoke whose tick fades it in, tints it warm for a moment, grows it and fades it
 * out, all keyed to the life fraction age/lifetime. The constructor scales size, growth and
 * lifetime by startScale and stores the grey shade that the warm tint blends back to.
 * getLightCoords raises block light only during the first tenth of life, and the nested provider
 * builds particles at scale 1.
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
 * Exhaust smoke that vents briefly warm and bright, then settles grey while growing and
 * slowly fading out.
 */
public class ExhaustSmokeParticle extends SheetParticle {

    private final SpriteSet sprites;
    private final float growth;
    private final float shade;

    public ExhaustSmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites, float startScale) {
        super(level, x, y, z, sprites);
        this.sprites = sprites;
        // The base life of 90–199 ticks is multiplied by startScale clamped to 0.6–2.2, so a scale
        // of 1 keeps it and a scale of 3 gives ×2.2.
        this.lifetime = (int) ((90 + this.random.nextInt(110)) * Math.max(0.6F, Math.min(2.2F, startScale)));
        this.quadSize = (1.2F + this.random.nextFloat() * 1.4F) * startScale;
        this.growth = (0.014F + this.random.nextFloat() * 0.014F) * startScale;
        this.hasPhysics = true;
        this.gravity = -0.004F;
        this.friction = 0.955F;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.roll = this.random.nextFloat() * (float) Math.PI * 2.0F;
        this.oRoll = this.roll;
        this.shade = 0.78F + this.random.nextFloat() * 0.17F;
        this.rCol = shade;
        this.gCol = shade;
        this.bCol = shade;
        // Start fully transparent; tick() fades it in.
        this.alpha = 0.0F;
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
        // Growth per tick shrinks with age, from the full amount at birth to 30% at death.
        this.quadSize += this.growth * (1.0F - l * 0.7F);
        this.oRoll = this.roll;
        this.roll += 0.006F;

        // Fade in over the first 5%, long plateau, long slow exit.
        if (l < 0.05F) {
            this.alpha = (l / 0.05F) * 0.72F;
        } else if (l < 0.65F) {
            this.alpha = 0.72F;
        } else {
            // Alpha falls linearly from 0.72 at l = 0.65 to 0 at death; l = 0.825 gives 0.36.
            this.alpha = 0.72F * (1.0F - (l - 0.65F) / 0.35F);
        }

        // Just-vented puffs stay faintly warm before settling grey.
        float warm = Math.max(0.0F, 1.0F - l * 25.0F);
        // warm reaches 0 at l = 0.04, so the tint lasts only the first 4% of life; at l = 0.02
        // warm is 0.5 and red sits halfway between shade and 1.
        this.rCol = Mth.lerp(warm, this.shade, 1.0F);
        this.gCol = Mth.lerp(warm, this.shade, 0.72F);
        this.bCol = Mth.lerp(warm, this.shade * 1.02F, 0.46F);
    }

    @Override
    public int getLightCoords(float partialTick) {
        float l = (float) this.age / (float) this.lifetime;
        int packed = super.getLightCoords(partialTick);
        if (l > 0.1F) {
            return packed;
        }
        // The low 16 bits carry block light and the high bits sky light; 240 and 64 are block
        // levels 15 and 4 shifted left by four, and max keeps any brighter real block light, while
        // the sky half is left untouched below.
        int block = Math.max(packed & 0xFF, (int) Mth.lerp(l / 0.1F, 240.0F, 64.0F));
        return (packed & ~0xFFFF) | block;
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
            return new ExhaustSmokeParticle(level, x, y, z, xd, yd, zd, this.sprites, 1.0F);
        }
    }
}
