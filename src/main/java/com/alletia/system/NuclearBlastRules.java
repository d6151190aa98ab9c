package com.alletia.system;

import com.alletia.NuclearConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Whether a blast may damage terrain: the terrain damage config flag and the
 * `mobGriefing` game rule both have to allow it.
 */
public final class NuclearBlastRules {

    private NuclearBlastRules() {}

    /**
     * Both must be true: the config flag is checked first, then the game rule.
     */
    public static boolean griefing(ServerLevel level) {
        return NuclearConfig.flag(NuclearConfig.TERRAIN_DAMAGE)
            && level.getGameRules().get(GameRules.MOB_GRIEFING);
    }
}
