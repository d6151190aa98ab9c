// Stand-in of Minecraft's client: a typed character handed to screens and widgets.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
