// Stand-in of Minecraft: the command permissions by operator level.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);

    private Permissions() {
    }
}
