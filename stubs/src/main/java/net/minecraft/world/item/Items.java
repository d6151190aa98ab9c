// Stand-in of Minecraft: the vanilla items the mod names (plain items here).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registers each named vanilla item under the default namespace as a plain Item. Unlike Minecraft,
 * block items such as TNT or sandstone are not BlockItems and get an item. description id instead
 * of block., and items such as the ender pearl or flint and steel do nothing when used.
 */
public final class Items {
    /** The empty item (what an empty stack holds); the item registry's default. */
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item.Properties());
    public static final Item BONE_BLOCK = register("bone_block", new Item.Properties());
    public static final Item CLOCK = register("clock", new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties());
    public static final Item DAYLIGHT_DETECTOR = register("daylight_detector", new Item.Properties());
    public static final Item DIAMOND_BLOCK = register("diamond_block", new Item.Properties());
    public static final Item ENDER_EYE = register("ender_eye", new Item.Properties());
    public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item FIRE_CHARGE = register("fire_charge", new Item.Properties());
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item.Properties().durability(64));
    public static final Item GLOWSTONE = register("glowstone", new Item.Properties());
    public static final Item GOLD_BLOCK = register("gold_block", new Item.Properties());
    public static final Item GUNPOWDER = register("gunpowder", new Item.Properties());
    public static final Item INK_SAC = register("ink_sac", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item IRON_NUGGET = register("iron_nugget", new Item.Properties());
    public static final Item MAGMA_BLOCK = register("magma_block", new Item.Properties());
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties().rarity(Rarity.RARE));
    public static final Item OBSERVER = register("observer", new Item.Properties());
    public static final Item PACKED_ICE = register("packed_ice", new Item.Properties());
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", new Item.Properties());
    public static final Item REDSTONE = register("redstone", new Item.Properties());
    public static final Item SANDSTONE = register("sandstone", new Item.Properties());
    public static final Item SLIME_BALL = register("slime_ball", new Item.Properties());
    public static final Item TNT = register("tnt", new Item.Properties());

    private Items() {
    }

    private static Item register(String name, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = new Item(properties.setId(ResourceKey.create(Registries.ITEM, id)));
        Registry.registerForHolder(BuiltInRegistries.ITEM, id, item);
        return item;
    }
}
