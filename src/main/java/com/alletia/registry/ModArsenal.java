package com.alletia.registry;

import com.alletia.block.BombBlock;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Every arsenal item is stamped from a {@link Warhead} record; every bomb
 *  block is made of its {@link Warhead.Form}. {@link #init} forces this
 *  class to load so the registry sees them all. */
public final class ModArsenal {
    /**
     * Holds only static registry state; never instantiated.
     */
    private ModArsenal() {}

    /** One block per device form; all warheads of the form share its block. */
    public static final Map<Warhead.Form, RegEntry<BombBlock>> BOMB_BLOCKS = new EnumMap<>(Warhead.Form.class);

    /** Every arsenal item in `Warheads.all()` order. */
    public static final Map<String, RegEntry<? extends Item>> ITEMS = new LinkedHashMap<>();

    public static final RegEntry<com.alletia.item.CustomBombItem> CUSTOM_BOMB;
    public static final RegEntry<com.alletia.item.CustomMissileItem> CUSTOM_MISSILE;
    public static final RegEntry<com.alletia.item.BombBlueprintItem> BLUEPRINT;

    static {
        for (var form : Warhead.Form.values()) {
            // Missiles have no placeable bomb block.
            if (form == Warhead.Form.MISSILE) continue;
            BOMB_BLOCKS.put(form, Reg.block("bomb_" + form.lower(), () ->
                    new BombBlock(form, Props.block()
                            .mapColor(MapColor.COLOR_GRAY).strength(3f, 8f)
                            .sound(SoundType.METAL).noOcclusion()
                            .pushReaction(PushReaction.IMMOVEABLE)
                            // Armed bombs give off light.
                            .lightLevel(st -> st.getValue(BombBlock.ARMED) ? 9 : 0))));
        }
        for (var walker : Warheads.all()) {
            // Missile warheads always stack to 1 and need no block.
            if (walker.isMissile()) {
                ITEMS.put(walker.id(), Reg.item(walker.id(), p -> new com.alletia.item.WarheadMissileItem(walker,
                        p.stacksTo(1).rarity(rarity(walker)).fireResistant())));
                continue;
            }
            // The entry is looked up now, but block.get() runs inside the item supplier, once the
            // block itself is registered.
            var block = BOMB_BLOCKS.get(walker.form());
            ITEMS.put(walker.id(), Reg.item(walker.id(), p -> new com.alletia.item.WarheadBombItem(walker, block.get(),
                    p.stacksTo(stackSize(walker)).rarity(rarity(walker)).fireResistant())));
        }
        // Custom bombs are placed as the GRAVITY form block.
        CUSTOM_BOMB = Reg.item("custom_bomb", p -> new com.alletia.item.CustomBombItem(
                BOMB_BLOCKS.get(Warhead.Form.GRAVITY).get(),
                p.stacksTo(8).rarity(Rarity.EPIC).fireResistant()));
        CUSTOM_MISSILE = Reg.item("custom_missile", p -> new com.alletia.item.CustomMissileItem(
                p.stacksTo(1).rarity(Rarity.EPIC).fireResistant()));
        BLUEPRINT = Reg.item("bomb_blueprint", p -> new com.alletia.item.BombBlueprintItem(
                p.stacksTo(1).rarity(Rarity.UNCOMMON)));
    }

    /** The arsenal item for a warhead — the custom bomb for a filed design,
     *  the registered item otherwise. */
    public static net.minecraft.world.item.ItemStack stack(Warhead warhead) {
        // Custom ids are built through CustomBombs; shipped ids map to their registered item.
        return CustomDesign.isCustom(warhead.id())
                ? com.alletia.item.CustomBombs.create(warhead.id())
                : new net.minecraft.world.item.ItemStack(item(warhead));
    }

    /** A warhead's display name: the filed design's own name for a custom
     *  id, the lang table for shipped warheads. */
    public static net.minecraft.network.chat.MutableComponent name(String warheadId) {
        var design = CustomDesign.parse(warheadId);
        // A null parse means a shipped warhead, so the lang key is used.
        return design != null
                ? net.minecraft.network.chat.Component.literal(design.name())
                : net.minecraft.network.chat.Component.translatable("item.alletia." + warheadId);
    }

    /** Forces class loading; throws if the item count doesn't match the warhead list. */
    public static void init() {
        // Both checks must hold. A duplicate warhead id overwrites its map entry, shrinks ITEMS
        // and fails here. Adding a warhead means updating 159 too.
        if (ITEMS.size() != Warheads.all().size() || ITEMS.size() != 159) {
            throw new IllegalStateException("Arsenal should hold 159 warheads, found " + ITEMS.size());
        }
    }

    /** The warhead's item; unknown warheads fall back to the world breaker missile. */
    public static Item item(Warhead warhead) {
        var entry = ITEMS.get(warhead.id());
        // An id missing from ITEMS still yields an item instead of null.
        return entry != null ? entry.get() : ModItems.WORLD_BREAKER_MISSILE.get();
    }

    /** All device-form blocks, for block entity binding. */
    public static List<Block> bombBlocks() {
        var out = new ArrayList<Block>(BOMB_BLOCKS.size());
        for (var entry : BOMB_BLOCKS.values()) out.add(entry.get());
        return out;
    }

    private static int stackSize(Warhead warhead) {
        // TACTICAL stacks to 16, STRATEGIC to 4, every other category to 1.
        return switch (warhead.category()) {
            case TACTICAL -> 16;
            case STRATEGIC -> 4;
            default -> 1;
        };
    }

    private static Rarity rarity(Warhead warhead) {
        // No default branch: adding a category breaks compilation until it is given a rarity here.
        return switch (warhead.category()) {
            case TACTICAL -> Rarity.COMMON;
            case STRATEGIC -> Rarity.UNCOMMON;
            case MASSIVE -> Rarity.RARE;
            case ICBM, CATACLYSM, CORRUPTED -> Rarity.EPIC;
        };
    }
}
