// Stand-in of Minecraft: the context commands are built in (registry lookups); passed to command registration callbacks.
package net.minecraft.commands;

public interface CommandBuildContext {
}
