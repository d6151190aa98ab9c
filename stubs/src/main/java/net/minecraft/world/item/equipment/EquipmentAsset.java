// Stand-in of Minecraft: marks the registry of equipment assets (how worn armour looks).
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
