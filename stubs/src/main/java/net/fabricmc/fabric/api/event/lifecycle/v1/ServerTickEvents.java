// Stand-in of Fabric API: server tick events (fired by the server after each level's tick).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;

public final class ServerTickEvents {

    /** Fired by the server at the end of each level's tick, once per level per tick. */
    public static final Event<EndLevelTick> END_LEVEL_TICK = Event.create(listeners -> level -> {
        for (EndLevelTick l : listeners)
            l.onEndTick(level);
    });

    private ServerTickEvents() {}

    @FunctionalInterface
    public interface EndLevelTick {
        void onEndTick(ServerLevel level);
    }
}
