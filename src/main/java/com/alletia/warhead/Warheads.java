/*
 * Builds a fixed, ordered catalogue of Warhead records when the class initialises, then answers
 * list and id lookups over it. Each static block calls register in source order. register builds
 * an unmodifiable trait set, creates the Warhead, appends it to LIST and indexes it in BY_ID, so
 * list order is exactly the order of the register calls. The last block takes its rows from
 * CorruptArsenal rather than from literals. Two extra Warhead constants are built after every
 * block and stay outside both collections, while the accessors only read LIST, filtering it afresh
 * on each call.
 */
package com.alletia.warhead;

import com.alletia.warhead.Warhead.Category;
import com.alletia.warhead.Warhead.Form;
import com.alletia.warhead.Warhead.Trait;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The whole warhead catalogue.
 */
public final class Warheads {

    /**
     * Every member is static, and the private constructor stops the class from being instantiated
     * outside itself.
     */
    private Warheads() {}

    /**
     * These two fields must stay declared above the static blocks. Static initialisers run in
     * source order, so if they moved below, register would find them still null. The initial
     * capacity of 159 equals the number of entries registered below, so the list never resizes
     * while loading. Adding entries costs only a resize, not a failure.
     */
    private static final List<Warhead> LIST = new ArrayList<>(159);
    /**
     * Maps each id to its Warhead, so byId resolves an id with one hash lookup instead of scanning
     * LIST. It holds the same entries as LIST only while every id is distinct, which register
     * enforces.
     */
    private static final Map<String, Warhead> BY_ID = new LinkedHashMap<>();

    /**
     * Turns one row of catalogue data into a Warhead and records it in both LIST and BY_ID. The
     * three strings are the id and the English and Spanish names. The numeric arguments go to the
     * Warhead constructor unchanged, with no range checks here. The traits varargs may be empty,
     * as it is for most tactical and strategic rows.
     */
    private static void register(String id, String en, String es,
                                 Warhead.Category category, Warhead.Form form,
                                 int blastDiameter, double falloutDiameter,
                                 int glow, int missileTier, Warhead.Trait... traits) {
        // EnumSet.of takes a first element plus varargs, so traits[0] is passed twice and the set
        // drops the repeat: TSUNAMI, SUBMARINE becomes of(TSUNAMI, [TSUNAMI, SUBMARINE]), which
        // yields {TSUNAMI, SUBMARINE}. The empty case must branch to Set.of(), because traits[0]
        // would throw ArrayIndexOutOfBoundsException on a zero-length array. Repeated traits
        // collapse to one, and the wrapper rejects changes made through it.
        Set<Warhead.Trait> traitSet = traits.length == 0 ? Set.of()
                : Collections.unmodifiableSet(EnumSet.of(traits[0], traits));
        // Arguments reach the constructor in the same order as register's parameters. Swapping two
        // of the ints (blastDiameter, glow, missileTier) would still compile but would put the
        // values in the wrong fields.
        Warhead warhead = new Warhead(id, en, es, category, form,
                blastDiameter, falloutDiameter, glow, missileTier, traitSet);
        // The append happens before the duplicate check. A duplicate, though, throws out of a
        // static initialiser, which fails class initialisation with ExceptionInInitializerError,
        // so callers never get to see the half-registered entry.
        LIST.add(warhead);
        // Map.put returns the previous value for the key, so a non-null result means this id was
        // already registered. Because this check covers every register call, ids must be unique
        // across the whole catalogue, including the ids that come from CorruptArsenal.
        if (BY_ID.put(id, warhead) != null) {
            throw new IllegalStateException("Duplicate warhead id: " + id);
        }
    }

