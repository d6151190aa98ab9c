/*
 * Defines three armor sets, each built once at class initialisation into a vanilla ArmorMaterial.
 * Every Material turns its four protection values into a per-armor-type map and picks an equip
 * sound from one flag. It also derives a repair tag and an equipment asset key from its name.
 * Calling init() forces the class to load so all three exist before anything reads them.
 */
package com.alletia.registry;

import com.alletia.AlleTiaMod;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;

/**
 * The three armor sets' materials, each backed by a vanilla {@link ArmorMaterial}. Repairs
 * go through the {@code repairs_<name>} item tag; equipment assets use the mod's own id.
 */
public final class ModArmorMaterials {

    /**
     * Protection values are ordered helmet, chestplate, leggings, boots, so HAZMAT gives 2, 5, 4,
     * 2, and the body slot reuses the chestplate's 5.
     */
    public static final Material HAZMAT = new Material("hazmat", 22,
            new int[] {2, 5, 4, 2}, 9, false, () -> ModItems.LEAD_CASING.get(), 0.0F, 0.0F);

    /**
     * Only this set passes hardSound, so it alone gets the netherite equip sound, along with
     * toughness 3 and knockback resistance 0.15.
     */
    public static final Material JUGGERNAUT = new Material("juggernaut", 48,
            new int[] {4, 9, 7, 4}, 12, true, () -> ModItems.REINFORCED_PLATE.get(), 3.0F, 0.15F);

    public static final Material MOPP = new Material("mopp", 30,
            new int[] {3, 6, 5, 2}, 14, false, () -> ModItems.CARBON_FILTER.get(), 0.0F, 0.0F);

    private ModArmorMaterials() {}

    /** Classloader anchor — touching the class creates every material above. */
    public static void init() {}

    /** A mod armor material and the vanilla {@link ArmorMaterial} built from it. */
    public static final class Material {
        private final ArmorMaterial vanilla;
        public final String name;
        /** Durability passed to the vanilla material. */
        public final int durability;

        /**
         * protection must hold at least four entries, since indices 0 to 3 are read unchecked.
         */
        Material(String name, int durability, int[] protection, int enchantability,
                 boolean hardSound, Supplier<Item> repair,
                 float toughness, float knockbackResistance) {
            this.name = name;
            this.durability = durability;
            // For "hazmat" this becomes the item tag repairs_hazmat in the mod's namespace, which
            // decides what repairs the armor.
            TagKey<Item> repairTag =
                    TagKey.create(Registries.ITEM,
                            AlleTiaMod.id("repairs_" + name));
            // The asset key uses the bare set name under EquipmentAssets.ROOT_ID, so "mopp" points
            // at the mod's mopp equipment asset.
            this.vanilla = new ArmorMaterial(durability,
                    (Map<ArmorType, Integer>) Util.make(new EnumMap<ArmorType, Integer>(
                            ArmorType.class), map -> {
                        map.put(ArmorType.HELMET, protection[0]);
                        map.put(ArmorType.CHESTPLATE, protection[1]);
                        map.put(ArmorType.LEGGINGS, protection[2]);
                        map.put(ArmorType.BOOTS, protection[3]);
                        // BODY has no entry in the array of its own and copies the chestplate
                        // value.
                        map.put(ArmorType.BODY, protection[1]);
                    }),
                    enchantability,
                    hardSound ? SoundEvents.ARMOR_EQUIP_NETHERITE
                            : SoundEvents.ARMOR_EQUIP_LEATHER,
                    toughness, knockbackResistance, repairTag,
                    ResourceKey.create(
                            EquipmentAssets.ROOT_ID,
                            AlleTiaMod.id(name)));
        }

        public ArmorMaterial vanilla() {
            return vanilla;
        }
    }
}
