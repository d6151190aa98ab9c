// Stand-in of Fabric API: the client registry of particle providers per particle type (recorded).
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import org.jetbrains.annotations.Nullable;

public final class ParticleProviderRegistry {

    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();

    private final Map<ParticleType<?>, PendingParticleProvider<?>> providers =
            Collections.synchronizedMap(new LinkedHashMap<>());

    private ParticleProviderRegistry() {}

    public static ParticleProviderRegistry getInstance() {
        return INSTANCE;
    }

    /** Registers the provider of a particle type; it is made from the type's sprites when they are loaded. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** The pending provider registered for the type, or null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> PendingParticleProvider<T> get(ParticleType<T> type) {
        return (PendingParticleProvider<T>) providers.get(type);
    }

    /** Every registration, in order. */
    public Map<ParticleType<?>, PendingParticleProvider<?>> all() {
        synchronized (providers) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(providers));
        }
    }

    /** Makes a particle provider once the sprites of its particle type are known. */
    @FunctionalInterface
    public interface PendingParticleProvider<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
