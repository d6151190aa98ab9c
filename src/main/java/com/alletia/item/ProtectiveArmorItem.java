/*
 * Armor item that records how much radiation and blast damage a piece blocks and whether it is
 * sealed. Its static helpers check an entity's head, chest, legs and feet slots to total blast
 * protection or confirm a complete suit.
 */
package com.alletia.item;

import com.alletia.registry.ModArmorMaterials;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public class ProtectiveArmorItem extends Item {

    private final ArmorPiece piece;
    private final float radsBlocked;
    private final float blastBlocked;
    private final boolean sealed;

    public ProtectiveArmorItem(ModArmorMaterials.Material material, ArmorPiece piece, float radsBlocked, float blastBlocked, boolean sealed, Properties properties) {
        // Armor stats come from the material and the piece's slot through the vanilla
        // humanoid-armor properties.
        super(properties.humanoidArmor(material.vanilla(), piece.vanilla()));
        this.piece = piece;
        this.radsBlocked = radsBlocked;
        this.blastBlocked = blastBlocked;
        this.sealed = sealed;
    }

    public ArmorPiece piece() { return piece; }

    public float radsBlocked() { return radsBlocked; }

    public float blastBlocked() { return blastBlocked; }

    public boolean sealed() { return sealed; }

    public static float blastReduction(LivingEntity entity) {
        float total = 0f;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            if (entity.getItemBySlot(slot).getItem() instanceof ProtectiveArmorItem worn) total += worn.blastBlocked();
        // The total is capped so blast damage is never fully cancelled: pieces of 0.4, 0.4 and 0.3
        // add up to 1.1, but 0.95 is returned.
        return Math.min(total, 0.95f);
    }

    /**
     * Subclasses of suit also pass, and an empty slot fails the check.
     */
    public static boolean fullySealed(LivingEntity entity, Class<? extends ProtectiveArmorItem> suit) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            if (!suit.isInstance(entity.getItemBySlot(slot).getItem())) return false;
        return true;
    }
}
