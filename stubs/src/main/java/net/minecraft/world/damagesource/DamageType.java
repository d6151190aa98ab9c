// Stand-in of Minecraft: a kind of damage (its death-message id and the hunger it costs).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
