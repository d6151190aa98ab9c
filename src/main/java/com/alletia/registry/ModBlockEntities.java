/*
 * Registers each block entity type of the mod under Registries.BLOCK_ENTITY_TYPE through
 * Platform.register. Each type is built by a supplier, so its ModBlocks or ModArsenal block
 * lookups run only when Platform invokes that supplier. Every type is bound through
 * Compat.blockEntityType to the blocks that may host it.
 */
package com.alletia.registry;

import com.alletia.Compat;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.block.entity.NukeBlockEntity;
import com.alletia.platform.Platform;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ModBlockEntities {
    private ModBlockEntities() {}

    /**
     * Bound only to ModBlocks.NUKE_BLOCK and registered under the name nuke.
     */
    @SuppressWarnings("unchecked")
    public static final RegEntry<BlockEntityType<NukeBlockEntity>> NUKE =
            Platform.register(Registries.BLOCK_ENTITY_TYPE, "nuke", () ->
                    Compat.blockEntityType(NukeBlockEntity::new, ModBlocks.NUKE_BLOCK.get()));

    /**
     * Bound only to ModBlocks.LAUNCH_PAD.
     */
    @SuppressWarnings("unchecked")
    public static final RegEntry<BlockEntityType<LaunchPadBlockEntity>> LAUNCH_PAD =
            Platform.register(Registries.BLOCK_ENTITY_TYPE, "launch_pad", () ->
                    Compat.blockEntityType(LaunchPadBlockEntity::new, ModBlocks.LAUNCH_PAD.get()));

    /**
     * Bound to every form block in ModArsenal.BOMB_BLOCKS. Calling bombBlocks() loads ModArsenal
     * if needed and resolves each entry with get(), so those blocks must be registered by the time
     * this supplier runs.
     */
    @SuppressWarnings("unchecked")
    public static final RegEntry<BlockEntityType<com.alletia.block.entity.BombBlockEntity>> BOMB =
            Platform.register(Registries.BLOCK_ENTITY_TYPE, "bomb", () ->
                    Compat.blockEntityType(com.alletia.block.entity.BombBlockEntity::new,
                            ModArsenal.bombBlocks().toArray(new Block[0])));

    // Launch system: one block entity type per block.
    @SuppressWarnings("unchecked")
    public static final RegEntry<BlockEntityType<com.alletia.block.entity.LaunchComplexBlockEntity>> LAUNCH_COMPLEX =
            Platform.register(Registries.BLOCK_ENTITY_TYPE, "launch_complex", () ->
                    Compat.blockEntityType(com.alletia.block.entity.LaunchComplexBlockEntity::new,
                            ModBlocks.LAUNCH_COMPLEX_CORE.get()));

    /**
     * Bound to ModBlocks.LAUNCH_CONSOLE; ModNetwork.handleAction looks up this block entity by
     * position.
     */
    @SuppressWarnings("unchecked")
    public static final RegEntry<BlockEntityType<com.alletia.block.entity.LaunchConsoleBlockEntity>> LAUNCH_CONSOLE =
            Platform.register(Registries.BLOCK_ENTITY_TYPE, "launch_console", () ->
                    Compat.blockEntityType(com.alletia.block.entity.LaunchConsoleBlockEntity::new,
                            ModBlocks.LAUNCH_CONSOLE.get()));

    /**
     * Bound to ModBlocks.MISSILE_LAUNCHER; ModNetwork.handleLauncher expects this type at the
     * commanded position.
     */
    @SuppressWarnings("unchecked")
    public static final RegEntry<BlockEntityType<com.alletia.block.entity.MissileLauncherBlockEntity>> MISSILE_LAUNCHER =
            Platform.register(Registries.BLOCK_ENTITY_TYPE, "missile_launcher", () ->
                    Compat.blockEntityType(com.alletia.block.entity.MissileLauncherBlockEntity::new,
                            ModBlocks.MISSILE_LAUNCHER.get()));

    /**
     * Bound only to ModBlocks.AIR_RAID_SIREN.
     */
    @SuppressWarnings("unchecked")
    public static final RegEntry<BlockEntityType<com.alletia.block.entity.AirRaidSirenBlockEntity>> AIR_RAID_SIREN =
            Platform.register(Registries.BLOCK_ENTITY_TYPE, "air_raid_siren", () ->
                    Compat.blockEntityType(com.alletia.block.entity.AirRaidSirenBlockEntity::new,
                            ModBlocks.AIR_RAID_SIREN.get()));

    /**
     * Bound only to ModBlocks.MISSILE_DEFENSE.
     */
    @SuppressWarnings("unchecked")
    public static final RegEntry<BlockEntityType<com.alletia.block.entity.MissileDefenseBlockEntity>> MISSILE_DEFENSE =
            Platform.register(Registries.BLOCK_ENTITY_TYPE, "missile_defense", () ->
                    Compat.blockEntityType(com.alletia.block.entity.MissileDefenseBlockEntity::new,
                            ModBlocks.MISSILE_DEFENSE.get()));

    /**
     * Bound to ModBlocks.ASSEMBLY_TABLE; ModNetwork.handleAssembly ignores positions that do not
     * hold this type.
     */
    @SuppressWarnings("unchecked")
    public static final RegEntry<BlockEntityType<com.alletia.block.entity.AssemblyTableBlockEntity>> ASSEMBLY_TABLE =
            Platform.register(Registries.BLOCK_ENTITY_TYPE, "assembly_table", () ->
                    Compat.blockEntityType(com.alletia.block.entity.AssemblyTableBlockEntity::new,
                            ModBlocks.ASSEMBLY_TABLE.get()));
}
