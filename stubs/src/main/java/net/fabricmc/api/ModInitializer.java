// Stand-in of the Fabric loader: the common ("main") entrypoint a mod declares in fabric.mod.json.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    /** Called once by the loader, on client and server, before the game starts. */
    void onInitialize();
}
