// Stand-in of Fabric API: reload listeners per pack type; a resource reload runs them in order.
package net.fabricmc.fabric.api.resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceManagerHelper {

    private static final Map<PackType, ResourceManagerHelper> HELPERS = new HashMap<>();

    private final PackType type;
    private final List<SimpleSynchronousResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    private ResourceManagerHelper(PackType type) {
        this.type = type;
    }

    /** The helper of one pack type (client resources or server data). */
    public static synchronized ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, ResourceManagerHelper::new);
    }

    /** Adds a listener run on every reload of this pack type; its id must be new. */
    public synchronized void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        for (SimpleSynchronousResourceReloadListener l : listeners)
            if (l.getFabricId().equals(listener.getFabricId()))
                throw new IllegalStateException("Reload listener " + listener.getFabricId()
                        + " is already registered for " + type);
        listeners.add(listener);
    }

    /** A resource reload of this pack type: runs every registered listener in order. Called by the start. */
    public void reload(ResourceManager manager) {
        for (SimpleSynchronousResourceReloadListener l : listeners)
            l.onResourceManagerReload(manager);
    }
}
