// Stand-in of Minecraft: data a level keeps and saves (marked dirty when it changes).
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    public void setDirty() {
    }
}