    // =======================================================================
    // ---- TACTICAL ---------------------------------------------------------
    // =======================================================================
    static {
        // Static blocks run top to bottom after LIST and BY_ID exist, so the tactical rows fill
        // positions 0 to 22 of all(), 23 entries in all. A row with no trailing traits, like this
        // one (blast 8, fallout 0.6, tier 1), gets an empty trait set through the Set.of() branch
        // of register.
        register("davy_crockett", "Davy Crockett M-388", "Davy Crockett M-388",
                Category.TACTICAL, Form.SHELL, 8, 0.6, 0x6E7A55, 1);
        register("sadm", "SADM Backpack Nuke", "SADM (silo en malet\u00edn)",
                Category.TACTICAL, Form.SUITCASE, 10, 0.7, 0x5A4632, 1);
        register("w48", "W48 155mm Shell", "W48 (proyectil de 155 mm)",
                Category.TACTICAL, Form.SHELL, 7, 0.5, 0x7C8068, 1);
        register("w54", "W54 Light Warhead", "W54 (ojiva t\u00e1ctica ultraligera)",
                Category.TACTICAL, Form.CONE, 9, 0.6, 0x8A8F96, 1);
        register("w74", "W74 Guided Round", "W74 (granada de proyectil guiado)",
                Category.TACTICAL, Form.SHELL, 6, 0.5, 0x6F7566, 1);
        register("b61_mod3", "B61 Mod 3", "B61 Mod 3 (bomba t\u00e1ctica de gravedad)",
                Category.TACTICAL, Form.GRAVITY, 18, 0.9, 0x9BA3AB, 2);
        // A single trait still goes through EnumSet.of: of(BUNKER_BUSTER, [BUNKER_BUSTER]) gives
        // the one-element set {BUNKER_BUSTER}.
        register("b61_mod4", "B61 Mod 4 Penetrator", "B61 Mod 4 (penetrador subterr\u00e1neo)",
                Category.TACTICAL, Form.GRAVITY, 16, 0.9, 0x8D949C, 2, Trait.BUNKER_BUSTER);
        register("ra115", "RA-115 Suitcase", "RA-115 (bomba en malet\u00edn)",
                Category.TACTICAL, Form.SUITCASE, 11, 0.8, 0x4E3B2A, 1);
        register("w85", "W85 Rapid Response", "W85 (ojiva de respuesta r\u00e1pida)",
                Category.TACTICAL, Form.CONE, 15, 0.8, 0x93999F, 2);
        register("b43_subkiloton", "B43 Sub-kiloton", "B43 sub-kilot\u00f3n",
                Category.TACTICAL, Form.GRAVITY, 12, 0.7, 0xA0A6AC, 1);
        register("w80_0", "W80-0 Cruise Warhead", "W80-0 (proyectil t\u00e1ctico de crucero)",
                Category.TACTICAL, Form.CONE, 14, 0.8, 0x868C93, 2);
        register("neutron_mk1", "Neutron Micro-Bomb Mk-1", "Micro-bomba de neutrones Mk-1",
                Category.TACTICAL, Form.SPHERE, 10, 2.4, 0x7FE3C8, 3, Trait.NEUTRON);
        register("emp_t1", "Tactical EMP Warhead T-1", "Ojiva EMP t\u00e1ctica T-1",
                Category.TACTICAL, Form.CYLINDER, 12, 0.3, 0x3FA9E0, 2, Trait.EMP);
        register("thermobaric_mini", "Mini Thermobaric Nuke", "Bomba termob\u00e1rica nuclear mini",
                Category.TACTICAL, Form.CYLINDER, 13, 0.5, 0xC6642A, 2, Trait.THERMOBARIC);
        register("rf_pulse", "Radiofrequency Pulse Bomb", "Bomba de pulso de radiofrecuencia",
                Category.TACTICAL, Form.CYLINDER, 10, 0.2, 0x4C7FD4, 2, Trait.EMP);
        register("m29_shell", "M-29 Nuclear Round", "Proyectil nuclear M-29",
                Category.TACTICAL, Form.SHELL, 9, 0.6, 0x74795F, 1);
        register("ladm", "LADM Light Demolition", "Carga LADM (demolici\u00f3n ligera)",
                Category.TACTICAL, Form.SUITCASE, 8, 0.6, 0x554736, 1);
        register("plasma_grenade", "Tactical Plasma Grenade", "Granada de plasma t\u00e1ctico",
                Category.TACTICAL, Form.GRENADE, 7, 0.4, 0xE0A63C, 2, Trait.THERMOBARIC);
        register("madm_mine", "MADM Land Mine", "Mina terrestre MADM",
                Category.TACTICAL, Form.MINE, 11, 0.9, 0x4F5A46, 2);
        register("b48_charge", "B48 Subsurface Charge", "B48 (carga subterr\u00e1nea)",
                Category.TACTICAL, Form.MINE, 14, 1.0, 0x59604E, 2, Trait.BUNKER_BUSTER);
        register("frag_f9", "F-9 Shrapnel Nuke", "Nuke de fragmentaci\u00f3n F-9",
                Category.TACTICAL, Form.GRENADE, 9, 0.5, 0x7A6A4A, 2, Trait.FRAGMENTATION);
        register("vacuum_vb3", "VB-3 Vacuum Charge", "Carga de vac\u00edo VB-3",
                Category.TACTICAL, Form.CYLINDER, 12, 0.4, 0x3E4E6A, 2, Trait.VACUUM);
        register("radiological_r2", "R-2 Radiological Charge", "Carga radiol\u00f3gica R-2",
                Category.TACTICAL, Form.SUITCASE, 8, 3.5, 0x9CD23A, 2, Trait.RADIOLOGICAL);
    }

