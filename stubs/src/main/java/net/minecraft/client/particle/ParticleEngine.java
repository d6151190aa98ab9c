// Stand-in of Minecraft's client: keeps and ticks the live particles; makes them through the registered providers.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

public class ParticleEngine {
    private static final int MAX_PARTICLES = 16384;

    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();
    private ClientLevel level;

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /**
     * Makes the providers of particle types registered since the last call (the game does this when it
     * loads the particle sprites); each type gets a one-frame sprite set.
     */
    public void reload() {
        ParticleProviderRegistry.getInstance().all().forEach((type, pending) -> {
            if (!providers.containsKey(type)) {
                TextureAtlasSprite sprite = new TextureAtlasSprite(String.valueOf(type));
                SpriteSet sprites = new SpriteSet() {
                    @Override
                    public TextureAtlasSprite get(int age, int lifetime) {
                        return sprite;
                    }

                    @Override
                    public TextureAtlasSprite get(RandomSource random) {
                        return sprite;
                    }
                };
                providers.put(type, pending.create(sprites));
            }
        });
    }

    public void add(Particle particle) {
        if (particle == null) return;
        if (particles.size() >= MAX_PARTICLES) particles.remove(0);
        particles.add(particle);
    }

    /** Makes a particle through its type's provider and adds it; null when the type has no provider here. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z,
                                                                double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null || level == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd, random);
        add(particle);
        return particle;
    }

    public void tick() {
        for (Particle particle : new ArrayList<>(particles)) {
            particle.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }

    /** The live particles (headless record). */
    public List<Particle> particles() {
        return Collections.unmodifiableList(particles);
    }
}
