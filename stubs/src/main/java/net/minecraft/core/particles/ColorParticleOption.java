// Stand-in of Minecraft: a particle with an ARGB colour (e.g. the flash).
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;

    private ColorParticleOption(ParticleType<ColorParticleOption> type) {
        this.type = type;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) {
        return new ColorParticleOption(type);
    }

    @Override
    public ParticleType<ColorParticleOption> getType() {
        return type;
    }
}