    // =======================================================================
    // ---- STRATEGIC --------------------------------------------------------
    // =======================================================================
    static {
        // Strategic rows follow the tactical ones and fill positions 23 to 67 of all(), 45 entries
        // in all. Their missileTier runs from 2 to 5, and cobalt_c50 is the only tier 5 among
        // them.
        register("fat_man", "Fat Man HD", "Fat Man HD",
                Category.STRATEGIC, Form.SPHERE, 30, 1.2, 0xC8B37A, 2);
        register("little_boy", "Little Boy HD", "Little Boy HD",
                Category.STRATEGIC, Form.CYLINDER, 26, 1.2, 0x5C5C60, 2);
        register("b61_mod11", "B61 Mod 11 Bunker Buster", "B61 Mod 11 (b\u00fanker b\u00faster pesado)",
                Category.STRATEGIC, Form.GRAVITY, 28, 1.0, 0x8A9199, 3, Trait.BUNKER_BUSTER);
        register("b83", "B83 Thermonuclear", "B83 (termonuclear est\u00e1ndar)",
                Category.STRATEGIC, Form.GRAVITY, 44, 1.3, 0xA7AEB6, 3);
        register("w76_1", "W76-1 Submarine Warhead", "W76-1 (ojiva para submarinos)",
                Category.STRATEGIC, Form.CONE, 34, 1.1, 0x7E868F, 3, Trait.SUBMARINE);
        register("w78", "W78 ICBM Warhead", "W78 (ojiva de misil ICBM)",
                Category.STRATEGIC, Form.CONE, 38, 1.2, 0x8B929A, 3);
        register("w87", "W87 Reentry Warhead", "W87 (reentrada avanzada)",
                Category.STRATEGIC, Form.CONE, 40, 1.2, 0x949BA3, 3);
        register("w88", "W88 High Yield", "W88 (alta potencia)",
                Category.STRATEGIC, Form.CONE, 46, 1.4, 0x9DA4AC, 4);

        register("rds1", "RDS-1 First Lightning", "RDS-1 (primera prueba sovi\u00e9tica)",
                Category.STRATEGIC, Form.SPHERE, 28, 1.4, 0x8E7C5A, 2);
        register("rds3", "RDS-3 Implosion", "RDS-3 (bomba implosiva)",
                Category.STRATEGIC, Form.SPHERE, 30, 1.4, 0x9A8862, 2);
        register("rds4_tatyana", "RDS-4 Tatyana", "RDS-4 Tatyana",
                Category.STRATEGIC, Form.GRAVITY, 27, 1.2, 0x8C8776, 2);

        register("orange_herald", "Orange Herald", "Orange Herald (brit\u00e1nica)",
                Category.STRATEGIC, Form.SPHERE, 32, 1.2, 0xD4813A, 3);
        register("yellow_sun_mk1", "Yellow Sun Mk 1", "Yellow Sun Mk 1",
                Category.STRATEGIC, Form.GRAVITY, 36, 1.2, 0xE0C84A, 3);
        register("yellow_sun_mk2", "Yellow Sun Mk 2", "Yellow Sun Mk 2",
                Category.STRATEGIC, Form.GRAVITY, 42, 1.3, 0xE8D45C, 3);

        register("mark_7", "Mark 7 Aviation Bomb", "Mark 7 (bomba de aviaci\u00f3n)",
                Category.STRATEGIC, Form.GRAVITY, 26, 1.0, 0x7D848C, 2);
        register("mark_14", "Mark 14 Thermonuclear", "Mark 14 (termonuclear s\u00f3lida)",
                Category.STRATEGIC, Form.GRAVITY, 48, 1.4, 0x99A0A8, 3);
        register("mark_15", "Mark 15 Heavy H-Bomb", "Mark 15 (bomba H pesada)",
                Category.STRATEGIC, Form.GRAVITY, 50, 1.5, 0xA2A9B1, 4);
        register("mark_17", "Mark 17 20-Ton Bomb", "Mark 17 (bomba de 20 toneladas)",
                Category.STRATEGIC, Form.GRAVITY, 56, 1.6, 0xABB2BA, 4);
        register("mark_21", "Mark 21", "Mark 21",
                Category.STRATEGIC, Form.GRAVITY, 46, 1.4, 0x969DA5, 3);
        register("mark_28", "Mark 28 Modular", "Mark 28 (dise\u00f1o modular)",
                Category.STRATEGIC, Form.GRAVITY, 40, 1.3, 0x8F969E, 3);
        register("mark_36", "Mark 36 Megaton", "Mark 36 (megat\u00f3nica)",
                Category.STRATEGIC, Form.GRAVITY, 52, 1.5, 0xA4ABB3, 4);
        register("mark_39", "Mark 39", "Mark 39",
                Category.STRATEGIC, Form.GRAVITY, 48, 1.4, 0x9BA2AA, 3);
        register("mark_41", "Mark 41 25 Megaton", "Mark 41 (25 megatones)",
                Category.STRATEGIC, Form.GRAVITY, 60, 1.8, 0xB4BBC3, 4);
        register("mark_53", "Mark 53 Bunker Breaker", "Mark 53 (rompe-b\u00fankeres pesada)",
                Category.STRATEGIC, Form.GRAVITY, 54, 1.5, 0x8892A0, 4, Trait.BUNKER_BUSTER);

        register("w56_minuteman", "W56 Minuteman", "W56 Minuteman",
                Category.STRATEGIC, Form.CONE, 38, 1.2, 0x8D949C, 3);
        register("w62_mirv", "W62 MIRV Warhead", "W62 MIRV",
                Category.STRATEGIC, Form.CONE, 30, 1.1, 0x848B93, 3, Trait.MIRV);
        register("w68_poseidon", "W68 Poseidon", "W68 Poseidon",
                Category.STRATEGIC, Form.CONE, 32, 1.1, 0x7A8189, 3, Trait.SUBMARINE);
        register("w70_neutron", "W70 Neutron Bomb", "W70 (bomba de neutrones)",
                Category.STRATEGIC, Form.CONE, 30, 2.6, 0x86E6CB, 4, Trait.NEUTRON);
        register("w71_abm", "W71 ABM Interceptor", "W71 ABM (interceptora exoatmosf\u00e9rica)",
                Category.STRATEGIC, Form.CONE, 44, 1.3, 0x5FA8DC, 4, Trait.EMP);

        // Its fallout of 4.0 is the largest in the strategic block; the next highest is
        // w70_neutron at 2.6.
        register("cobalt_c50", "Cobalt Bomb C-50", "Bomba de cobalto C-50",
                Category.STRATEGIC, Form.SPHERE, 34, 4.0, 0x2E6FBF, 5, Trait.COBALT);
        register("hydra_cluster", "Hydra HC-12 Cluster Bomb", "Bomba de racimo Hidra HC-12",
                Category.STRATEGIC, Form.GRAVITY, 18, 0.9, 0x8B6F3A, 3, Trait.CLUSTER);
        register("vakuum_v40", "Vakuum V-40 Vacuum Bomb", "Bomba de vac\u00edo Vakuum V-40",
                Category.STRATEGIC, Form.GRAVITY, 30, 0.8, 0x2F3F5C, 3, Trait.VACUUM);
        register("cryo_cx7", "CX-7 Cryogenic Bomb", "Bomba criog\u00e9nica CX-7",
                Category.STRATEGIC, Form.SPHERE, 22, 0.4, 0x8FD3EE, 3, Trait.CRYOGENIC);
        register("tempest_is4", "Tempest IS-4 Ion Storm Bomb", "Bomba de tormenta i\u00f3nica Tempest IS-4",
                Category.STRATEGIC, Form.CYLINDER, 18, 0.3, 0x5B4FC8, 3, Trait.ION_STORM);
        register("shrapnel_storm", "Shrapnel Storm SS-30", "Tormenta de metralla SS-30",
                Category.STRATEGIC, Form.SPHERE, 26, 0.9, 0x6B5E4C, 3, Trait.FRAGMENTATION);
        register("blackout_empx", "Blackout EMP-X", "Apag\u00f3n EMP-X",
                Category.STRATEGIC, Form.CYLINDER, 34, 0.3, 0x2E7FD9, 3, Trait.EMP);

        register("graviton_gw1", "Graviton GW-1 Black Hole Bomb", "Bomba de agujero negro Gravit\u00f3n GW-1",
                Category.STRATEGIC, Form.SPHERE, 24, 0.3, 0x2A1B4A, 3, Trait.GRAVITON);
        register("vulcan_vx5", "Vulcan VX-5 Volcanic Charge", "Carga volc\u00e1nica Vulcano VX-5",
                Category.STRATEGIC, Form.MINE, 22, 1.0, 0xB5361B, 3, Trait.VOLCANIC);
        register("acid_ar3", "AR-3 Acid Rain Bomb", "Bomba de lluvia \u00e1cida AR-3",
                Category.STRATEGIC, Form.CYLINDER, 20, 0.8, 0x8FBF2A, 3, Trait.CORROSIVE);
        register("cyclone_c9", "Cyclone C-9 Tornado Bomb", "Bomba tornado Cicl\u00f3n C-9",
                Category.STRATEGIC, Form.CYLINDER, 20, 0.3, 0x8A9BAA, 3, Trait.CYCLONE);
        register("hailstorm_h12", "H-12 Hailstorm Bomb", "Bomba de granizo H-12",
                Category.STRATEGIC, Form.SPHERE, 20, 0.3, 0xB8E2F2, 3, Trait.HAILSTORM);
        register("simoom_s7", "Simoom S-7 Sandstorm Bomb", "Bomba de tormenta de arena Sim\u00fan S-7",
                Category.STRATEGIC, Form.GRAVITY, 22, 0.4, 0xD8B872, 3, Trait.SANDSTORM);
        register("genesis_g2", "Genesis G-2 Regrowth Bomb", "Bomba de regeneraci\u00f3n G\u00e9nesis G-2",
                Category.STRATEGIC, Form.SPHERE, 18, 0.1, 0x4CAF50, 3, Trait.GENESIS);
        register("aurora_a4", "Aurora A-4 Sky Light Warhead", "Ojiva de luz celeste Aurora A-4",
                Category.STRATEGIC, Form.CONE, 20, 0.2, 0x5CF2B0, 3, Trait.AURORA);
        register("midas_m1", "Midas M-1 Gold Touch Bomb", "Bomba toque de oro Midas M-1",
                Category.STRATEGIC, Form.SPHERE, 22, 0.3, 0xE6B422, 3, Trait.MIDAS);
    }

