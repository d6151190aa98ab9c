// Stand-in of Minecraft: whether an action is predicted on the client or done on the server only.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}
