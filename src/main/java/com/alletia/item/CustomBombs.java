package com.alletia.item;

import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModDataComponents;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

/**
 * Builds custom weapon and blueprint stacks from design ids.
 */
public final class CustomBombs {
    private CustomBombs() {}

    /**
     * A full stack from a design id: a missile for missile casings, otherwise
     * a bomb. Empty if the id does not parse.
     */
    public static ItemStack create(String designId) {
        CustomDesign design = CustomDesign.parse(designId);
        if (design == null) {
            return ItemStack.EMPTY;
        }
        // The casing picks the item: missile casings become CUSTOM_MISSILE and all others
        // CUSTOM_BOMB. The ItemLike cast gives both ternary branches one type.
        ItemStack stack = new ItemStack(design.casing().missile()
            ? ModArsenal.CUSTOM_MISSILE.get() : (ItemLike) ModArsenal.CUSTOM_BOMB.get());
        stamp(stack, design);
        return stack;
    }

    /** A blueprint stack carrying the design. Empty if the id does not parse. */
    public static ItemStack blueprint(String designId) {
        CustomDesign design = CustomDesign.parse(designId);
        if (design == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(ModArsenal.BLUEPRINT.get());
        stamp(stack, design);
        return stack;
    }

    /** Writes the design and its stats into the stack's data components. */
    public static void stamp(ItemStack stack, CustomDesign design) {
        // The encoded design is what design(stack) parses back. STATS is a derived copy written
        // next to it and is never read here.
        ModDataComponents.DESIGN.set(stack, design.encode());
        CompoundTag stats = new CompoundTag();
        stats.putInt("Radius", design.radius());
        stats.putInt("Damage", design.damage());
        stats.putInt("Radiation", design.radiation());
        // The fuse is stored as its lower() string, not as an ordinal.
        stats.putString("Fuse", design.fuse().lower());
        stats.putInt("Power", design.power());
        ModDataComponents.STATS.set(stack, stats);
    }

    @Nullable
    public static CustomDesign design(ItemStack stack) {
        String id = ModDataComponents.DESIGN.get(stack);
        // Null when the component is absent or its stored id no longer parses.
        return id == null ? null : CustomDesign.parse(id);
    }

    /** The stack's design warhead, or the fallback if it has none. */
    public static Warhead warhead(ItemStack stack, Warhead fallback) {
        CustomDesign design = design(stack);
        // The warhead is rebuilt from the re-encoded design, never from STATS.
        return design == null ? fallback : CustomDesign.warhead(design.encode());
    }
}