    // =======================================================================
    // ---- MASSIVE ----------------------------------------------------------
    // =======================================================================
    static {
        // Massive rows come next and occupy positions 68 to 95, 28 entries. Every one of them has
        // a missileTier of 4 or 5.
        register("tsar_bomba", "Tsar Bomba (RDS-220)", "Bomba del Zar (RDS-220)",
                Category.MASSIVE, Form.SPHERE, 110, 2.2, 0xC9CED6, 5);
        // At 140, this is the largest blastDiameter among the non-cataclysm bombs. Only the
        // doomsday, cataclysm and corrupted entries exceed it.
        register("tsar_bomba_original", "Tsar Bomba Original (100 Mt)", "Bomba del Zar original (100 Mt)",
                Category.MASSIVE, Form.SPHERE, 140, 2.6, 0xE2E7EF, 5);
        register("castle_bravo", "Castle Bravo", "Castle Bravo",
                Category.MASSIVE, Form.CYLINDER, 96, 2.4, 0xBFC6CE, 5);
        register("ivy_mike", "Ivy Mike Cryogenic Device", "Ivy Mike (dispositivo criog\u00e9nico)",
                Category.MASSIVE, Form.CYLINDER, 92, 2.2, 0x9FD8E8, 5);
        register("tx21_shrimp", "TX-21 Shrimp", "TX-21 Shrimp",
                Category.MASSIVE, Form.CYLINDER, 80, 2.0, 0xB6BDC5, 4);
        register("mark_24_heavy", "Mark 24 Heavy", "Mark 24 Heavy",
                Category.MASSIVE, Form.GRAVITY, 70, 1.8, 0xAAB1B9, 4);
        register("w91_sram_t", "W91 SRAM-T", "W91 SRAM-T",
                Category.MASSIVE, Form.CONE, 64, 1.6, 0x8F969E, 4);
        register("antimatter_a1", "Antimatter Bomb A-1", "Bomba de antimateria A-1",
                Category.MASSIVE, Form.SPHERE, 120, 1.4, 0xE85CFF, 5, Trait.ANTIMATTER);
        register("dark_matter_d1", "Dark Matter Bomb D-1", "Bomba de materia oscura D-1",
                Category.MASSIVE, Form.SPHERE, 100, 1.6, 0x3B1F5E, 5, Trait.DARK_MATTER);
        register("mantle_breaker", "Mantle Breaker", "Bomba manto terrestre",
                Category.MASSIVE, Form.SPHERE, 90, 2.0, 0x8A3A20, 5, Trait.TECTONIC);
        register("supernova_s100", "Supernova S-100", "Supernova S-100 (triple fase)",
                Category.MASSIVE, Form.SPHERE, 105, 2.4, 0xFFD36B, 5, Trait.SUPERNOVA);
        // Its fallout of 6.0 is the largest falloutDiameter of any registered row, above
        // primary_radiation_b100 and isotope_storm at 5.0.
        register("dirty_bomb_x", "Dirty Bomb X", "Dirty Bomb X (contaminaci\u00f3n extrema)",
                Category.MASSIVE, Form.CYLINDER, 40, 6.0, 0x6E8C2A, 4, Trait.DIRTY);
        register("super_emp", "Atmospheric Super-EMP", "Super-EMP atmosf\u00e9rica",
                Category.MASSIVE, Form.SPHERE, 70, 0.4, 0x49C3F5, 5, Trait.EMP);
        register("muon_fusion", "Muon-Catalysed Fusion Device", "Dispositivo de fusi\u00f3n por muones",
                Category.MASSIVE, Form.CYLINDER, 84, 1.8, 0x7FE0F0, 5);
        register("hydro_tsunami", "Hydraulic Tsunami Bomb", "Bomba hidr\u00e1ulica de tsunamis",
                Category.MASSIVE, Form.TORPEDO, 76, 1.8, 0x2F7FA8, 4, Trait.TSUNAMI);
        // Two traits give EnumSet.of(BUNKER_BUSTER, [BUNKER_BUSTER, TECTONIC]), a two-element set.
        // The set iterates in the enum's declaration order, not in the order the traits are
        // written here.
        register("deep_thermonuclear", "Deep Thermonuclear Charge", "Carga termonuclear profunda",
                Category.MASSIVE, Form.MINE, 88, 2.0, 0x5B6570, 5, Trait.BUNKER_BUSTER, Trait.TECTONIC);
        register("hafnium_isomer", "Hafnium Isomer Bomb", "Bomba de is\u00f3meros de hafnio",
                Category.MASSIVE, Form.SPHERE, 68, 1.6, 0xD8DCE2, 4);
        register("neutron_n10", "Neutron Super-Bomb N-10", "Super-bomba de neutrones N-10",
                Category.MASSIVE, Form.SPHERE, 72, 4.5, 0x8CF0D4, 5, Trait.NEUTRON);
        register("vacuum_v9", "Vacuum-Atomic Bomb V-9", "Bomba vac\u00edo-at\u00f3mica V-9",
                Category.MASSIVE, Form.CYLINDER, 78, 1.4, 0xD2762A, 5, Trait.THERMOBARIC);
        register("primary_radiation_b100", "Primary Radiation Bomb B-100", "Bomba de radiaci\u00f3n primaria B-100",
                Category.MASSIVE, Form.SPHERE, 74, 5.0, 0x4E8F3A, 5, Trait.COBALT);
        register("stratospheric_p200", "Stratospheric Bomb P-200", "Bomba estratosf\u00e9rica P-200",
                Category.MASSIVE, Form.CONE, 86, 1.8, 0x6FA8D8, 5, Trait.EMP);
        register("giga_bunker_g1", "Giga Bunker Buster G-1", "Giga-b\u00fanker b\u00faster G-1",
                Category.MASSIVE, Form.CONE, 66, 1.4, 0x6A7480, 4, Trait.BUNKER_BUSTER);
        register("chain_fission", "Massive Chain-Fission Bomb", "Bomba de fisi\u00f3n en cadena masiva",
                Category.MASSIVE, Form.SPHERE, 94, 2.6, 0xB8E04A, 5, Trait.SUPERNOVA);
        register("titanium_fusion", "Titanium Cased Fusion", "Fusi\u00f3n con carcasa de titanio",
                Category.MASSIVE, Form.CYLINDER, 82, 1.8, 0xC4CBD3, 4);
        register("abyssal_megaton", "Abyssal Megaton Bomb", "Bomba abisal megat\u00f3nica",
                Category.MASSIVE, Form.TORPEDO, 98, 2.2, 0x1F5F86, 5, Trait.TSUNAMI, Trait.SUBMARINE);
        register("inferno_tb90", "Inferno TB-90 Thermobaric", "Infierno TB-90 (termob\u00e1rica)",
                Category.MASSIVE, Form.CYLINDER, 70, 1.0, 0xD2561E, 4, Trait.THERMOBARIC);
        register("isotope_storm", "Isotope Storm IS-80", "Tormenta isot\u00f3pica IS-80",
                Category.MASSIVE, Form.SPHERE, 60, 5.0, 0x7FD62E, 5, Trait.RADIOLOGICAL, Trait.COBALT);
        register("swarm_m7", "Swarm M-7 Mega Cluster", "Enjambre M-7 (racimo masivo)",
                Category.MASSIVE, Form.GRAVITY, 55, 1.2, 0x9A7B45, 5, Trait.CLUSTER);
    }

