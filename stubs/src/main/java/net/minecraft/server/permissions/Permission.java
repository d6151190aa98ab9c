// Stand-in of Minecraft: a permission a command source or player may hold.
package net.minecraft.server.permissions;

public interface Permission {
    /** Held by anyone at the given operator level or above. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
