// Stand-in of Minecraft's client: a key press handed to screens and widgets.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
}