    // =======================================================================
    // ---- ICBM -------------------------------------------------------------
    // =======================================================================
    static {
        // ICBM rows take positions 96 to 120, 25 entries. of(Category.ICBM) returns them in this
        // order, followed by doomsday_d600 from the next block.
        register("rs28_sarmat", "RS-28 Sarmat (Satan II)", "RS-28 Sarmat (\u00abSat\u00e1n II\u00bb)",
                Category.ICBM, Form.MISSILE, 110, 2.2, 0x40464E, 5, Trait.SILO, Trait.MIRV);
        register("r36m2_satan", "R-36M2 Satan", "R-36M2 \u00abSat\u00e1n\u00bb",
                Category.ICBM, Form.MISSILE, 100, 2.0, 0x4A5058, 5, Trait.SILO, Trait.MIRV);
        register("minuteman_iii", "LGM-30G Minuteman III", "LGM-30G Minuteman III",
                Category.ICBM, Form.MISSILE, 70, 1.6, 0xCED5DD, 4, Trait.SILO);
        register("trident_ii", "UGM-133 Trident II", "UGM-133 Trident II",
                Category.ICBM, Form.MISSILE, 76, 1.6, 0x2E3A46, 4, Trait.SUBMARINE, Trait.MIRV);
        register("df41", "DF-41", "DF-41 (lanzador m\u00f3vil)",
                Category.ICBM, Form.MISSILE, 84, 1.8, 0x57604A, 4, Trait.MOBILE, Trait.MIRV);
        register("df5b", "DF-5B", "DF-5B (misil gigante de silo)",
                Category.ICBM, Form.MISSILE, 88, 1.8, 0x5E6650, 4, Trait.SILO);
        register("topol_m", "RT-2PM2 Topol-M", "RT-2PM2 Topol-M",
                Category.ICBM, Form.MISSILE, 72, 1.6, 0x4E5645, 4, Trait.MOBILE);
        register("agm183_arrw", "AGM-183 ARRW", "AGM-183 ARRW (hipers\u00f3nico)",
                Category.ICBM, Form.MISSILE, 44, 1.0, 0x9AA2AA, 3, Trait.HYPERSONIC, Trait.MOBILE);
        register("avangard", "Avangard Glide Vehicle", "Avangard (planador hipers\u00f3nico)",
                Category.ICBM, Form.CONE, 68, 1.4, 0xB03A2A, 5, Trait.HYPERSONIC, Trait.SILO);
        register("tomahawk_nuclear", "BGM-109 Tomahawk Nuclear", "BGM-109 Tomahawk nuclear",
                Category.ICBM, Form.MISSILE, 40, 1.0, 0x6F7A6A, 3, Trait.CRUISE, Trait.MOBILE);
        register("kh102", "Kh-102 Cruise Missile", "Kh-102 (misil de crucero)",
                Category.ICBM, Form.MISSILE, 46, 1.1, 0x6B7482, 3, Trait.CRUISE, Trait.MOBILE);
        register("poseidon_status6", "Poseidon Status-6 Torpedo", "Poseidon Status-6 (torpedo dron)",
                Category.ICBM, Form.TORPEDO, 120, 3.0, 0x1B4F6B, 5, Trait.TSUNAMI, Trait.SUBMARINE);
        register("peacekeeper", "LGM-118 Peacekeeper", "LGM-118 Peacekeeper",
                Category.ICBM, Form.MISSILE, 86, 1.8, 0xD5DCE4, 5, Trait.SILO, Trait.MIRV);
        register("ur100n", "UR-100N", "UR-100N",
                Category.ICBM, Form.MISSILE, 74, 1.6, 0x525A62, 4, Trait.SILO);
        register("layner", "R-29RMU2 Layner", "R-29RMU2 Layner",
                Category.ICBM, Form.MISSILE, 70, 1.6, 0x334049, 4, Trait.SUBMARINE, Trait.MIRV);
        register("jl3", "JL-3 SLBM", "JL-3 SLBM",
                Category.ICBM, Form.MISSILE, 72, 1.6, 0x2F4A3E, 4, Trait.SUBMARINE);
        register("m51", "M51 SLBM", "M51 SLBM",
                Category.ICBM, Form.MISSILE, 74, 1.6, 0x3A4A5A, 4, Trait.SUBMARINE, Trait.MIRV);
        register("jericho_iii", "Jericho III", "Jericho III",
                Category.ICBM, Form.MISSILE, 64, 1.4, 0x8A8467, 4, Trait.MOBILE);
        register("agni_v", "Agni-V", "Agni-V",
                Category.ICBM, Form.MISSILE, 66, 1.4, 0xB5813C, 4, Trait.MOBILE);
        register("hwasong17", "Hwasong-17", "Hwasong-17 (el mayor misil sobre cami\u00f3n)",
                Category.ICBM, Form.MISSILE, 92, 1.9, 0x3E4A3A, 5, Trait.MOBILE, Trait.MIRV);
        register("hwasong18", "Hwasong-18", "Hwasong-18",
                Category.ICBM, Form.MISSILE, 80, 1.7, 0x46523F, 4, Trait.MOBILE);
        register("zircon", "3M22 Zircon", "Zircon hipers\u00f3nico",
                Category.ICBM, Form.MISSILE, 42, 1.0, 0x7E8C99, 3, Trait.HYPERSONIC, Trait.CRUISE);
        register("burevestnik", "9M730 Burevestnik", "Burevestnik (propulsi\u00f3n nuclear)",
                Category.ICBM, Form.MISSILE, 58, 4.0, 0x6C8442, 5, Trait.CRUISE, Trait.DIRTY);
        register("titan_iv", "Titan IV ICBM", "Titan IV ICBM",
                Category.ICBM, Form.MISSILE, 96, 2.0, 0xE4E8EC, 5, Trait.SILO);
        register("fobs_orbital", "FOBS Orbital Missile", "Misil orbital FOBS",
                Category.ICBM, Form.MISSILE, 90, 1.9, 0x2B3140, 5, Trait.ORBITAL, Trait.SILO);
    }

