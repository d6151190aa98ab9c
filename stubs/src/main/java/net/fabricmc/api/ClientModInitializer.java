// Stand-in of the Fabric loader: the "client" entrypoint a mod declares in fabric.mod.json.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    /** Called once by the loader on the client, after every "main" entrypoint. */
    void onInitializeClient();
}
