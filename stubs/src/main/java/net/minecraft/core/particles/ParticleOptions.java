// Stand-in of Minecraft: a particle to show (its type plus any parameters).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
