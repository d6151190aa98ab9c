// Stand-in of Minecraft: dropping item stacks into the world as item entities.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    /** Spawns the stack as an item entity at the given point (server side only). */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide()) return;
        ItemEntity item = new ItemEntity(level, x, y, z, stack.copy());
        item.setDeltaMovement(0.0, 0.2, 0.0);
        level.addFreshEntity(item);
        stack.setCount(0);
    }
}
