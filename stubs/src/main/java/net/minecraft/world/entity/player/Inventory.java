// Stand-in of Minecraft: a player's inventory (36 slots, four armour slots and the off hand).
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private static final EquipmentSlot[] EQUIPMENT = {
        EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND };

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final NonNullList<ItemStack> equipment = NonNullList.withSize(EQUIPMENT.length, ItemStack.EMPTY);
    /**
     * Nothing in this stub sets the selected slot, so the main hand is always hotbar slot 0,
     * unlike Minecraft, which can change it.
     */
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public int getContainerSize() {
        return INVENTORY_SIZE + EQUIPMENT.length;
    }

    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return slot < INVENTORY_SIZE ? items.get(slot) : equipment.get(slot - INVENTORY_SIZE);
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        if (slot < INVENTORY_SIZE) {
            items.set(slot, stack);
        } else {
            equipment.set(slot - INVENTORY_SIZE, stack);
        }
    }

    /** The stack in an equipment slot (the main hand is the selected hotbar slot). */
    ItemStack getEquipped(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return getSelectedItem();
        return equipment.get(equipmentIndex(slot));
    }

    void setEquipped(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            items.set(selected, stack);
        } else {
            equipment.set(equipmentIndex(slot), stack);
        }
    }

    private static int equipmentIndex(EquipmentSlot slot) {
        for (int i = 0; i < EQUIPMENT.length; i++) {
            if (EQUIPMENT[i] == slot) return i;
        }
        throw new IllegalArgumentException(slot.name());
    }

    /**
     * Puts the stack into the inventory: first onto matching stacks, then into empty slots. The stack shrinks by
     * what was taken; returns whether anything was taken (creative players take everything).
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Matching stacks are searched from slot 0 here; Minecraft tries the selected slot and the
        // off hand first.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack here = items.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int room = Math.min(stack.getMaxStackSize(), here.getMaxStackSize()) - here.getCount();
                if (room > 0) {
                    int moved = Math.min(room, stack.getCount());
                    here.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        if (!stack.isEmpty() && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    /**
     * Does nothing here, unlike Minecraft, which increments the inventory's change counter.
     */
    public void setChanged() {
    }

    /** Ticks every held item (the selected one as the main hand, armour with its slot). */
    public void tick() {
        if (!(player.level() instanceof ServerLevel server)) return;
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) stack.inventoryTick(server, player, i == selected ? EquipmentSlot.MAINHAND : null);
        }
        for (int i = 0; i < EQUIPMENT.length; i++) {
            ItemStack stack = equipment.get(i);
            if (!stack.isEmpty()) stack.inventoryTick(server, player, EQUIPMENT[i]);
        }
    }
}
