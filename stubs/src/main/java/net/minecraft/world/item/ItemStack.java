// Stand-in of Minecraft: a stack of items (item, count, damage and data components).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Pairs an item with a count, a damage value and a map of the components set on the stack. A stack
 * with no item, with air or with a count of zero or less counts as empty, and then reports air and
 * a count of 0.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    // ---- count ---------------------------------------------------------------------------------------------------

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Uses up {@code amount} unless the entity is a player with infinite materials (creative). */
    public void consume(int amount, LivingEntity entity) {
        if (entity instanceof Player player && player.hasInfiniteMaterials()) return;
        shrink(amount);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    // ---- damage --------------------------------------------------------------------------------------------------

    public boolean isDamageableItem() {
        return !isEmpty() && getItem().maxDamage() > 0;
    }

    public int getMaxDamage() {
        return getItem().maxDamage();
    }

    public int getDamageValue() {
        return damage;
    }

    /** Wears the item by {@code amount}; it breaks (the stack shrinks) at full damage. Creative players keep it. */
    public void hurtAndBreak(int amount, LivingEntity user, EquipmentSlot slot) {
        // Unlike Minecraft, Unbreaking is not applied, and breaking plays no sound or effect.
        if (!isDamageableItem() || amount <= 0) return;
        if (user instanceof Player player && player.hasInfiniteMaterials()) return;
        if (!(user.level() instanceof ServerLevel)) return;
        int next = damage + amount;
        if (next >= getMaxDamage()) {
            shrink(1);
            this.damage = 0;
        } else {
            this.damage = next;
        }
    }

    // ---- data components -------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Returns only the components set on this stack; unlike Minecraft, the item's default
        // components are not seen.
        return (T) components.get(type);
    }

    /** Sets the component (null removes it); returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (value == null) return (T) components.remove(type);
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    // ---- names and behaviour ---------------------------------------------------------------------------------------

    public Component getHoverName() {
        // Unlike Minecraft, a custom name component on the stack is not used.
        return getItem().getName(this);
    }

    /** The tooltip as the client shows it: the hover name, then the item's own lines. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Unlike Minecraft, no enchantment, attribute or advanced lines are added; the flag only
        // reaches the item.
        List<Component> lines = new ArrayList<>();
        if (isEmpty()) return lines;
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, TooltipDisplay.DEFAULT, lines::add, flag);
        return lines;
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public void inventoryTick(ServerLevel level, Entity entity, EquipmentSlot slot) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.components.size() == b.components.size()
            && a.components.entrySet().stream()
                .allMatch(e -> Objects.equals(e.getValue(), b.components.get(e.getKey())));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
