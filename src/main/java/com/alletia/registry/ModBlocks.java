/*
 * Declares each of the mod's blocks as a static final registry entry, made by handing Reg.block an
 * id and a supplier that builds the block from a chain of properties started by Props.block(). The
 * block is built inside a lambda, so no block constructor runs while the fields initialize; it
 * runs only when that supplier is called. Fields initialize in declaration order the first time
 * the class is touched, so the Reg.block calls happen in that order. Four blocks compute their
 * light level from a block-state property, so their glow changes with state instead of being
 * fixed.
 */
package com.alletia.registry;

import com.alletia.block.AirRaidSirenBlock;
import com.alletia.block.AssemblyTableBlock;
import com.alletia.block.BlastDoorBlock;
import com.alletia.block.CorruptedBlock;
import com.alletia.block.IrradiatedEarthBlock;
import com.alletia.block.LaunchComplexCoreBlock;
import com.alletia.block.LaunchConsoleBlock;
import com.alletia.block.LaunchPadBlock;
import com.alletia.block.LauncherFrameBlock;
import com.alletia.block.MissileDefenseBlock;
import com.alletia.block.MissileLauncherBlock;
import com.alletia.block.NukeBlock;
import com.alletia.block.ScorchedEarthBlock;
import com.alletia.block.SiloHatchBlock;

import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** All of the mod's blocks: uranium, structure, aftermath, corruption and missile-system blocks. */
public final class ModBlocks {

    /**
     * Ore that drops experience when mined: UniformInt.of(2, 5) picks a whole number from 2 to 5
     * inclusive. In strength(3.5F, 3.0F) the first value is hardness and the second is blast
     * resistance. Because of requiresCorrectToolForDrops, breaking the ore with the wrong tool
     * yields nothing. The light level is a constant 4 for every state, so the ore gives off a
     * faint glow underground.
     */
    public static final RegEntry<Block> URANIUM_ORE = Reg.block("uranium_ore", () ->
            new DropExperienceBlock(UniformInt.of(2, 5), Props.block().mapColor(MapColor.STONE)
                    .strength(3.5F, 3.0F).requiresCorrectToolForDrops()
                    .lightLevel(state -> 4).sound(SoundType.STONE)));

    /**
     * Deepslate variant of the ore above. Hardness rises from 3.5 to 5.0 and the experience range
     * shifts up by one to 3–6. Blast resistance (3.0) and light level (4) stay the same, so both
     * ores glow equally and are equally easy to blast.
     */
    public static final RegEntry<Block> DEEPSLATE_URANIUM_ORE = Reg.block("deepslate_uranium_ore", () ->
            new DropExperienceBlock(UniformInt.of(3, 6), Props.block().mapColor(MapColor.DEEPSLATE)
                    .strength(5.0F, 3.0F).requiresCorrectToolForDrops()
                    .lightLevel(state -> 4).sound(SoundType.DEEPSLATE)));

    /**
     * Storage block. Its light level of 7 is fixed rather than driven by state, and it is brighter
     * than either ore (4). Its blast resistance of 9.0 is three times that of the ores.
     */
    public static final RegEntry<Block> URANIUM_BLOCK = Reg.block("uranium_block", () ->
            new Block(Props.block().mapColor(MapColor.COLOR_GREEN).strength(5.0F, 9.0F)
                    .requiresCorrectToolForDrops().lightLevel(state -> 7).sound(SoundType.METAL)));

    /**
     * Has the highest blast resistance of the building blocks here: 240, against 180 for the blast
     * door and 120 for lead glass. Of those three it is the last to give way to an explosion.
     */
    public static final RegEntry<Block> REINFORCED_CONCRETE = Reg.block("reinforced_concrete", () ->
            new Block(Props.block().mapColor(MapColor.COLOR_LIGHT_GRAY).strength(8.0F, 240.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.STONE)));

