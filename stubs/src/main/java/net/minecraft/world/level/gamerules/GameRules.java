// Stand-in of Minecraft: a level's game rules (the values of the rules the mod reads).
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class GameRules {
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("minecraft:mob_griefing", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value == null ? rule.defaultValue() : (T) value;
    }

    public <T> void set(GameRule<T> rule, T value, @Nullable MinecraftServer server) {
        values.put(rule, value);
    }
}
