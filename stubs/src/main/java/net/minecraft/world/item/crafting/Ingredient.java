// Stand-in of Minecraft: a recipe ingredient (a set of items).
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

public final class Ingredient {
    private final List<Holder<Item>> items;

    private Ingredient(List<Holder<Item>> items) {
        this.items = items;
    }

    public Stream<Holder<Item>> items() {
        return items.stream();
    }
}
