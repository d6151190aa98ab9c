// Stand-in of Minecraft: the vanilla damage types, registered with their tags in the damage type registry.
package net.minecraft.world.damagesource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/**
 * In vanilla, DamageTypes only holds resource keys, and the damage types come from data packs into
 * a dynamic registry. Here each type is built and registered, with its tags, in the built-in
 * registries when the class loads.
 */
public final class DamageTypes {
    private static final Map<ResourceKey<DamageType>, Holder<DamageType>> BUILTIN = new HashMap<>();

    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire", "inFire", 0.1F);
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", 0.0F);
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt", "lightningBolt", 0.1F);
    public static final ResourceKey<DamageType> DROWN = register("drown", "drown", 0.0F);
    public static final ResourceKey<DamageType> FALL = register("fall", "fall", 0.0F);
    public static final ResourceKey<DamageType> FLY_INTO_WALL = register("fly_into_wall", "flyIntoWall", 0.0F);
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic", 0.0F);
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill", 0.0F);
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic", 0.0F);
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob", 0.1F);
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player", 0.1F);
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion", 0.1F,
        DamageTypeTags.IS_EXPLOSION);
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player",
        0.1F, DamageTypeTags.IS_EXPLOSION);

    private DamageTypes() {
    }

    @SafeVarargs
    private static ResourceKey<DamageType> register(String name, String msgId, float exhaustion,
            TagKey<DamageType>... tags) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
        DamageType type = new DamageType(msgId, exhaustion);
        @SuppressWarnings("unchecked")
        Registry<DamageType> registry = (Registry<DamageType>) BuiltInRegistries.REGISTRY.getValue(
            Registries.DAMAGE_TYPE.identifier());
        Holder<DamageType> holder = Registry.registerForHolder(registry, key, type);
        for (TagKey<DamageType> tag : tags) {
            registry.bindTag(tag, type);
        }
        BUILTIN.put(key, holder);
        return key;
    }

    private static final Pattern DATA_FILE = Pattern.compile("data/([a-z0-9_.-]+)/damage_type/([a-z0-9_./-]+)\\.json");

    /**
     * Registers the damage types of the data packs (every data/&lt;ns&gt;/damage_type/&lt;path&gt;.json on
     * the class path, as the server loads its data packs at start); ids already registered are kept.
     */
    public static synchronized void loadDataPacks() {
        @SuppressWarnings("unchecked")
        Registry<DamageType> registry = (Registry<DamageType>) BuiltInRegistries.REGISTRY.getValue(
            Registries.DAMAGE_TYPE.identifier());
        ClassLoader loader = DamageTypes.class.getClassLoader();
        TreeSet<String> files = new TreeSet<>();
        try {
            for (URL root : Collections.list(loader.getResources("data"))) {
                if ("file".equals(root.getProtocol())) {
                    File dir = new File(root.toURI());
                    File[] namespaces = dir.listFiles(File::isDirectory);
                    for (File ns : namespaces == null ? new File[0] : namespaces) {
                        File[] types = new File(ns, "damage_type").listFiles((d, n) -> n.endsWith(".json"));
                        for (File f : types == null ? new File[0] : types) {
                            files.add("data/" + ns.getName() + "/damage_type/" + f.getName());
                        }
                    }
                } else if (root.openConnection() instanceof JarURLConnection jc) {
                    jc.setUseCaches(false);
                    try (JarFile jar = jc.getJarFile()) {
                        jar.stream().map(e -> e.getName()).filter(n -> DATA_FILE.matcher(n).matches()).forEach(files::add);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list the damage types of the data packs", e);
        }
        for (String file : files) {
            Matcher m = DATA_FILE.matcher(file);
            if (!m.matches()) {
                continue;
            }
            Identifier id = Identifier.fromNamespaceAndPath(m.group(1), m.group(2));
            if (registry.containsKey(id)) {
                continue;
            }
            try (InputStream in = loader.getResourceAsStream(file);
                 Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                // Only message_id and exhaustion are read. Vanilla's damage type JSON also carries
                // scaling, effects and a death message type, which this stub drops.
                float exhaustion = o.has("exhaustion") ? o.get("exhaustion").getAsFloat() : 0.0F;
                Registry.register(registry, ResourceKey.create(Registries.DAMAGE_TYPE, id),
                    new DamageType(o.get("message_id").getAsString(), exhaustion));
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("bad damage type " + file, e);
            }
        }
    }

    /** The registered holder of a vanilla damage type. */
    static Holder<DamageType> builtin(ResourceKey<DamageType> key) {
        return BUILTIN.get(key);
    }
}
