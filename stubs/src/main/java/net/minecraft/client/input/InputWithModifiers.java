// Stand-in of Minecraft's client: an input event carrying the held modifier keys.
package net.minecraft.client.input;

public interface InputWithModifiers {
    /** The GLFW modifier bits (shift 1, control 2, alt 4). */
    int modifiers();
}
