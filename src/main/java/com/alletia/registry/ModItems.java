/*
 * Declares the mod's items as static registry entries. Reg.item takes a registry name and a
 * function that turns the properties object p into the item, Reg.simpleItem covers items with no
 * custom class, and Reg.blockItem wraps a ModBlocks entry. All entries are created during class
 * initialization, in textual order. As a result, the static block that fills the three armor maps
 * runs after the material, weapon and vehicle fields and before the block items. Each armor map
 * ends with one entry per ArmorPiece constant.
 */
package com.alletia.registry;

import com.alletia.item.ArmorPiece;
import com.alletia.item.CorruptCodexItem;
import com.alletia.item.GeigerCounterItem;
import com.alletia.item.HazmatArmorItem;
import com.alletia.item.JuggernautArmorItem;
import com.alletia.item.MoppArmorItem;
import com.alletia.item.OrbitalStrikeRemoteItem;
import com.alletia.item.RadioactiveItem;
import com.alletia.item.RemoteDetonatorItem;
import com.alletia.item.VehicleItem;
import com.alletia.item.WorldBreakerItem;
import com.alletia.rocket.RocketType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/** Item registrations. */
public final class ModItems {

    /**
     * This is an unmodifiable list of every ArmorPiece constant in declaration order. It must be
     * initialized before the static block below, which iterates it, and textual order guarantees
     * that.
     */
    public static final List<ArmorPiece> ARMOR_TYPES = List.of(ArmorPiece.values());

    // --- Materials & components ---

    public static final RegEntry<RadioactiveItem> RAW_URANIUM = Reg.item("raw_uranium",
            p -> new RadioactiveItem(0.6f, p));
    /**
     * The first constructor argument rises along the uranium chain, from 0.6 to 1.0 to 3.0.
     */
    public static final RegEntry<RadioactiveItem> URANIUM_INGOT = Reg.item("uranium_ingot",
            p -> new RadioactiveItem(1.0f, p));
    /**
     * Only this uranium item also changes the rarity.
     */
    public static final RegEntry<RadioactiveItem> ENRICHED_URANIUM = Reg.item("enriched_uranium",
            p -> new RadioactiveItem(3.0f, p.rarity(Rarity.UNCOMMON)));
    /**
     * Plain component items with no behaviour of their own, registered through simpleItem.
     */
    public static final RegEntry<Item> LEAD_CASING = Reg.simpleItem("lead_casing");
    public static final RegEntry<Item> MISSILE_FIN = Reg.simpleItem("missile_fin");
    public static final RegEntry<Item> ROCKET_ENGINE = Reg.simpleItem("rocket_engine");
    public static final RegEntry<Item> GUIDANCE_CHIP = Reg.simpleItem("guidance_chip");

    // --- Plate set & MOPP materials ---

    public static final RegEntry<Item> REINFORCED_PLATE = Reg.simpleItem("reinforced_plate");
    /**
     * These are plain items like the components above; only their names group them with the MOPP
     * set.
     */
    public static final RegEntry<Item> CARBON_FILTER = Reg.simpleItem("carbon_filter");
    public static final RegEntry<Item> OXYGEN_TANK = Reg.simpleItem("oxygen_tank");

    // --- Weapons & gear ---

