// Stand-in of Minecraft: the operator levels (0 all players .. 4 owners).
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL(0),
    MODERATORS(1),
    GAMEMASTERS(2),
    ADMINS(3),
    OWNERS(4);

    private final int id;

    PermissionLevel(int id) {
        this.id = id;
    }

    /** The level for an operator level number (clamped to 0..4). */
    public static PermissionLevel byId(int id) {
        return values()[Math.max(0, Math.min(4, id))];
    }

    public boolean isEqualOrHigherThan(PermissionLevel other) {
        return id >= other.id;
    }
}
