package com.alletia.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alletia.NuclearConfig;
import com.alletia.TestGame;
import com.alletia.config.ConfigSpec;
import com.alletia.entity.DebrisEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.registry.ModBlocks;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Corrupted warheads through CorruptBlast, held by the config to a 16-block field with a
 * 16-block crater, without chaos or spread (region x 3600..3999, z 750..999).
 */
class CorruptFieldTest {

    private static final List<ConfigSpec.IntValue> SMALL = List.of(NuclearConfig.CORRUPTED_MIN_RADIUS,
            NuclearConfig.CORRUPTED_MAX_RADIUS, NuclearConfig.CORRUPTED_CORE_RADIUS, NuclearConfig.CORRUPTED_CRATER_MAX);
    private static final List<Integer> WAS = new ArrayList<>();
    private static int spreadRate;
    private static boolean chaos;

    @BeforeAll
    static void smallFields() {
        // Booted first: the boot loads the config file, which would replace these.
        TestGame.game();
        for (ConfigSpec.IntValue value : SMALL) {
            WAS.add(value.get());
            value.set(16);
        }
        spreadRate = NuclearConfig.CORRUPTION_SPREAD_RATE.get();
        chaos = NuclearConfig.CORRUPTED_CHAOS.get();
        NuclearConfig.CORRUPTION_SPREAD_RATE.set(0);
        NuclearConfig.CORRUPTED_CHAOS.set(false);
    }

    @AfterAll
    static void restore() {
        for (int i = 0; i < SMALL.size(); i++) SMALL.get(i).set(WAS.get(i));
        NuclearConfig.CORRUPTION_SPREAD_RATE.set(spreadRate);
        NuclearConfig.CORRUPTED_CHAOS.set(chaos);
    }

    private static String column(ServerLevel level, int x, int z) {
        StringBuilder out = new StringBuilder();
        for (int y = -62; y <= 60; y += 2) {
            out.append(level.getBlockState(new BlockPos(x, y, z)).isAir() ? '.'
                    : level.getBlockState(new BlockPos(x, y, z)).is(ModBlocks.CORRUPTED_MATTER.get()) ? 'M' : '#');
        }
        return out.toString();
    }

    @Test
    void corruptedWarheadRaisesAField() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        int fields = CorruptionData.get(level).fields.size();
        int zones = RadiationData.get(level).zones().size();
        List<String> out = game.command("/alletia warhead void_bloom 3680 64 830");
        assertEquals("Detonated Void Bloom: radius 16 at 3680, 64, 830.", out.get(0));
        CorruptionData.Field field = CorruptionData.get(level).fields.get(fields);
        assertEquals(16, field.radius);
        assertEquals(zones + 1, RadiationData.get(level).zones().size(), "the field's radiation zone");
        assertTrue(game.command("/alletia corruption").stream().anyMatch(l -> l.startsWith("#" + field.id + " Void Bloom r=16")));

        // The front crosses 16 blocks at once; the stock crater, the shaft and the sweep follow.
        TestGame.tickUntil(() -> field.swept() && column(level, 3680 + 23, 830).startsWith("M"), 400);
        assertTrue(field.swept() && field.progress() == 1F, "swept");
        assertTrue(TestGame.countBlocks(new Vec3(3680, 0, 830), 30, 50, 66, ModBlocks.CORRUPTED_MATTER.get()) > 1000,
                "corrupted matter");
        // The shaft (radius 24) is open down to the floor, walled with matter at its rim.
        assertEquals(".".repeat(62), column(level, 3680, 830));
        assertTrue(column(level, 3680 + 23, 830).startsWith("MMMMMMMMMM"), column(level, 3680 + 23, 830));

        List<String> cleared = game.command("/alletia corruption clear");
        assertTrue(cleared.get(cleared.size() - 1).startsWith("Cleared " + (fields + 1)), cleared.toString());
        assertTrue(CorruptionData.get(level).fields.isEmpty());
        // The blocks the field hurled come down (debris shatters within 400 ticks).
        AABB around = new AABB(3680, -64, 830, 3681, 320, 831).inflate(64, 0, 64);
        TestGame.tickUntil(() -> level.getEntitiesOfClass(DebrisEntity.class, around).isEmpty(), 420);
    }

    @Test
    void corruptedMissileBoresAShaft() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        // The missile starts the bore at its target on its first flight tick; it is taken away
        // after. The target is over 4000 blocks from the player, out of reach of the drill FX.
        game.command("/alletia fire void_bloom 3970 64 900 3970 64 975");
        game.tick(2);
        List<MissileEntity> missiles = level.getEntitiesOfClass(MissileEntity.class,
                new AABB(3920, -64, 850, 3999, 400, 950));
        assertEquals(1, missiles.size());
        missiles.forEach(MissileEntity::discard);
        TestGame.tickUntil(() -> column(level, 3970 - 23, 975).startsWith("M"), 400);
        assertEquals(".".repeat(62), column(level, 3970, 975), "the bore reaches the floor");
        assertTrue(column(level, 3970 - 23, 975).startsWith("MMMMMMMMMM"), "matter wall");
        assertEquals("#", column(level, 3970 - 30, 975).substring(61), "untouched beyond the bore");
    }
}
