// Stand-in of Minecraft: the permissions a command source or player holds.
package net.minecraft.server.permissions;

public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;

    boolean hasPermission(Permission permission);
}
