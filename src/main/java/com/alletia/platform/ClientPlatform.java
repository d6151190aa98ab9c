package com.alletia.platform;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.world.level.block.Block;

/**
 * Client-side loader plumbing, Fabric branch: key bindings and render layers.
 */
public final class ClientPlatform {

    /** Every key binding created through {@link #drivingKey}. */
    public static final List<KeyMapping> DRIVING_KEYS = new ArrayList<>();

    private ClientPlatform() {}

    /** The key the player actually bound. */
    public static InputConstants.Key boundKey(KeyMapping key) {
        // This is the player's binding, which can differ from the default code given to
        // drivingKey.
        return KeyMappingHelper.getBoundKeyOf(key);
    }

    public static KeyMapping drivingKey(String name, InputConstants.Type type, int code,
                                        KeyMapping.Category category) {
        KeyMapping key = new KeyMapping(name, type, code, category);
        DRIVING_KEYS.add(key);
        // Rebuilds the vanilla key lookup so the new binding responds without a restart.
        KeyMapping.resetMapping();
        return key;
    }

    /**
     * No-op on Fabric.
     */
    public static void setRenderLayer(Block block, boolean translucent) {}
}
