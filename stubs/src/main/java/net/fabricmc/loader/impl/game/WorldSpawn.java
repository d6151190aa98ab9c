// Stand-in of Minecraft: where the player stands when it joins, and its respawn after death.
package net.fabricmc.loader.impl.game;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/** The world spawn: the top of the column at x 0, z 48 (on the flat overworld's grass, 3 chunks from the origin). */
final class WorldSpawn {

    static final int SPAWN_X = 0;
    static final int SPAWN_Z = 48;

    private WorldSpawn() {
    }

    /** Puts the player on the ground at the world spawn. */
    static void place(ServerLevel level, ServerPlayer player) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, SPAWN_X, SPAWN_Z);
        player.snapTo(SPAWN_X + 0.5, y, SPAWN_Z + 0.5, 0.0F, 0.0F);
        player.setDeltaMovement(0.0, 0.0, 0.0);
    }
}
