// Stand-in of Minecraft's client: a named key binding with its held state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Every mapping by name. */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    /** The mappings bound to each key. */
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int code, Category category) {
        this.name = name;
        this.key = type.getOrCreate(code);
        this.category = category;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** A key went down: each mapping bound to it gets one more queued click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.clickCount++;
    }

    /** A key went down or up: each mapping bound to it is held or released. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.setDown(down);
    }

    /** Rebuilds the key-to-mappings table from every mapping's bound key. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL.values()) {
            MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
        }
    }

    public Category getCategory() {
        return category;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Takes one queued click; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    /** Whether both mappings are bound to the same key. */
    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    /** The bound key's name: key.mouse.* or key.keyboard.* (letters, digits, unbound) from the language, else the character or number. */
    public Component getTranslatedKeyMessage() {
        int code = key.getValue();
        if (key.getType() == InputConstants.Type.MOUSE) {
            return Component.translatable("key.mouse." + switch (code) {
                case 0 -> "left";
                case 1 -> "right";
                case 2 -> "middle";
                default -> String.valueOf(code + 1);
            });
        }
        if (code == -1) return Component.translatable("key.keyboard.unknown");
        if (code >= '0' && code <= '9' || code >= 'A' && code <= 'Z') {
            return Component.translatable("key.keyboard." + Character.toLowerCase((char) code));
        }
        if (code >= 33 && code <= 96) return Component.literal(String.valueOf((char) code));
        return Component.literal("Key " + code);
    }

    @Override
    public String toString() {
        return "KeyMapping[" + name + " -> " + key + "]";
    }

    /** A group of key mappings in the controls screen. */
    public record Category(Identifier id) {
        private static final List<Category> SORT_ORDER = new ArrayList<>();
        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = register(Identifier.withDefaultNamespace("gameplay"));
        public static final Category MISC = register(Identifier.withDefaultNamespace("misc"));

        public static Category register(Identifier id) {
            Category category = new Category(id);
            if (SORT_ORDER.contains(category)) throw new IllegalArgumentException("Category '" + id + "' is already registered");
            SORT_ORDER.add(category);
            return category;
        }
    }
}
