/*
 * Registers the mod's creative tabs through one helper, tab(). It builds a translatable title from
 * the tab id and registers a builder placed after a parent tab. arsenalTab wraps tab() for tabs
 * that list every warhead of one category. Each tab's contents are given as a lambda that pushes
 * items into an output, and its icon as a supplier. As a result, no registry entry's get() runs
 * while these fields initialize; the lookups happen only when the tab's icon or items are
 * requested. The order of accept calls in each lambda is the order the items appear in that tab.
 */
package com.alletia.registry;

import com.alletia.AlleTiaMod;
import com.alletia.item.ArmorPiece;
import com.alletia.platform.Platform;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Creative tabs. Each tab is placed after the tab whose id it is given:
 * <pre>
 *   nuclear_tab                      materials, missiles, tools, armor, structures
 *    ├── tactical_tab                tactical warheads
 *    ├── strategic_tab               strategic warheads
 *    ├── massive_tab                 massive warheads
 *    ├── missile_tab                 ICBM warheads
 *    └── cataclysm_tab               cataclysm warheads
 *         └── corrupted_tab          corrupted warheads + corrupted terrain
 *              └── vehicles_tab      bombers, TELs, tanks, artillery, rockets
 * </pre>
 */
public final class ModCreativeTabs {

    /**
     * Root tab. Its parent is null, so tab() passes null to Platform.creativeTabBuilder. Its icon
     * is the world breaker missile, which is also listed among the missiles below.
     */
    public static final Supplier<CreativeModeTab> NUCLEAR_TAB = tab("nuclear_tab", null,
            () -> new ItemStack(ModItems.WORLD_BREAKER_MISSILE.get()), output -> {
                output.accept(ModItems.URANIUM_ORE.get());
                output.accept(ModItems.DEEPSLATE_URANIUM_ORE.get());
                output.accept(ModItems.RAW_URANIUM.get());
                output.accept(ModItems.URANIUM_INGOT.get());
                output.accept(ModItems.ENRICHED_URANIUM.get());
                output.accept(ModItems.URANIUM_BLOCK.get());
                // Warhead components
                output.accept(ModItems.LEAD_CASING.get());
                output.accept(ModItems.MISSILE_FIN.get());
                output.accept(ModItems.ROCKET_ENGINE.get());
                output.accept(ModItems.GUIDANCE_CHIP.get());
                output.accept(ModItems.REINFORCED_PLATE.get());
                output.accept(ModItems.CARBON_FILTER.get());
                output.accept(ModItems.OXYGEN_TANK.get());
                // Missiles + launch system
                output.accept(ModItems.WORLD_BREAKER_MISSILE.get());
                output.accept(ModItems.NUKE_BLOCK.get());
                output.accept(ModItems.LAUNCH_PAD.get());
                output.accept(ModItems.LAUNCH_CONSOLE.get());
                output.accept(ModItems.LAUNCH_COMPLEX_CORE.get());
                output.accept(ModItems.MISSILE_LAUNCHER.get());
                output.accept(ModItems.SILO_HATCH.get());
                output.accept(ModItems.AIR_RAID_SIREN.get());
                output.accept(ModItems.MISSILE_DEFENSE.get());
                output.accept(ModItems.ASSEMBLY_TABLE.get());
                // Blueprints, detonators and tools
                output.accept(ModArsenal.BLUEPRINT.get());
                output.accept(ModItems.REMOTE_DETONATOR.get());
                output.accept(ModItems.ORBITAL_STRIKE_REMOTE.get());
                output.accept(ModItems.GEIGER_COUNTER.get());
                // These are three separate loops rather than one nested loop, so the pieces are
                // grouped by set. Every hazmat piece comes first in ARMOR_TYPES order, then every
                // MOPP piece, then every juggernaut piece.
                for (ArmorPiece slot : ModItems.ARMOR_TYPES)
                    output.accept(ModItems.HAZMAT.get(slot).get());
                for (ArmorPiece slot : ModItems.ARMOR_TYPES)
                    output.accept(ModItems.MOPP.get(slot).get());
                for (ArmorPiece slot : ModItems.ARMOR_TYPES)
                    output.accept(ModItems.JUGGERNAUT.get(slot).get());
                // Structures
                output.accept(ModItems.REINFORCED_CONCRETE.get());
                output.accept(ModItems.LEAD_GLASS.get());
                output.accept(ModItems.BLAST_DOOR.get());
                // Aftermath terrain
                output.accept(ModItems.SCORCHED_EARTH.get());
                output.accept(ModItems.CHARRED_LOG.get());
                output.accept(ModItems.TRINITITE.get());
                output.accept(ModItems.IRRADIATED_EARTH.get());
            });