    // =======================================================================
    // ---- Doomsday ICBM and CATACLYSM --------------------------------------
    // =======================================================================
    static {
        // Although it sits in this block, this row is Category.ICBM, at position 121. In each of
        // these four rows the figure in the Spanish name is twice blastDiameter, for example 600
        // against 300.
        register("doomsday_d600", "Doomsday ICBM D-600", "Misil del Juicio Final D-600 (600\u00d7600)",
                Category.ICBM, Form.MISSILE, 300, 3.0, 0x5E2323, 5);
        // These three rows, at positions 122 to 124, are the only Category.CATACLYSM entries.
        // of(Category.CATACLYSM) therefore returns exactly horizon_n500, titan_t750 and
        // oblivion_g1000, in that order.
        register("horizon_n500", "Horizon N-500 Area Bomb", "Bomba de \u00e1rea Horizonte N-500 (500\u00d7500)",
                Category.CATACLYSM, Form.SPHERE, 250, 3.0, 0xCFC6A6, 5);
        register("titan_t750", "Continental Titan T-750", "Tit\u00e1n Continental T-750 (750\u00d7750)",
                Category.CATACLYSM, Form.CYLINDER, 375, 3.5, 0x7D858E, 5);
        register("oblivion_g1000", "Oblivion G-1000", "Aniquilador G-1000 (1000\u00d71000)",
                Category.CATACLYSM, Form.SPHERE, 500, 4.0, 0x2C3038, 5);
    }

