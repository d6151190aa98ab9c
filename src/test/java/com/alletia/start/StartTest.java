package com.alletia.start;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alletia.TestGame;
import com.alletia.system.NuclearBlast;

import net.fabricmc.loader.impl.game.StandInGame;
import net.fabricmc.loader.impl.launch.MixinAgent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 12: the start boots the mod as Fabric does and runs commands through the dispatcher. */
class StartTest {

    private static StandInGame game;

    @BeforeAll
    static void boot() {
        game = TestGame.game();
        game.tick(5);
    }

    @Test
    void theAgentAppliedTheMixins() {
        assertTrue(MixinAgent.isActive(), "run the tests with -javaagent:stubs.jar");
        // LivingEntityMixin makes every living entity a RadsHolder.
        assertTrue(game.player() instanceof com.alletia.system.RadsHolder);
    }

    @Test
    void statusAnswers() {
        List<String> out = game.command("/alletia status");
        assertFalse(out.isEmpty(), "no reply");
        assertFalse(out.get(0).startsWith("command.alletia."), "untranslated: " + out);
    }

    @Test
    void aMistakePrintsTheDispatchersError() {
        List<String> out = game.command("alletia zone 0 64 0 0");
        assertFalse(out.isEmpty());
        assertTrue(String.join("\n", out).contains("Integer must not be less than"), out.toString());
    }

    @Test
    void aDetonationCarvesTheLevel() {
        ServerLevel level = game.level();
        BlockPos centre = new BlockPos(1100, 64, 100);
        level.setBlockAndUpdate(centre.below(2), Blocks.STONE.defaultBlockState());
        List<String> out = game.command("/alletia detonate 1100 64 100 8");
        assertFalse(out.isEmpty(), "no reply");
        game.tick(100);
        assertTrue(NuclearBlast.active(level).isEmpty(), "the blast is still running");
        assertTrue(level.getBlockState(centre.below(2)).isAir(), "the blast left the ground at the centre");
    }
}
