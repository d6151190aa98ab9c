/*
 * Registers the mod's sound events, each through the private register helper. The helper passes
 * one name to Platform.register and, inside a supplier, to SoundEvent.createVariableRangeEvent.
 * Every public field is assigned during class initialization, in declaration order. The file holds
 * no other state.
 */
package com.alletia.registry;

import com.alletia.AlleTiaMod;
import com.alletia.platform.Platform;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;

/** Sound event registrations. */
public final class ModSounds {

    /**
     * The same name serves as the registry name and, through AlleTiaMod.id, as the event's
     * location, so the two can't drift apart. A variable-range event has no fixed audible
     * distance. It is 16 blocks at volume 1 or below and 16 times the volume above that, so volume
     * 4 carries 64 blocks.
     */
    private static RegEntry<SoundEvent> register(String name) {
        // The lambda captures name, so the location is built from the same string whenever the
        // supplier runs. The SoundEvent is created only then, not when register returns.
        return Platform.register(Registries.SOUND_EVENT, name,
                () -> SoundEvent.createVariableRangeEvent(AlleTiaMod.id(name)));
    }

    /**
     * Each string here becomes a registry name. Names must stay unique within the file, and
     * renaming one changes both the registry name and the location built from it.
     */
    public static final RegEntry<SoundEvent> COUNTDOWN_SIREN = register("countdown_siren");
    public static final RegEntry<SoundEvent> NUKE_EXPLODE = register("nuke_explode");
    public static final RegEntry<SoundEvent> NUKE_DISTANT = register("nuke_distant");
    public static final RegEntry<SoundEvent> NUKE_IMPACT = register("nuke_impact");
    public static final RegEntry<SoundEvent> TINNITUS = register("tinnitus");
    public static final RegEntry<SoundEvent> MISSILE_LAUNCH = register("missile_launch");
    public static final RegEntry<SoundEvent> MISSILE_FLIGHT = register("missile_flight");
    public static final RegEntry<SoundEvent> GEIGER_CLICK = register("geiger_click");
    public static final RegEntry<SoundEvent> WARHEAD_ARM = register("warhead_arm");
    public static final RegEntry<SoundEvent> BLAST_DOOR = register("blast_door");
    public static final RegEntry<SoundEvent> SILO_HATCH = register("silo_hatch");
    public static final RegEntry<SoundEvent> CONSOLE_CONFIRM = register("console_confirm");
    /**
     * TSUNAMI and TSUNAMI_ROAR, further down, are two separate events with separate names.
     */
    public static final RegEntry<SoundEvent> TSUNAMI = register("tsunami");
    public static final RegEntry<SoundEvent> EMP_PULSE = register("emp_pulse");
    public static final RegEntry<SoundEvent> SUIT_BREATH = register("suit_breath");
    public static final RegEntry<SoundEvent> DEBRIS_IMPACT = register("debris_impact");
    public static final RegEntry<SoundEvent> LAUNCHER_SIREN = register("launcher_siren");
    public static final RegEntry<SoundEvent> LAUNCHER_IGNITION = register("launcher_ignition");
    public static final RegEntry<SoundEvent> LAUNCHER_SERVO = register("launcher_servo");
    public static final RegEntry<SoundEvent> TERMINAL_BEEP = register("terminal_beep");
    public static final RegEntry<SoundEvent> AIR_RAID_SIREN = register("air_raid_siren");
    public static final RegEntry<SoundEvent> ASSEMBLY_SERVO = register("assembly_servo");
    public static final RegEntry<SoundEvent> ASSEMBLY_WELD = register("assembly_weld");
    public static final RegEntry<SoundEvent> ASSEMBLY_CLANK = register("assembly_clank");
    public static final RegEntry<SoundEvent> ASSEMBLY_DONE = register("assembly_done");
    public static final RegEntry<SoundEvent> ASSEMBLY_ERROR = register("assembly_error");
    public static final RegEntry<SoundEvent> SHELL_WHISTLE = register("shell_whistle");
    public static final RegEntry<SoundEvent> TANK_CANNON = register("tank_cannon");
    public static final RegEntry<SoundEvent> ARTILLERY_FIRE = register("artillery_fire");
    public static final RegEntry<SoundEvent> BOMB_RELEASE = register("bomb_release");
    public static final RegEntry<SoundEvent> BOMBER_ENGINE = register("bomber_engine");
    public static final RegEntry<SoundEvent> DIESEL_ENGINE = register("diesel_engine");
    public static final RegEntry<SoundEvent> TURBINE_ENGINE = register("turbine_engine");
    public static final RegEntry<SoundEvent> VACUUM_IMPLOSION = register("vacuum_implosion");
    public static final RegEntry<SoundEvent> SHRAPNEL = register("shrapnel");
    /**
     * This is the last of the general events. The corrupt group below is registered through the
     * same helper.
     */
    public static final RegEntry<SoundEvent> TSUNAMI_ROAR = register("tsunami_roar");

    // --- Corrupt ---
    public static final RegEntry<SoundEvent> CORRUPT_BOOM = register("corrupt_boom");
    /**
     * The corrupt events differ from the others only by their corrupt_ prefix and their grouping.
     * They use the same variable-range creation.
     */
    public static final RegEntry<SoundEvent> CORRUPT_CHOIR = register("corrupt_choir");
    public static final RegEntry<SoundEvent> CORRUPT_GLITCH = register("corrupt_glitch");
    public static final RegEntry<SoundEvent> CORRUPT_HUM = register("corrupt_hum");
    public static final RegEntry<SoundEvent> CORRUPT_ALARM = register("corrupt_alarm");
    public static final RegEntry<SoundEvent> CORRUPT_VOICE = register("corrupt_voice");
    public static final RegEntry<SoundEvent> CORRUPT_LAUGH = register("corrupt_laugh");

    /**
     * The private constructor prevents instantiation, since the class only holds static entries
     * and its helper.
     */
    private ModSounds() {}
}
