/*
 * Defines the vehicle key mappings, all registered through the platform driving-key helper under
 * one shared category, and gathers them in one list for code that handles every vehicle key at
 * once. The driving tick consumes clicks on these keys and then calls drainVanillaClicks, so that
 * a press does not also queue up an action on another mapping bound to the same key.
 */
package com.alletia.client.vehicle;

import com.mojang.blaze3d.platform.InputConstants;
import com.alletia.AlleTiaMod;
import com.alletia.platform.ClientPlatform;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Key mappings for vehicle commands, in their own category.
 */
public final class VehicleKeys {

    private VehicleKeys() {
    }

    public static final KeyMapping.Category CATEGORY =
        KeyMapping.Category.register(AlleTiaMod.id("vehicles"));

    public static final KeyMapping FIRE = ClientPlatform.drivingKey(
        "key.alletia.fire",
        InputConstants.Type.MOUSE,
        1,
        CATEGORY
    );

    public static final KeyMapping PRIMARY = key("primary", 10);

    public static final KeyMapping SECONDARY = key("secondary", 5);

    public static final KeyMapping PANEL = key("panel", 25);

    public static final KeyMapping HANDLING = key("handling", 11);

    public static final KeyMapping CINEMATIC = key("cinematic", 6);

    /**
     * Every vehicle mapping must be listed here, because the conflict drain and the not-driving
     * reset work only on the keys in this list.
     */
    public static final List<KeyMapping> ALL = List.of(FIRE, PRIMARY, SECONDARY, PANEL, HANDLING, CINEMATIC);

    private static KeyMapping key(String name, int key) {
        return ClientPlatform.drivingKey(
            "key.alletia." + name,
            InputConstants.Type.KEYBOARD,
            key,
            CATEGORY
        );
    }

    /**
     * Discards clicks queued on other bound key mappings that share a key with
     * one of the vehicle keys.
     */
    public static void drainVanillaClicks(Minecraft minecraft) {
        for (KeyMapping vanilla : minecraft.options.keyMappings) {
            // Mappings in the vehicle category are skipped so that vehicle keys never drain each
            // other's clicks, and unbound mappings are skipped as well.
            if (vanilla.getCategory().equals(CATEGORY) || vanilla.isUnbound())
                continue;
            for (KeyMapping ours : ALL)
                if (ClientPlatform.boundKey(vanilla).equals(ClientPlatform.boundKey(ours)))
                    while (vanilla.consumeClick()) {
                    }
        }
    }
}
