/*
 * Names the four armor parts and gives each an equipment slot and a durability unit. getDurability
 * scales that unit by a material multiplier, and vanilla() maps each part onto the game's matching
 * ArmorType.
 */
package com.alletia.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.equipment.ArmorType;

/** A single armor part: display name, equipment slot and durability unit. */
public enum ArmorPiece {

    HELMET("helmet", EquipmentSlot.HEAD, 11),
    CHESTPLATE("chestplate", EquipmentSlot.CHEST, 16),
    LEGGINGS("leggings", EquipmentSlot.LEGS, 15),
    BOOTS("boots", EquipmentSlot.FEET, 13);

    private final String name;
    private final EquipmentSlot slot;
    private final int durabilityUnit;

    ArmorPiece(String name, EquipmentSlot slot, int durabilityUnit) {
        this.name = name;
        this.slot = slot;
        this.durabilityUnit = durabilityUnit;
    }

    public String getName() {
        return name;
    }

    public EquipmentSlot slot() {
        return slot;
    }

    /**
     * Durability is the unit times the multiplier; for example, CHESTPLATE with multiplier 20
     * gives 16 × 20 = 320.
     */
    public int getDurability(int multiplier) {
        return durabilityUnit * multiplier;
    }

    /** The vanilla counterpart. */
    public ArmorType vanilla() {
        // The switch names all four constants and has no default, so a new constant without a case
        // here fails to compile.
        return switch (this) {
            case HELMET -> ArmorType.HELMET;
            case CHESTPLATE -> ArmorType.CHESTPLATE;
            case LEGGINGS -> ArmorType.LEGGINGS;
            case BOOTS -> ArmorType.BOOTS;
        };
    }
}