    /**
     * Transparent shielding block. noOcclusion keeps it from hiding neighbouring faces, so the
     * world renders through it. The four lambdas that always return false mean mobs never spawn on
     * it, it never conducts redstone, it never suffocates entities inside it and it never blocks
     * view. Without these overrides a full-cube block would take the default solid-block behaviour
     * for conducting and suffocation.
     */
    public static final RegEntry<Block> LEAD_GLASS = Reg.block("lead_glass", () ->
            new Block(Props.block().mapColor(MapColor.COLOR_LIGHT_GRAY).strength(3.0F, 120.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.GLASS).noOcclusion()
                    .isValidSpawn((s, l, p, e) -> false).isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p, b) -> false)));

    /**
     * BlastDoorBlock receives the properties built here. noOcclusion lets neighbouring faces
     * render past its model, and its piston reaction is set to POPPED instead of the default.
     * Hardness 6.0 and resistance 180 place it between lead glass and reinforced concrete in blast
     * resistance.
     */
    public static final RegEntry<BlastDoorBlock> BLAST_DOOR = Reg.block("blast_door", () ->
            new BlastDoorBlock(Props.block().mapColor(MapColor.COLOR_LIGHT_GRAY).strength(6.0F, 180.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
                    .pushReaction(PushReaction.POPPED)));

    /** Burnt ground. */
    public static final RegEntry<ScorchedEarthBlock> SCORCHED_EARTH = Reg.block("scorched_earth", () ->
            new ScorchedEarthBlock(Props.block().mapColor(MapColor.COLOR_BLACK).strength(0.6F)
                    .sound(SoundType.SOUL_SOIL)));

    /** Vitrified ground. */
    public static final RegEntry<IrradiatedEarthBlock> TRINITITE = Reg.block("trinitite", () ->
            new IrradiatedEarthBlock(Props.block().mapColor(MapColor.COLOR_GREEN).strength(1.2F, 4.0F)
                    .sound(SoundType.GLASS), false));

    /** Glowing fallout-contaminated ground. */
    public static final RegEntry<IrradiatedEarthBlock> IRRADIATED_EARTH = Reg.block("irradiated_earth", () ->
            new IrradiatedEarthBlock(Props.block().mapColor(MapColor.COLOR_LIGHT_GREEN).strength(0.8F)
                    .sound(SoundType.GRAVEL).lightLevel(state -> 7).emissiveRendering(state -> true), true));

    // === CORRUPTION FAMILY ====================================================================

    /** Corrupted ground. */
    public static final RegEntry<CorruptedBlock> CORRUPTED_MATTER = Reg.block("corrupted_matter", () ->
            new CorruptedBlock(Props.block().mapColor(MapColor.COLOR_PURPLE).strength(1.5F, 6.0F)
                    .sound(SoundType.SOUL_SOIL).lightLevel(state -> 4), 1));

    /** Corrupted ash. */
    public static final RegEntry<CorruptedBlock> CORRUPTED_ASH = Reg.block("corrupted_ash", () ->
            new CorruptedBlock(Props.block().mapColor(MapColor.COLOR_GRAY).strength(0.5F)
                    .sound(SoundType.SAND), 0));

    /** Crystalline manifestation of corruption; glows brightly. */
    public static final RegEntry<CorruptedBlock> CORRUPT_CRYSTAL = Reg.block("corrupt_crystal", () ->
            new CorruptedBlock(Props.block().mapColor(MapColor.COLOR_MAGENTA).strength(2.0F, 8.0F)
                    .sound(SoundType.AMETHYST).lightLevel(state -> 11), 2));

    /** Very hard, blast-resistant corrupted obelisk. */
    public static final RegEntry<CorruptedBlock> CORRUPT_OBELISK = Reg.block("corrupt_obelisk", () ->
            new CorruptedBlock(Props.block().mapColor(MapColor.COLOR_BLACK).strength(30.0F, 1200.0F)
                    .sound(SoundType.BASALT).lightLevel(state -> 2), 0));

    // === NUCLEAR WEAPONS + ARMED BLOCKS =======================================================

    /** A placed charge; glows while armed. */
    public static final RegEntry<NukeBlock> NUKE_BLOCK = Reg.block("nuke_block", () ->
            new NukeBlock(Props.block().mapColor(MapColor.COLOR_GRAY).strength(4.0F, 12.0F)
                    .sound(SoundType.METAL).lightLevel(state -> state.getValue(NukeBlock.ARMED) ? 10 : 0)));

    /** Charred timber. */
    public static final RegEntry<RotatedPillarBlock> CHARRED_LOG = Reg.block("charred_log", () ->
            new RotatedPillarBlock(Props.block().mapColor(MapColor.COLOR_BLACK).strength(2.0F)
                    .ignitedByLava().sound(SoundType.WOOD)));

    // === MISSILE SYSTEM =======================================================================

    /** Command centre of a launch complex. */
    public static final RegEntry<LaunchComplexCoreBlock> LAUNCH_COMPLEX_CORE = Reg.block("launch_complex_core", () ->
            new LaunchComplexCoreBlock(Props.block().mapColor(MapColor.COLOR_RED).strength(5.0F, 60.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).lightLevel(state -> 7)));

    /** Launch console; glows brighter while active. */
    public static final RegEntry<LaunchConsoleBlock> LAUNCH_CONSOLE = Reg.block("launch_console", () ->
            new LaunchConsoleBlock(Props.block().mapColor(MapColor.COLOR_GRAY).strength(4.0F, 30.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
                    .lightLevel(state -> state.getValue(LaunchConsoleBlock.ACTIVE) ? 12 : 6)));

    /** Missile silo hatch. */
    public static final RegEntry<SiloHatchBlock> SILO_HATCH = Reg.block("silo_hatch", () ->
            new SiloHatchBlock(Props.block().mapColor(MapColor.COLOR_LIGHT_GRAY).strength(6.0F, 120.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()));

    /** Launch pad. */
    public static final RegEntry<LaunchPadBlock> LAUNCH_PAD = Reg.block("launch_pad", () ->
            new LaunchPadBlock(Props.block().mapColor(MapColor.COLOR_GRAY).strength(5.0F, 60.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()));

    /** Missile launcher; cannot be pushed by pistons. */
    public static final RegEntry<MissileLauncherBlock> MISSILE_LAUNCHER = Reg.block("missile_launcher", () ->
            new MissileLauncherBlock(Props.block().mapColor(MapColor.COLOR_GREEN).strength(6.0F, 80.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
                    .pushReaction(PushReaction.IMMOVEABLE)));

    /** Launcher scaffold; has no loot table. */
    public static final RegEntry<LauncherFrameBlock> LAUNCHER_FRAME = Reg.block("launcher_frame", () ->
            new LauncherFrameBlock(Props.block().mapColor(MapColor.COLOR_GREEN).strength(6.0F, 80.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
                    .noLootTable().pushReaction(PushReaction.IMMOVEABLE)));

    // === DEFENCE ==============================================================================

    /** Air-raid siren; lights up while sounding. */
    public static final RegEntry<AirRaidSirenBlock> AIR_RAID_SIREN = Reg.block("air_raid_siren", () ->
            new AirRaidSirenBlock(Props.block().mapColor(MapColor.COLOR_RED).strength(3.5F, 12.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
                    .lightLevel(state -> state.getValue(AirRaidSirenBlock.SOUNDING) ? 9 : 0)));

    /** Missile defence battery; lights up when ready. */
    public static final RegEntry<MissileDefenseBlock> MISSILE_DEFENSE = Reg.block("missile_defense", () ->
            new MissileDefenseBlock(Props.block().mapColor(MapColor.COLOR_GRAY).strength(5.0F, 30.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
                    .lightLevel(state -> state.getValue(MissileDefenseBlock.READY) ? 7 : 0)));

    // === CRAFTING =============================================================================

    /** Crafting bench for missile assembly. */
    public static final RegEntry<AssemblyTableBlock> ASSEMBLY_TABLE = Reg.block("assembly_table", () ->
            new AssemblyTableBlock(Props.block().mapColor(MapColor.METAL).strength(5.0F, 12.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
                    .lightLevel(state -> 4)));

    /**
     * Private constructor: the class only holds static entries and is never instantiated. Reading
     * any single field, for example ModBlocks.NUKE_BLOCK, initializes the whole class. That runs
     * every Reg.block call above at once, not just the one for the field that was read.
     */
    private ModBlocks() {}
}
