// Stand-in of Fabric API: the client registry of entity renderer factories per entity type (recorded).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.jetbrains.annotations.Nullable;

public final class EntityRendererRegistry {

    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS =
            Collections.synchronizedMap(new LinkedHashMap<>());

    private EntityRendererRegistry() {}

    /** Sets the renderer factory of an entity type (a later registration for the same type replaces it). */
    public static <E extends Entity> void register(EntityType<? extends E> entityType, EntityRendererProvider<E> provider) {
        PROVIDERS.put(entityType, provider);
    }

    /** The renderer factory registered for the type, or null. */
    @Nullable
    public static EntityRendererProvider<?> get(EntityType<?> entityType) {
        return PROVIDERS.get(entityType);
    }

    /** Every registration, in order. */
    public static Map<EntityType<?>, EntityRendererProvider<?>> all() {
        synchronized (PROVIDERS) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(PROVIDERS));
        }
    }
}
