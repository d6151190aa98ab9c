// Stand-in of Minecraft: where a command's replies go (a player's chat, the console, a test's list).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);
}
