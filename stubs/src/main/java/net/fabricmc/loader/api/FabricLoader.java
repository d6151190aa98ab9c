// Stand-in of the Fabric loader: the loader's view of the running game (its folders).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FabricLoader {

    /** System property naming the folder the game runs in (used when {@link #setGameDir} was not called). */
    public static final String GAME_DIR_PROPERTY = "alletia.gameDir";

    private static final FabricLoader INSTANCE = new FabricLoader();

    private static volatile Path gameDir;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the folder the game runs in. The start calls this before any entrypoint runs; tests pass
     * their own temporary folder. Without it the folder is the system property
     * {@value #GAME_DIR_PROPERTY}, else {@code run/} under the working directory.
     */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    /** The folder the game runs in. */
    public Path getGameDir() {
        Path dir = gameDir;
        if (dir == null) {
            String prop = System.getProperty(GAME_DIR_PROPERTY);
            dir = Paths.get(prop != null && !prop.isEmpty() ? prop : "run").toAbsolutePath().normalize();
        }
        return dir;
    }

    /** {@code config/} under the game folder; created when missing, as the loader does at start-up. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the config folder " + dir, e);
        }
        return dir;
    }
}
