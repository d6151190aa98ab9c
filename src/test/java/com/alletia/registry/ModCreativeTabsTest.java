/*
 * Builds each of the mod's eight creative tabs by id and checks its title, icon item and the item
 * ids it shows, in order. The arsenal tabs are compared with Warheads.of for their category, so
 * their contents follow the catalogue. The corrupted, nuclear and vehicle tabs are checked against
 * fixed counts, positions and lists. A tab's display items are filled by buildContents, so each
 * tab is built before it is stored and read.
 */
package com.alletia.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alletia.AlleTiaMod;
import com.alletia.TestGame;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The eight creative tabs list their items, with their titles and icons. */
class ModCreativeTabsTest {

    /** Each tab as the creative screen builds it: title, icon, then the item ids in order. */
    @Test
    void theEightTabsListTheirItems() {
        TestGame.game();
        Map<String, CreativeModeTab> tabs = new LinkedHashMap<>();
        // List order sets the map's order; each name is resolved with AlleTiaMod.id.
        for (String id : List.of("nuclear_tab", "tactical_tab", "strategic_tab", "massive_tab", "missile_tab",
                "cataclysm_tab", "corrupted_tab", "vehicles_tab")) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(AlleTiaMod.id(id));
            // Fills the tab's display items, which ids(tab) reads later; before this call they are
            // not filled.
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
            tabs.put(id, tab);
        }

        // Only the corrupted tab's title is checked.
        assertEquals("AlleTia: Corrupted", tabs.get("corrupted_tab").getDisplayName().getString());
        // Icons, the corrupted tab's the Worldscar warhead's item.
        assertSame(item("world_breaker_missile"), tabs.get("nuclear_tab").getIconItem().getItem());
        assertSame(item("davy_crockett"), tabs.get("tactical_tab").getIconItem().getItem());
        assertSame(item("fat_man"), tabs.get("strategic_tab").getIconItem().getItem());
        assertSame(item("tsar_bomba"), tabs.get("massive_tab").getIconItem().getItem());
        assertSame(item("rs28_sarmat"), tabs.get("missile_tab").getIconItem().getItem());
        assertSame(item("oblivion_g1000"), tabs.get("cataclysm_tab").getIconItem().getItem());
        assertSame(item("worldscar"), tabs.get("corrupted_tab").getIconItem().getItem());
        assertSame(item("tank"), tabs.get("vehicles_tab").getIconItem().getItem());

        // The arsenal tabs: every warhead of their category, in catalogue order.
        assertEquals(ids(Warhead.Category.TACTICAL), ids(tabs.get("tactical_tab")));
        // Pins the count and the first entry as well, so a change in the tactical catalogue fails
        // here even though the list comparison above still matches.
        assertEquals(23, ids(tabs.get("tactical_tab")).size());
        assertEquals("davy_crockett", ids(tabs.get("tactical_tab")).get(0));
        assertEquals(ids(Warhead.Category.STRATEGIC), ids(tabs.get("strategic_tab")));
        assertEquals(ids(Warhead.Category.MASSIVE), ids(tabs.get("massive_tab")));
        assertEquals(ids(Warhead.Category.ICBM), ids(tabs.get("missile_tab")));
        assertEquals(ids(Warhead.Category.CATACLYSM), ids(tabs.get("cataclysm_tab")));
        // Corrupted: the codex, the 34 corrupted warheads, the four terrain blocks.
        List<String> corrupted = ids(tabs.get("corrupted_tab"));
        // 39 entries: the codex at index 0, warheads at 1 to 34 (subList's end index 35 is
        // exclusive), and the terrain blocks at 35 to 38.
        assertEquals(1 + 34 + 4, corrupted.size());
        assertEquals("corrupt_codex", corrupted.get(0));
        assertEquals(ids(Warhead.Category.CORRUPTED), corrupted.subList(1, 35));
        assertEquals(List.of("corrupted_matter", "corrupted_ash", "corrupt_crystal", "corrupt_obelisk"),
                corrupted.subList(35, 39));

        List<String> nuclear = ids(tabs.get("nuclear_tab"));
        // 46 entries, indices 0 to 45; spot checks cover the first three ores, the armour at 27 to
        // 31 and the last entry.
        assertEquals(46, nuclear.size());
        assertEquals(List.of("uranium_ore", "deepslate_uranium_ore", "raw_uranium"), nuclear.subList(0, 3));
        assertEquals(List.of("hazmat_helmet", "hazmat_chestplate", "hazmat_leggings", "hazmat_boots", "mopp_helmet"),
                nuclear.subList(27, 32));
        assertEquals("irradiated_earth", nuclear.get(45));
        // The vehicles tab is compared in full, order included.
        assertEquals(List.of("bomber", "tel_truck", "tank", "artillery", "rocket_artillery", "heavy_shell",
                "spear_rocket", "titan_rocket", "colossus_rocket"), ids(tabs.get("vehicles_tab")));
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(AlleTiaMod.id(id));
    }

    private static List<String> ids(Warhead.Category category) {
        // Expected list for an arsenal tab: the warhead ids of the category in catalogue order.
        return Warheads.of(category).stream().map(Warhead::id).toList();
    }

    private static List<String> ids(CreativeModeTab tab) {
        // Keeps only the path of each item's key, dropping the namespace, so the result compares
        // directly with plain warhead ids.
        return tab.getDisplayItems().stream().map(ItemStack::getItem)
                .map(i -> BuiltInRegistries.ITEM.getKey(i).getPath()).toList();
    }
}
