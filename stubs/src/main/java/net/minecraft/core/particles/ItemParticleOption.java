// Stand-in of Minecraft: a particle showing an item.
package net.minecraft.core.particles;

import net.minecraft.world.item.Item;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, Item item) {
        // Drops the item, which the game keeps.
        this.type = type;
    }

    @Override
    public ParticleType<ItemParticleOption> getType() {
        return type;
    }
}
