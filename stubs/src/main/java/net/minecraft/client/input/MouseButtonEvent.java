// Stand-in of Minecraft's client: a mouse click or release at GUI coordinates.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
}
