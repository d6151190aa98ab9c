// Stand-in of Minecraft's client: the player on the client, a mirror of the server's player.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    private GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, UUID uuid, String name, ClientPacketListener connection) {
        super(level, uuid, name);
        this.connection = connection;
    }

    /** Set from the server's game mode for this player. */
    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    /**
     * Headless, the server's player is the one that moves and is hurt; this mirror is placed and updated by the
     * connection, so its own tick runs no physics.
     */
    @Override
    public void tick() {
    }

    /** This client's own player: it moves itself and whatever it drives. */
    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }
}
