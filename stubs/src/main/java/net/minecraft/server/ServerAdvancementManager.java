// Stand-in of Minecraft: the server's advancements by id, read from data/<namespace>/advancement/<path>.json.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** An advancement exists when its data file is on the class path (data packs are the mod's resources). */
public class ServerAdvancementManager {

    private final Map<Identifier, Optional<AdvancementHolder>> advancements = new HashMap<>();

    /** The advancement with this id, or null when there is none. */
    public AdvancementHolder get(Identifier id) {
        return advancements.computeIfAbsent(id, key -> {
            String file = "data/" + key.getNamespace() + "/advancement/" + key.getPath() + ".json";
            return ServerAdvancementManager.class.getClassLoader().getResource(file) != null
                    ? Optional.of(new AdvancementHolder(key))
                    : Optional.empty();
        }).orElse(null);
    }
}
