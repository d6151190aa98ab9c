// Stand-in of the Fabric loader: the java agent that applies the mod's mixins with sponge-mixin.
package net.fabricmc.loader.impl.launch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Started with {@code -javaagent:stubs.jar}. Boots sponge-mixin, adds the mixin configs every
 * {@code fabric.mod.json} on the class path names, moves the environment to INIT then DEFAULT,
 * and passes game ({@code net.minecraft}, {@code com.mojang}) and mod classes through the mixin
 * transformer as they are loaded.
 */
public final class MixinAgent {

    private static final String[] TRANSFORMED = { "net/minecraft/", "com/mojang/", "com/alletia/" };

    private static volatile IMixinTransformer transformer;

    private MixinAgent() {
    }

    /** True once the agent has booted sponge-mixin in this JVM. */
    public static boolean isActive() {
        return transformer != null;
    }

    public static void premain(String args, Instrumentation inst) {
        start(inst);
    }

    public static void agentmain(String args, Instrumentation inst) {
        start(inst);
    }

    private static synchronized void start(Instrumentation inst) {
        if (transformer != null) {
            return;
        }
        MixinBootstrap.init();
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        // One process holds both the server and the headless client, so client mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        if (StandInMixinService.transformerFactory == null) {
            throw new IllegalStateException("sponge-mixin offered no transformer factory to the stand-in service");
        }
        transformer = StandInMixinService.transformerFactory.createTransformer();
        inst.addTransformer(new Transformer());
    }

    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method m = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            m.setAccessible(true);
            m.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot move the mixin environment to " + phase, e);
        }
    }

    /** The "mixins" entries of every fabric.mod.json on the class path (plain names or {"config": ...}). */
    static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> files = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                try (InputStream in = url.openStream()) {
                    JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    if (!mod.has("mixins")) {
                        continue;
                    }
                    for (JsonElement e : mod.getAsJsonArray("mixins")) {
                        if (e.isJsonPrimitive()) {
                            configs.add(e.getAsString());
                        } else if (e.isJsonObject() && e.getAsJsonObject().has("config")) {
                            configs.add(e.getAsJsonObject().get("config").getAsString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read fabric.mod.json", e);
        }
        return configs;
    }

    private static boolean transformed(String internalName) {
        for (String prefix : TRANSFORMED) {
            if (internalName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                ProtectionDomain domain, byte[] bytes) {
            if (loader == null || className == null || redefined != null) {
                return null;
            }
            String name = className.replace('/', '.');
            StandInMixinService.LOADED.add(name);
            if (!transformed(className)) {
                return null;
            }
            try {
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                return out == bytes ? null : out;
            } catch (Throwable t) {
                // The JVM drops a transformer's exception silently; say it aloud.
                System.err.println("[mixin] transforming " + name + " failed:");
                t.printStackTrace();
                return null;
            }
        }
    }
}
