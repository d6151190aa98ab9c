// Stand-in of the Fabric loader: reads fabric.mod.json from the class path and runs the mods' entrypoints.
package net.fabricmc.loader.impl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

/** As the loader does: every "main" entrypoint of every mod, then every "client" one. */
public final class ModEntrypoints {

    private static boolean mainDone;
    private static boolean clientDone;

    private ModEntrypoints() {
    }

    /** The parsed fabric.mod.json files on the class path, in class path order. */
    public static List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            ClassLoader cl = ModEntrypoints.class.getClassLoader();
            Enumeration<URL> files = cl.getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
        return mods;
    }

    /** The class names a mod lists under {@code entrypoints.<key>} (plain strings or {"value": ...}). */
    static List<String> entrypoints(JsonObject mod, String key) {
        List<String> names = new ArrayList<>();
        if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(key)) {
            return names;
        }
        for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
            names.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return names;
    }

    /** Runs every "main" entrypoint once. */
    public static synchronized void runMain() {
        if (mainDone) {
            return;
        }
        mainDone = true;
        for (JsonObject mod : mods()) {
            for (String name : entrypoints(mod, "main")) {
                create(name, ModInitializer.class).onInitialize();
            }
        }
    }

    /** Runs every "client" entrypoint once (after the "main" ones). */
    public static synchronized void runClient() {
        runMain();
        if (clientDone) {
            return;
        }
        clientDone = true;
        for (JsonObject mod : mods()) {
            for (String name : entrypoints(mod, "client")) {
                create(name, ClientModInitializer.class).onInitializeClient();
            }
        }
    }

    private static <T> T create(String name, Class<T> type) {
        try {
            Class<?> c = Class.forName(name, true, ModEntrypoints.class.getClassLoader());
            return type.cast(c.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entrypoint " + name, e);
        }
    }
}
