// Stand-in of Minecraft: a kind of chunk ticket (how long it lasts, what it keeps loaded).
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    public static final int FLAG_PERSIST = 1;
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
    public static final int FLAG_KEEP_DIMENSION_ACTIVE = 8;
    public static final int FLAG_CAN_EXPIRE_IF_UNLOADED = 16;
}
