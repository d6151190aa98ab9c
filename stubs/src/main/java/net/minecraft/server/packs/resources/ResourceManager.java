// Stand-in of Minecraft: access to the loaded resource packs (the mod's reload listener only receives it).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