    /**
     * Each of the five arsenal tabs names its category and the id of the warhead shown as its
     * icon. Warheads.byId looks up that id only when the icon supplier is called, not when this
     * field initializes.
     */
    public static final Supplier<CreativeModeTab> TACTICAL_TAB = arsenalTab(
            "tactical_tab", Warhead.Category.TACTICAL, "davy_crockett");
    public static final Supplier<CreativeModeTab> STRATEGIC_TAB = arsenalTab(
            "strategic_tab", Warhead.Category.STRATEGIC, "fat_man");
    public static final Supplier<CreativeModeTab> MASSIVE_TAB = arsenalTab(
            "massive_tab", Warhead.Category.MASSIVE, "tsar_bomba");
    public static final Supplier<CreativeModeTab> MISSILE_TAB = arsenalTab(
            "missile_tab", Warhead.Category.ICBM, "rs28_sarmat");
    public static final Supplier<CreativeModeTab> CATACLYSM_TAB = arsenalTab(
            "cataclysm_tab", Warhead.Category.CATACLYSM, "oblivion_g1000");

    /**
     * Placed after cataclysm_tab instead of nuclear_tab, so it cannot use arsenalTab, which fixes
     * the parent. It also surrounds the corrupted warheads with a codex item before them and four
     * terrain blocks after them.
     */
    public static final Supplier<CreativeModeTab> CORRUPTED_TAB = tab("corrupted_tab",
            AlleTiaMod.id("cataclysm_tab"),
            () -> ModArsenal.stack(Warheads.byId("worldscar")), output -> {
                output.accept(ModItems.CORRUPT_CODEX.get());
                for (Warhead w : Warheads.of(Warhead.Category.CORRUPTED))
                    output.accept(ModArsenal.item(w));
                output.accept(ModItems.CORRUPTED_MATTER.get());
                output.accept(ModItems.CORRUPTED_ASH.get());
                output.accept(ModItems.CORRUPT_CRYSTAL.get());
                output.accept(ModItems.CORRUPT_OBELISK.get());
            });

    /**
     * Chained after corrupted_tab. The tank is both the icon and an entry. The vehicles come
     * first, followed by the shell and rocket items.
     */
    public static final Supplier<CreativeModeTab> VEHICLES_TAB = tab("vehicles_tab",
            AlleTiaMod.id("corrupted_tab"),
            () -> new ItemStack(ModItems.TANK.get()), output -> {
                output.accept(ModItems.BOMBER.get());
                output.accept(ModItems.TEL_TRUCK.get());
                output.accept(ModItems.TANK.get());
                output.accept(ModItems.ARTILLERY.get());
                output.accept(ModItems.ROCKET_ARTILLERY.get());
                output.accept(ModItems.HEAVY_SHELL.get());
                output.accept(ModItems.SPEAR_ROCKET.get());
                output.accept(ModItems.TITAN_ROCKET.get());
                output.accept(ModItems.COLOSSUS_ROCKET.get());
            });

    /**
     * Lists every warhead of the given category in the order Warheads.of returns them, turning
     * each into an item with ModArsenal.item. The parent is always nuclear_tab, which produces the
     * five sibling tabs.
     */
    private static Supplier<CreativeModeTab> arsenalTab(String id, Warhead.Category category,
                                                        String iconId) {
        return tab(id, AlleTiaMod.id("nuclear_tab"),
                () -> ModArsenal.stack(Warheads.byId(iconId)), output -> {
                    for (Warhead w : Warheads.of(category))
                        output.accept(ModArsenal.item(w));
                });
    }

    private static Supplier<CreativeModeTab> tab(String id, Identifier parent,
                                                 Supplier<ItemStack> icon,
                                                 Consumer<Consumer<ItemLike>> contents) {
        // The translation key is built from the id. For example, "tactical_tab" becomes
        // "itemGroup.alletia.tactical_tab", and each tab needs that key in the language
        // files.
        Component title = Component.translatable("itemGroup.alletia." + id);
        // The (Consumer<ItemLike>) cast adapts the output's accept method to the Consumer type the
        // content lambdas take, so those lambdas never deal with the output type. Because contents
        // runs inside displayItems, its item lookups happen only when the game asks for the tab's
        // items.
        return Platform.register(Registries.CREATIVE_MODE_TAB, id, () -> Platform.creativeTabBuilder(parent)
                .title(title)
                .icon(icon)
                .displayItems((params, output) -> contents.accept((Consumer<ItemLike>) output::accept))
                .build());
    }

    /**
     * Not instantiable. The tabs exist only as static fields, and their Platform.register calls
     * run in declaration order when the class initializes.
     */
    private ModCreativeTabs() {}
}
