// Stand-in of Minecraft: the kinds of saved data that data fixers upgrade (no fixing here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    SAVED_DATA_COMMAND_STORAGE
}
