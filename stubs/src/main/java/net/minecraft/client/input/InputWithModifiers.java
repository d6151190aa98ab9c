// Stand-in of Minecraft's client: an input event carrying the held modifier keys.
package net.minecraft.client.input;

public interface InputWithModifiers {
}
