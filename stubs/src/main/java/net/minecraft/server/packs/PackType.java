// Stand-in of Minecraft: the kinds of resource packs (client assets, server data).
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
