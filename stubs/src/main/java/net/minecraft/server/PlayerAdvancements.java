// Stand-in of Minecraft: the advancements a player has made (records awarded criteria).
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, Set<String>> done = new LinkedHashMap<>();

    /** Marks a criterion of the advancement as met; false if it already was. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        return done.computeIfAbsent(advancement, a -> new LinkedHashSet<>()).add(criterion);
    }
}