    // =======================================================================
    // ---- CORRUPTED --------------------------------------------------------
    // =======================================================================
    static {
        // The twenty-five CorruptArsenal tiers as missiles, then its nine bombs in their own form.
        // A bomb rates its parent tier's radius, since CorruptBlast opens the parent's field.
        for (CorruptArsenal.Spec s : CorruptArsenal.all())
            register(s.id(), s.en(), s.es(), Category.CORRUPTED, Form.MISSILE,
                    s.baseRadius(), 3.0, s.primary(), 5, Trait.CORRUPTED);
        // Form.valueOf needs b.form() to match an enum constant name exactly. Otherwise it throws
        // IllegalArgumentException and, inside this static block, class initialisation fails.
        // Every corrupted row, missile or bomb, gets fallout 3.0, tier 5 and the single CORRUPTED
        // trait. Each bomb copies both baseRadius and primary from b.spec().
        for (CorruptArsenal.Bomb b : CorruptArsenal.bombs())
            register(b.id(), b.en(), b.es(), Category.CORRUPTED, Form.valueOf(b.form()),
                    b.spec().baseRadius(), 3.0, b.spec().primary(), 5, Trait.CORRUPTED);
    }

    // Special variants that are not part of the main catalogue.
    public static final Warhead WORLD_BREAKER = new Warhead(
            "world_breaker_missile", "World Breaker Missile", "Misil Rompemundos",
            Category.ICBM, Form.MISSILE, 48, 1.0, 0xB0B7BF, 4, Set.of());

