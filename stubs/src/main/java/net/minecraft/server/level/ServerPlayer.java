// Stand-in of Minecraft: a player on the server (game mode, operator level, connection, messages).
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    /** The play connection; set by the connection when it is made. */
    public ServerGamePacketListenerImpl connection;
    /** How this player's clicks act on blocks and items. */
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private GameType gameType = GameType.SURVIVAL;
    private int permissionLevel;

    /** A player named {@code name} with its offline-mode UUID, in the given level. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    // ---- game mode -----------------------------------------------------------------------------------------------

    public GameType gameMode() {
        return gameType;
    }

    /** Switches the game mode and the abilities that come with it; false if it already was that mode. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameType) return false;
        this.gameType = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().flying = mode == GameType.SPECTATOR || (getAbilities().flying && getAbilities().mayfly);
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    // ---- permissions ---------------------------------------------------------------------------------------------

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    @Override
    public PermissionSet permissions() {
        return LevelBasedPermissionSet.forLevel(PermissionLevel.byId(permissionLevel));
    }

    // ---- messages, advancements ----------------------------------------------------------------------------------

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        super.displayClientMessage(message, overlay);
        if (connection != null) connection.sendSystemMessage(message, overlay);
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    // ---- movement ----------------------------------------------------------------------------------------------------

    /**
     * No client input walks the player headless: it moves by its velocity (thrown, pushed) under gravity and lands,
     * as the game's client moves it; a flying player stays where it is.
     */
    @Override
    protected void aiStep() {
        if (!getAbilities().flying) super.aiStep();
    }
}
