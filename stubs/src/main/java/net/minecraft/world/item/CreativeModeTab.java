// Stand-in of Minecraft: a tab of the creative inventory (title, icon and the items it lists).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/**
 * Holds a tab's title, an icon made on first use and the items its generator last listed,
 * rejecting stacks whose count is not one and repeats of the same item and components.
 */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;

    private CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    private ItemStack iconItemStack;
    private List<ItemStack> displayItems = List.of();

    public Component getDisplayName() {
        return displayName;
    }

    /** The icon, made by the icon supplier on first use. */
    public ItemStack getIconItem() {
        if (iconItemStack == null) {
            iconItemStack = iconGenerator.get();
        }
        return iconItemStack;
    }

    /** Lists the tab's items, as the creative screen has it done: each stack once, of count 1. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> items = new ArrayList<>();
        displayItemsGenerator.accept(parameters, stack -> {
            if (stack.getCount() != 1) {
                throw new IllegalArgumentException("Stack size must be exactly 1");
            }
            for (ItemStack listed : items) {
                if (ItemStack.isSameItemSameComponents(listed, stack)) {
                    throw new IllegalStateException("Accidentally adding the same item stack twice "
                            + stack.getHoverName().getString() + " to a Creative Mode Tab: " + displayName.getString());
                }
            }
            items.add(stack);
        });
        displayItems = List.copyOf(items);
    }

    /** The items of the last {@link #buildContents}. */
    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    /**
     * Ignores the row and column, which place the tab in Minecraft.
     */
    public static Builder builder(Row row, int column) {
        return new Builder();
    }

    /**
     * Has only TOP here; Minecraft also has BOTTOM.
     */
    public enum Row {
        TOP
    }

    /** What the item list may depend on (nothing is read here). */
    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };

        private Builder() {
        }

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }
}
