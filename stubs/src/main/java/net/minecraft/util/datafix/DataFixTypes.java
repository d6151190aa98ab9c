// Stand-in of Minecraft: the kinds of saved data that data fixers upgrade (no fixing here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
