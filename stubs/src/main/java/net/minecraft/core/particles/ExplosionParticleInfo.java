// Stand-in of Minecraft: a particle an explosion scatters, with its size and speed factors.
package net.minecraft.core.particles;

public record ExplosionParticleInfo(ParticleOptions particle, float scaling, float speed) {
}
