// Stand-in of Minecraft: a recipe ingredient (a set of items).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient {
    private final List<Holder<Item>> items;

    private Ingredient(List<Holder<Item>> items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        List<Holder<Item>> list = new ArrayList<>();
        for (ItemLike item : items) list.add(item.asItem().builtInRegistryHolder());
        return new Ingredient(List.copyOf(list));
    }

    public Stream<Holder<Item>> items() {
        return items.stream();
    }

    public boolean test(ItemStack stack) {
        for (Holder<Item> holder : items) {
            if (stack.is(holder.value())) return true;
        }
        return false;
    }
}
