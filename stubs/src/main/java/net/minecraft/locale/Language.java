// Stand-in of Minecraft: the en_us translation table, read once from every assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[a-z0-9_.-]+/lang/en_us\\.json");
    private static volatile Language instance;

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                l = instance;
                if (l == null) {
                    l = new Language(load());
                    instance = l;
                }
            }
        }
        return l;
    }

    /** The text for the key, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    /**
     * Merges the en_us.json of every namespace found on the classpath, plus the two always-listed
     * ones, and a file read later wins on a repeated key. Minecraft's default table is read from
     * the minecraft namespace's en_us.json alone.
     */
    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        Set<String> files = new LinkedHashSet<>();
        // Jars without directory entries are not listed below; these namespaces are always asked for.
        files.add("assets/minecraft/lang/en_us.json");
        files.add("assets/alletia/lang/en_us.json");
        try {
            // Every classpath root that has an assets folder: list its namespaces.
            for (URL root : Collections.list(loader.getResources("assets"))) {
                files.addAll(langFilesUnder(root));
            }
        } catch (IOException e) {
            // fall through to what was found
        }
        for (String file : files) {
            try {
                for (URL url : Collections.list(loader.getResources(file))) {
                    read(url, table);
                }
            } catch (IOException e) {
                // an unreadable file adds nothing
            }
        }
        return table;
    }

    private static Set<String> langFilesUnder(URL assetsRoot) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        if ("file".equals(assetsRoot.getProtocol())) {
            File dir;
            try {
                dir = new File(assetsRoot.toURI());
            } catch (java.net.URISyntaxException e) {
                return out;
            }
            File[] namespaces = dir.listFiles(File::isDirectory);
            if (namespaces != null) {
                for (File ns : namespaces) {
                    if (new File(ns, "lang/en_us.json").isFile()) {
                        out.add("assets/" + ns.getName() + "/lang/en_us.json");
                    }
                }
            }
        } else if ("jar".equals(assetsRoot.getProtocol())) {
            URLConnection c = assetsRoot.openConnection();
            if (c instanceof JarURLConnection jc) {
                jc.setUseCaches(false);
                try (JarFile jar = jc.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (LANG_FILE.matcher(name).matches()) {
                            out.add(name);
                        }
                    }
                }
            }
        }
        return out;
    }

    private static void read(URL url, Map<String, String> table) throws IOException {
        try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(r);
            if (root.isJsonObject()) {
                JsonObject o = root.getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Bad language file " + url, e);
        }
    }
}
