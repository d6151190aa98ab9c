// Stand-in of Minecraft: the particles option (all, decreased, minimal).
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
