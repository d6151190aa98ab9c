// Stand-in of Minecraft: where an item is drawn (hand, GUI, ground...).
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

/**
 * Where an item is drawn; unknown names decode to NONE here, but Minecraft's codec fails.
 */
public enum ItemDisplayContext {
    NONE("none"),
    THIRD_PERSON_LEFT_HAND("thirdperson_lefthand"),
    THIRD_PERSON_RIGHT_HAND("thirdperson_righthand"),
    FIRST_PERSON_LEFT_HAND("firstperson_lefthand"),
    FIRST_PERSON_RIGHT_HAND("firstperson_righthand"),
    HEAD("head"),
    GUI("gui"),
    GROUND("ground"),
    FIXED("fixed"),
    ON_SHELF("on_shelf");

    public static final Codec<ItemDisplayContext> CODEC = Codec.STRING.xmap(ItemDisplayContext::byName, c -> c.name);

    private final String name;

    ItemDisplayContext(String name) {
        this.name = name;
    }

    private static ItemDisplayContext byName(String name) {
        for (ItemDisplayContext c : values()) {
            if (c.name.equals(name)) return c;
        }
        return NONE;
    }
}