    /**
     * Built with the Warhead constructor rather than register, so it is in neither LIST nor BY_ID,
     * and all(), bombs(), missiles() and of() never return it. Its blastDiameter of 500 equals
     * that of oblivion_g1000. These two constants are initialised after every static block,
     * following source order.
     */
    public static final Warhead HEAVY_LAUNCH = new Warhead(
            "colossus_payload", "Colossus Payload", "Carga del Colossus",
            Category.ICBM, Form.MISSILE, 500, 3.0, 0xD9D2C0, 5, Set.of(Trait.PHASED));

    // =======================================================================
    // ---- Accessors -------------------------------------------------------
    // =======================================================================

    /** The complete catalogue (the special variants are not included). */
    public static List<Warhead> all() {
        // Returns a read-only view over LIST rather than a copy, so callers see registration order
        // and get UnsupportedOperationException on any change. Nothing in this class adds to LIST
        // after initialisation, so the view's contents stay fixed.
        return Collections.unmodifiableList(LIST);
    }

    /**
     * Keeps the entries for which isMissile is false, in registration order. Each call scans the
     * whole list again and builds a new list, and Stream.toList makes that list unmodifiable.
     */
    public static List<Warhead> bombs() {
        return LIST.stream().filter(w -> !w.isMissile()).toList();
    }

    /**
     * Uses the opposite test from bombs(), so every catalogue entry lands in exactly one of the
     * two lists, and together they hold all of LIST.
     */
    public static List<Warhead> missiles() {
        return LIST.stream().filter(Warhead::isMissile).toList();
    }

    public static List<Warhead> of(Category category) {
        // Enum constants are compared by reference. A category with no rows yields an empty list,
        // and so does null, since every registered row carries a non-null Category.
        return LIST.stream().filter(w -> w.category() == category).toList();
    }

    /** Looks up a warhead by id, also the heavy launch payload and custom designs. */
    public static Warhead byId(String id) {
        // This check runs before the map lookup, so HEAVY_LAUNCH is the only special variant
        // findable by id. A null id fails this equals, and LinkedHashMap.get(null) then returns
        // null, so byId(null) yields null rather than throwing. Unknown ids also yield null, and
        // so do malformed custom ids.
        if (HEAVY_LAUNCH.id().equals(id)) return HEAVY_LAUNCH;
        // Custom ids are handled before BY_ID, so a custom id is never looked up in the catalogue
        // map. The result is whatever CustomDesign.warhead returns for it.
        if (CustomDesign.isCustom(id)) return CustomDesign.warhead(id);
        // Plain catalogue ids resolve here. WORLD_BREAKER's id was never put into BY_ID, so this
        // lookup cannot return that constant.
        return BY_ID.get(id);
    }

    /** Lookup by id with a fallback for unknown ids. */
    public static Warhead byIdOrDefault(String id, Warhead fallback) {
        // All resolution goes through byId, so the heavy launch payload and custom designs resolve
        // here the same way they do there.
        Warhead found = byId(id);
        // The fallback is returned on every miss, meaning any id for which byId gives null.
        // Passing null as the fallback makes this behave exactly like byId.
        return found != null ? found : fallback;
    }
}
