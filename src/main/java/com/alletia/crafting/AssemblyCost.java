package com.alletia.crafting;

import com.alletia.registry.ModItems;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Material bill for assembling a design on the warhead bench. A forged Warhead's bill is derived
 * from its form, tier and traits; a Custom design is derived from its parts.
 * The same lines are used both to check for shortfalls and to consume the materials.
 */
public final class AssemblyCost {

    public record Line(Item item, int count) {}

    /** Paint colour index → the dye item drawn for it (ink sac for every colour). */
    private static final Item[] PAINT_DYES = new Item[16];
    static {
        // Every colour draws an ink sac. Colour indexes outside 0..15 throw
        // ArrayIndexOutOfBoundsException.
        Arrays.fill(PAINT_DYES, Items.INK_SAC);
    }

    private AssemblyCost() {}

    /** Dispatch: customs are costed part-by-part, forged designs by tier. */
    public static List<Line> of(Warhead warhead) {
        // Ids that do not parse as a custom design fall back to the tier table.
        CustomDesign design = CustomDesign.parse(warhead.id());
        return design != null ? of(design) : table(warhead);
    }

    /** Tier-based parts list for a forged warhead. */
    private static List<Line> table(Warhead w) {
        // Insertion order is kept and repeated items merge into one line. A NEUTRON trait adds 2
        // to the uranium line already created.
        Map<Item, Integer> m = new LinkedHashMap<>();
        // Tier 0 or below is costed as tier 1. Tier 3 starts at 4 lead casings, 3 enriched uranium
        // and 3 TNT.
        int tier = Math.max(1, w.tier());
        add(m, ModItems.LEAD_CASING.get(), 1 + tier);
        add(m, ModItems.ENRICHED_URANIUM.get(), tier);
        add(m, Items.TNT, tier);
        switch (w.form()) {
            // These forms take no fins; every other form takes 2.
            case SUITCASE, SPHERE, MINE, GRENADE -> {}
            default -> add(m, ModItems.MISSILE_FIN.get(), 2);
        }
        add(m, Items.REDSTONE, 2);
        if (w.isMissile()) {
            add(m, ModItems.ROCKET_ENGINE.get(), 1);
            add(m, ModItems.GUIDANCE_CHIP.get(), 1);
            add(m, ModItems.REINFORCED_PLATE.get(), 2);
        }
        // Stacks with the missile plates, so a cataclysmic missile needs 8 reinforced plates.
        if (w.isCataclysmic()) { add(m, ModItems.REINFORCED_PLATE.get(), 6); add(m, ModItems.ENRICHED_URANIUM.get(), 8); add(m, Items.DIAMOND_BLOCK, 1); }
        // A trait without a case adds nothing. A trait listed twice is charged twice.
        for (Warhead.Trait t : w.traits()) {
            switch (t) {
                case DIRTY, COBALT, RADIOLOGICAL -> add(m, ModItems.RAW_URANIUM.get(), 4);
                case NEUTRON -> add(m, ModItems.ENRICHED_URANIUM.get(), 2);
                case EMP, MIRV -> add(m, ModItems.GUIDANCE_CHIP.get(), 1);
                case INCENDIARY, THERMOBARIC -> add(m, Items.BLAZE_POWDER, 4);
                case CLUSTER -> add(m, Items.TNT, 4);
                case FRAGMENTATION -> add(m, Items.IRON_INGOT, 8);
                case DARK_MATTER, ANTIMATTER -> add(m, Items.ENDER_EYE, 4);
                case CRYOGENIC -> add(m, Items.PACKED_ICE, 4);
                case HAILSTORM -> add(m, Items.PACKED_ICE, 8);
                case MIDAS -> add(m, Items.GOLD_BLOCK, 2);
                case ION_STORM -> add(m, Items.AMETHYST_SHARD, 4);
                case SANDSTORM -> add(m, Items.SANDSTONE, 8);
                case VOLCANIC -> add(m, Items.MAGMA_BLOCK, 6);
                case CORROSIVE -> add(m, Items.SLIME_BALL, 6);
                case GRAVITON -> add(m, Items.ENDER_PEARL, 4);
                case CYCLONE -> add(m, Items.PHANTOM_MEMBRANE, 4);
                case GENESIS -> add(m, Items.BONE_BLOCK, 8);
                case AURORA -> add(m, Items.GLOWSTONE, 8);
            }
        }
        return lines(m);
    }

