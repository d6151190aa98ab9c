// Stand-in of Fabric API: server level lifecycle events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerLevelEvents {

    /** Fired by the server when a level is unloaded (each level, when the server stops). */
    public static final Event<Unload> UNLOAD = Event.create(listeners -> (server, level) -> {
        for (Unload l : listeners)
            l.onLevelUnload(server, level);
    });

    private ServerLevelEvents() {}

    @FunctionalInterface
    public interface Unload {
        void onLevelUnload(MinecraftServer server, ServerLevel level);
    }
}
