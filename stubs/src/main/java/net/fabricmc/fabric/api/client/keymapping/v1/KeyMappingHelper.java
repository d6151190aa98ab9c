// Stand-in of Fabric API: registration of mod key mappings and the key a mapping is bound to.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {

    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {}

    /** Adds a mod key mapping to the game's key mappings (the options' list); a mapping is added once. */
    public static synchronized KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        if (keyMapping == null)
            throw new IllegalArgumentException("No key mapping given");
        for (KeyMapping k : REGISTERED)
            if (k == keyMapping)
                throw new IllegalArgumentException("Key mapping registered twice: " + keyMapping);
        REGISTERED.add(keyMapping);
        return keyMapping;
    }

    /** Every mod key mapping registered so far, in order. */
    public static List<KeyMapping> registered() {
        return List.copyOf(REGISTERED);
    }

    /** The key the player bound the mapping to (which may differ from its default). */
    public static InputConstants.Key getBoundKeyOf(KeyMapping keyMapping) {
        try {
            return (InputConstants.Key) boundKeyField().get(keyMapping);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read the bound key of " + keyMapping, e);
        }
    }

    private static volatile Field boundKey;

    private static Field boundKeyField() {
        Field f = boundKey;
        if (f == null) {
            try {
                f = KeyMapping.class.getDeclaredField("key");
                f.setAccessible(true);
            } catch (NoSuchFieldException e) {
                throw new IllegalStateException("KeyMapping has no bound key field 'key'", e);
            }
            boundKey = f;
        }
        return f;
    }
}
