// Stand-in of Minecraft: a coloured dust particle (RGB colour and size).
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    public DustParticleOptions(int color, float scale) {
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
