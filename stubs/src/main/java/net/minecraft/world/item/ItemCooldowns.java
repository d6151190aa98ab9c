// Stand-in of Minecraft: per-item use cooldowns of a player, counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(ItemStack stack) {
        Integer end = ends.get(stack.getItem());
        return end != null && end > tickCount;
    }

    public void addCooldown(ItemStack stack, int ticks) {
        ends.put(stack.getItem(), tickCount + ticks);
    }

    public void tick() {
        tickCount++;
        ends.values().removeIf(end -> end <= tickCount);
    }
}
