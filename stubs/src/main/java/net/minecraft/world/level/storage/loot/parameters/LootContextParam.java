// Stand-in of Minecraft: the key of one loot context parameter, typed by its value.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParam<T> {
    private final String name;

    LootContextParam(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<parameter minecraft:" + name + ">";
    }
}