    /** Parts list for a custom design. */
    public static List<Line> of(CustomDesign d) {
        Map<Item, Integer> m = new LinkedHashMap<>();
        switch (d.casing()) {
            case SMALL -> add(m, Items.IRON_INGOT, 3);
            case MEDIUM -> { add(m, ModItems.LEAD_CASING.get(), 2); add(m, ModItems.MISSILE_FIN.get(), 1); }
            case HEAVY -> { add(m, ModItems.LEAD_CASING.get(), 4); add(m, ModItems.REINFORCED_PLATE.get(), 2); add(m, ModItems.MISSILE_FIN.get(), 2); }
            case MISSILE -> { add(m, ModItems.LEAD_CASING.get(), 3); add(m, ModItems.ROCKET_ENGINE.get(), 1); add(m, ModItems.GUIDANCE_CHIP.get(), 1); add(m, ModItems.MISSILE_FIN.get(), 2); }
        }
        // Power 5 gives 4; power 3 gives 3, because 2.4 rounds up.
        int n = (int) Math.ceil(d.power() * 0.8); // power-scaled fill
        payload(m, d.primary(), n);
        // The secondary draws about half the primary. n = 4 gives 3 and n = 0 gives 1.
        if (d.secondary() != null) payload(m, d.secondary(), Math.max(1, n / 2 + 1));
        switch (d.fuse()) {
            case IMPACT -> add(m, Items.REDSTONE, 1);
            case TIMER -> add(m, Items.CLOCK, 1);
            case PROXIMITY -> add(m, Items.OBSERVER, 1);
            case AIRBURST -> add(m, Items.DAYLIGHT_DETECTOR, 1);
            case REMOTE -> add(m, ModItems.GUIDANCE_CHIP.get(), 1);
        }
        add(m, PAINT_DYES[d.colour()], 1); // base paint draws the paint dye
        // Base paint and marking merge into a single line of 2 ink sacs.
        if (d.marking() != CustomDesign.Marking.NONE) add(m, PAINT_DYES[d.markColour()], 1); // marking draws its own dye
        return lines(m);
    }

    /** Materials each payload type draws. */
    private static void payload(Map<Item, Integer> m, CustomDesign.Payload p, int n) {
        switch (p) {
            case HIGH_EXPLOSIVE -> add(m, Items.TNT, n);
            case NUCLEAR -> add(m, ModItems.ENRICHED_URANIUM.get(), n);
            case THERMOBARIC -> { add(m, Items.BLAZE_POWDER, n); add(m, Items.GUNPOWDER, n); }
            case FRAGMENTATION -> add(m, Items.IRON_INGOT, n * 2);
            case CLUSTER -> { add(m, Items.TNT, n); add(m, Items.IRON_NUGGET, n * 2); }
            case RADIOLOGICAL -> add(m, ModItems.RAW_URANIUM.get(), n * 2);
            case INCENDIARY -> { add(m, Items.BLAZE_POWDER, n); add(m, Items.FIRE_CHARGE, n); }
            case EMP -> { add(m, Items.COPPER_INGOT, n); add(m, Items.REDSTONE, n); }
        }
    }

    private static void add(Map<Item, Integer> m, Item item, int count) {
        m.merge(item, count, Integer::sum);
    }

    private static List<Line> lines(Map<Item, Integer> m) {
        List<Line> out = new ArrayList<>();
        m.forEach((item, count) -> out.add(new Line(item, count)));
        return out;
    }

    // ── Inventory sum / check / take ───────────────────────────────

    /** Total count of {@code item} across every slot of the inventory. */
    public static int count(Inventory inventory, Item item) {
        int total = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // Matches by item type only, whatever the stack's other data.
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    /** Shortfall lines for {@code cost}; empty when the player can afford it. Creative is exempt. */
    public static List<Line> missing(Player player, List<Line> cost) {
        List<Line> out = new ArrayList<>();
        // Creative players never come up short.
        if (player.getAbilities().instabuild) return out;
        for (Line line : cost) {
            int have = count(player.getInventory(), line.item());
            // Only the difference is reported: needing 5 with 2 on hand gives a line of 3.
            if (have < line.count()) out.add(new Line(line.item(), line.count() - have));
        }
        return out;
    }

    /** Consume {@code cost} from the player's inventory. No-op in creative. Caller must have checked {@link #missing} first. */
    public static void take(Player player, List<Line> cost) {
        if (player.getAbilities().instabuild) return;
        Inventory inventory = player.getInventory();
        for (Line line : cost) {
            int left = line.count();
            // Slots are drained in index order, stopping once the line is met. Anything not found
            // is simply not taken, so this relies on missing() being empty beforehand.
            for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack.is(line.item())) {
                    int used = Math.min(left, stack.getCount());
                    stack.shrink(used);
                    left -= used;
                }
            }
        }
        // Flagged once, after every line has been taken.
        inventory.setChanged();
    }
}