    public static final RegEntry<WorldBreakerItem> WORLD_BREAKER_MISSILE = Reg.item("world_breaker_missile",
            p -> new WorldBreakerItem(p.stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    /**
     * The weapon and vehicle items all use stacksTo(1), so each occupies a full inventory slot.
     * Rarity changes only how the item is displayed.
     */
    public static final RegEntry<OrbitalStrikeRemoteItem> ORBITAL_STRIKE_REMOTE = Reg.item("orbital_strike_remote",
            p -> new OrbitalStrikeRemoteItem(p.stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * RARE rather than EPIC, and not fireResistant, unlike the world breaker.
     */
    public static final RegEntry<RemoteDetonatorItem> REMOTE_DETONATOR = Reg.item("remote_detonator",
            p -> new RemoteDetonatorItem(p.stacksTo(1).rarity(Rarity.RARE)));

    /**
     * This is the only item outside the armor sets with a durability, 512 points of damage.
     */
    public static final RegEntry<GeigerCounterItem> GEIGER_COUNTER = Reg.item("geiger_counter",
            p -> new GeigerCounterItem(p.stacksTo(1).durability(512)));

    /**
     * Vehicle items come from static factories on VehicleItem rather than constructors.
     * fireResistant keeps the dropped item from burning in fire or lava.
     */
    public static final RegEntry<VehicleItem> BOMBER = Reg.item("bomber",
            p -> VehicleItem.bomber(p.stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    public static final RegEntry<VehicleItem> TEL_TRUCK = Reg.item("tel_truck",
            p -> VehicleItem.telTruck(p.stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    public static final RegEntry<VehicleItem> TANK = Reg.item("tank",
            p -> VehicleItem.tank(p.stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    public static final RegEntry<VehicleItem> ARTILLERY = Reg.item("artillery",
            p -> VehicleItem.artillery(p.stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    public static final RegEntry<VehicleItem> ROCKET_ARTILLERY = Reg.item("rocket_artillery",
            p -> VehicleItem.rocketArtillery(p.stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    /**
     * Each rocket item passes its RocketType to the shared VehicleItem.rocket factory. This
     * matches the three heavy-rocket entity types in ModEntities.
     */
    public static final RegEntry<VehicleItem> TITAN_ROCKET = Reg.item("titan_rocket",
            p -> VehicleItem.rocket(RocketType.TITAN, p.stacksTo(1).rarity(Rarity.EPIC).fireResistant()));
    public static final RegEntry<VehicleItem> COLOSSUS_ROCKET = Reg.item("colossus_rocket",
            p -> VehicleItem.rocket(RocketType.COLOSSUS, p.stacksTo(1).rarity(Rarity.EPIC).fireResistant()));
    public static final RegEntry<VehicleItem> SPEAR_ROCKET = Reg.item("spear_rocket",
            p -> VehicleItem.rocket(RocketType.SPEAR, p.stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    /**
     * This is the only item with a stack size other than one or the default, at 16.
     */
    public static final RegEntry<Item> HEAVY_SHELL = Reg.item("heavy_shell",
            p -> new Item(p.stacksTo(16)));

    // --- Armor sets (every piece: hazmat + juggernaut + mopp) ---

    public static final Map<ArmorPiece, RegEntry<HazmatArmorItem>> HAZMAT = new EnumMap<>(ArmorPiece.class);
    /**
     * The EnumMap keys follow ArmorPiece ordinal order. final fixes only the reference, since the
     * maps stay mutable after the static block fills them.
     */
    public static final Map<ArmorPiece, RegEntry<JuggernautArmorItem>> JUGGERNAUT = new EnumMap<>(ArmorPiece.class);
    public static final Map<ArmorPiece, RegEntry<MoppArmorItem>> MOPP = new EnumMap<>(ArmorPiece.class);

    static {
        // The block must stay below ARMOR_TYPES and the three maps because static initializers run
        // in textual order.
        for (ArmorPiece type : ARMOR_TYPES) {
            // Each loop iteration has its own type variable, so each lambda captures its own
            // piece. The three sets pass base values 22, 30 and 48 to getDurability.
            HAZMAT.put(type, Reg.item("hazmat_" + type.getName(),
                    p -> new HazmatArmorItem(type, p.durability(type.getDurability(22)).rarity(Rarity.UNCOMMON))));
            // The juggernaut set is the only one that is both EPIC and fireResistant.
            JUGGERNAUT.put(type, Reg.item("juggernaut_" + type.getName(),
                    p -> new JuggernautArmorItem(type, p.durability(type.getDurability(48)).rarity(Rarity.EPIC).fireResistant())));
            // The MOPP base value of 30 sits between the hazmat and juggernaut sets.
            MOPP.put(type, Reg.item("mopp_" + type.getName(),
                    p -> new MoppArmorItem(type, p.durability(type.getDurability(30)).rarity(Rarity.RARE))));
        }
    }

    // --- Block items ---

    public static final RegEntry<BlockItem> URANIUM_ORE = Reg.blockItem(ModBlocks.URANIUM_ORE);
    /**
     * Reading a ModBlocks field initializes the ModBlocks class first if it has not already been
     * initialized. Its entries therefore exist before being wrapped here.
     */
    public static final RegEntry<BlockItem> DEEPSLATE_URANIUM_ORE = Reg.blockItem(ModBlocks.DEEPSLATE_URANIUM_ORE);
    public static final RegEntry<BlockItem> URANIUM_BLOCK = Reg.blockItem(ModBlocks.URANIUM_BLOCK);
    public static final RegEntry<BlockItem> REINFORCED_CONCRETE = Reg.blockItem(ModBlocks.REINFORCED_CONCRETE);
    public static final RegEntry<BlockItem> LEAD_GLASS = Reg.blockItem(ModBlocks.LEAD_GLASS);
    public static final RegEntry<BlockItem> BLAST_DOOR = Reg.blockItem(ModBlocks.BLAST_DOOR);
    public static final RegEntry<BlockItem> SCORCHED_EARTH = Reg.blockItem(ModBlocks.SCORCHED_EARTH);
    /**
     * This overload also takes a function that adjusts the properties, used here only to set
     * rarity.
     */
    public static final RegEntry<BlockItem> NUKE_BLOCK = Reg.blockItem(ModBlocks.NUKE_BLOCK, p -> p.rarity(Rarity.EPIC));
    public static final RegEntry<BlockItem> LAUNCH_PAD = Reg.blockItem(ModBlocks.LAUNCH_PAD, p -> p.rarity(Rarity.RARE));
    public static final RegEntry<BlockItem> LAUNCH_COMPLEX_CORE = Reg.blockItem(ModBlocks.LAUNCH_COMPLEX_CORE, p -> p.rarity(Rarity.EPIC));
    public static final RegEntry<BlockItem> LAUNCH_CONSOLE = Reg.blockItem(ModBlocks.LAUNCH_CONSOLE, p -> p.rarity(Rarity.RARE));
    public static final RegEntry<BlockItem> MISSILE_LAUNCHER = Reg.blockItem(ModBlocks.MISSILE_LAUNCHER, p -> p.rarity(Rarity.EPIC));
    public static final RegEntry<BlockItem> SILO_HATCH = Reg.blockItem(ModBlocks.SILO_HATCH);
    public static final RegEntry<BlockItem> AIR_RAID_SIREN = Reg.blockItem(ModBlocks.AIR_RAID_SIREN);
    public static final RegEntry<BlockItem> MISSILE_DEFENSE = Reg.blockItem(ModBlocks.MISSILE_DEFENSE);
    public static final RegEntry<BlockItem> ASSEMBLY_TABLE = Reg.blockItem(ModBlocks.ASSEMBLY_TABLE, p -> p.rarity(Rarity.RARE));
    public static final RegEntry<BlockItem> CHARRED_LOG = Reg.blockItem(ModBlocks.CHARRED_LOG);
    public static final RegEntry<BlockItem> TRINITITE = Reg.blockItem(ModBlocks.TRINITITE);
    public static final RegEntry<BlockItem> IRRADIATED_EARTH = Reg.blockItem(ModBlocks.IRRADIATED_EARTH);
    public static final RegEntry<BlockItem> CORRUPTED_MATTER = Reg.blockItem(ModBlocks.CORRUPTED_MATTER);
    public static final RegEntry<BlockItem> CORRUPTED_ASH = Reg.blockItem(ModBlocks.CORRUPTED_ASH);
    public static final RegEntry<BlockItem> CORRUPT_CRYSTAL = Reg.blockItem(ModBlocks.CORRUPT_CRYSTAL);
    public static final RegEntry<BlockItem> CORRUPT_OBELISK = Reg.blockItem(ModBlocks.CORRUPT_OBELISK);
    // --- Corrupt codex ---
    public static final RegEntry<CorruptCodexItem> CORRUPT_CODEX = Reg.item("corrupt_codex",
            p -> new CorruptCodexItem(p.stacksTo(1)));

    /**
     * The private constructor prevents instantiation; the class only holds static entries.
     */
    private ModItems() {}
}
