// Stand-in of Fabric API: a resource reload listener with an id, run in full on every reload.
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public interface SimpleSynchronousResourceReloadListener {

    /** The listener's id, unique among the listeners of one pack type. */
    Identifier getFabricId();

    /** Runs on each resource reload of the pack type the listener was registered for. */
    void onResourceManagerReload(ResourceManager manager);
}
