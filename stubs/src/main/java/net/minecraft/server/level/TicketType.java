// Stand-in of Minecraft: a kind of chunk ticket (how long it lasts, what it keeps loaded).
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}
