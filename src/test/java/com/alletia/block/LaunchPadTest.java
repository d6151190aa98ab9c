/*
 * Tests launching from a pad inside the live test game: blocks are placed straight into the server
 * level, then the survival player clicks them, payloads are sent as if from the client, and the
 * game is ticked. Results are read back from block-state properties, the last chat message and the
 * missile entities near the pad. takeMissiles is the shared way to count launches: it removes each
 * missile it counts, so a later count sees only new ones. Each test builds at its own x column, so
 * pads and consoles from one test stay out of another's reach.
 */
package com.alletia.block;

import com.alletia.TestGame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alletia.NuclearConfig;
import com.alletia.block.entity.LaunchConsoleBlockEntity;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.block.entity.LaunchPadBlockEntity.Result;
import com.alletia.client.screen.LaunchConsoleScreen;
import com.alletia.entity.MissileEntity;
import com.alletia.network.ConsoleActionPayload;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModItems;
import com.alletia.warhead.Warheads;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Launch pad, launch console, silo hatches, remote detonator; the pad's launch results. x 5100..5299. */
@ExtendWith(TestGame.SurvivalPlayer.class)
class LaunchPadTest {

    /** The missiles a pad fired, taken out of the level so they fly nowhere (their flight is FlyingEntitiesTest's). */
    private static int takeMissiles(BlockPos pad) {
        // The box is the pad's own block grown by 24 blocks on every side, so a missile only
        // counts while it is still that close to the pad.
        List<MissileEntity> missiles = TestGame.level().getEntitiesOfClass(MissileEntity.class, new AABB(pad).inflate(24));
        // Discarding straight after listing means a second call returns 0 unless the pad has fired
        // again since.
        missiles.forEach(MissileEntity::discard);
        return missiles.size();
    }

    /**
     * The cast returns null if no block entity is there, and throws ClassCastException if the
     * block entity is of another kind, so the pad must be placed first.
     */
    private static LaunchPadBlockEntity pad(BlockPos pos) {
        return (LaunchPadBlockEntity) TestGame.level().getBlockEntity(pos);
    }

    /**
     * A missile seated by hand, the console opened by a click and its Launch pressed on the client: the silo hatches
     * open, the console lights, the missile leaves after the silo count, the hatches shut and the console goes dark.
     */
    @Test
    void theConsoleLaunchesASiloPadThroughItsPanel() {
        ServerLevel level = TestGame.level();
        BlockPos pad = TestGame.groundAt(5110, 10).above();
        BlockPos console = pad.offset(3, 0, 0);
        // The three hatches sit in a row four blocks above the pad, one directly over it and one
        // on each side along x.
        List<BlockPos> hatches = List.of(pad.above(4), pad.offset(1, 4, 0), pad.offset(-1, 4, 0));
        level.setBlockAndUpdate(pad, ModBlocks.LAUNCH_PAD.get().defaultBlockState());
        level.setBlockAndUpdate(console, ModBlocks.LAUNCH_CONSOLE.get().defaultBlockState());
        hatches.forEach(h -> level.setBlockAndUpdate(h, ModBlocks.SILO_HATCH.get().defaultBlockState()));
        TestGame.standAt(5112.5, 64, 12.5);

        // hold returns the stack now in the hand, and that same stack is checked for emptiness
        // after the click, so seating the missile shrinks it in place.
        ItemStack missile = TestGame.hold(new ItemStack(ModItems.WORLD_BREAKER_MISSILE.get()));
        TestGame.click(pad);
        assertTrue(level.getBlockState(pad).getValue(LaunchPadBlock.LOADED));
        assertTrue(missile.isEmpty(), "the missile left the hand");
        assertEquals("Missile seated on the pad.", TestGame.lastMessage());

        TestGame.hold(ItemStack.EMPTY);
        TestGame.click(console);
        // One tick lets the client handle the screen that the click opened.
        TestGame.game().tick(1);
        assertInstanceOf(LaunchConsoleScreen.class, Minecraft.getInstance().gui.screen());
        Minecraft.getInstance().gui.setScreen(null);

        BlockPos target = new BlockPos(5600, 64, 600);
        // The last argument carries a RocketType ordinal on a launch complex; here it is -1 and
        // the pad fires the missile it holds.
        TestGame.sendFromClient(new ConsoleActionPayload(console, target.getX(), target.getY(), target.getZ(), true, -1));
        assertEquals(target, ((LaunchConsoleBlockEntity) level.getBlockEntity(console)).target());
        assertTrue(level.getBlockState(console).getValue(LaunchConsoleBlock.ACTIVE), "the console lights");
        assertEquals("Missile launched at 5600, 64, 600.", TestGame.lastMessage());
        for (BlockPos h : hatches) assertTrue(level.getBlockState(h).getValue(SiloHatchBlock.OPEN), "hatch open " + h);

        // Nothing has flown after 68 ticks and the missile is out on the 69th, so these two
        // asserts fix the silo countdown exactly; changing its length breaks one of them.
        TestGame.game().tick(68);
        assertEquals(0, takeMissiles(pad), "a silo counts 70 ticks");
        TestGame.game().tick(1);
        assertEquals(1, takeMissiles(pad), "the missile left");
        assertFalse(level.getBlockState(pad).getValue(LaunchPadBlock.LOADED));

        // The hatches are shut within 120 ticks after the launch, and the console goes dark only
        // within 12 more, so the console stays lit for a while after the hatches close.
        TestGame.game().tick(120);
        for (BlockPos h : hatches) assertFalse(level.getBlockState(h).getValue(SiloHatchBlock.OPEN), "hatch shut " + h);
        TestGame.game().tick(12);
        assertFalse(level.getBlockState(console).getValue(LaunchConsoleBlock.ACTIVE), "the console goes dark");
    }

    /**
     * The remote detonator: sneak-click links a pad, sneak-click elsewhere sets the target, a click in the air fires;
     * then a redstone signal fires the reloaded pad.
     */
    @Test
    void theRemoteDetonatorLinksAimsAndFiresAPad() {
        ServerLevel level = TestGame.level();
        BlockPos pad = TestGame.groundAt(5150, 10).above();
        level.setBlockAndUpdate(pad, ModBlocks.LAUNCH_PAD.get().defaultBlockState());
        // ModArsenal.stack builds the item for a named warhead, and the seating message uses that
        // warhead's display name.
        TestGame.hold(ModArsenal.stack(Warheads.byId("minuteman_iii")));
        TestGame.click(pad);
        assertEquals("LGM-30G Minuteman III seated on the pad.", TestGame.lastMessage());

        ItemStack detonator = TestGame.hold(new ItemStack(ModItems.REMOTE_DETONATOR.get()));
        // Sneaking is held for both clicks, first to link the pad and then to aim.
        TestGame.player().setShiftKeyDown(true);
        TestGame.click(pad);
        assertEquals("Linked to launch pad at 5150, 64, 10.", TestGame.lastMessage());
        // groundAt gives the top ground block, one below the y 64 where pads stand, and the target
        // is that clicked block itself, hence y 63 in the message.
        TestGame.click(TestGame.groundAt(5400, 300));
        assertEquals("Target set: 5400, 63, 300.", TestGame.lastMessage());
        // Without sneaking, the click in the air fires the linked pad instead of setting a new
        // target.
        TestGame.player().setShiftKeyDown(false);

        TestGame.clickAir();
        assertEquals("Missile launched at 5400, 63, 300.", TestGame.lastMessage());
        assertTrue(TestGame.player().getCooldowns().isOnCooldown(detonator));
        TestGame.game().tick(1);
        List<MissileEntity> flying = level.getEntitiesOfClass(MissileEntity.class, new AABB(pad).inflate(24));
        assertEquals(1, flying.size());
        // The flying missile carries the warhead of the item that was seated, not a default one.
        assertEquals("minuteman_iii", flying.get(0).warhead().id());
        takeMissiles(pad);
        assertFalse(level.getBlockState(pad).getValue(LaunchPadBlock.LOADED));

        // Reloaded, the pad keeps its target, and a redstone signal fires it at once.
        TestGame.hold(new ItemStack(ModItems.WORLD_BREAKER_MISSILE.get()));
        TestGame.click(pad);
        // A pad with no hatches over it launches on the next tick, unlike the 70-tick silo count
        // in the first test.
        level.setBlockAndUpdate(pad.relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState());
        TestGame.game().tick(1);
        assertEquals(1, takeMissiles(pad), "redstone fired it");
        assertFalse(level.getBlockState(pad).getValue(LaunchPadBlock.LOADED));
        // The redstone block is removed again so the powered block does not stay in the level.
        level.setBlockAndUpdate(pad.relative(Direction.NORTH), Blocks.AIR.defaultBlockState());
    }

    /**
     * The launch results in the order the pad checks them, with their messages; a target borrowed from a console; a
     * broken pad hands its missile back and an exhibit pad keeps it.
     */
    @Test
    void aPadAnswersWhyItWillNotFire() {
        ServerLevel level = TestGame.level();
        BlockPos at = TestGame.groundAt(5200, 10).above();
        level.setBlockAndUpdate(at, ModBlocks.LAUNCH_PAD.get().defaultBlockState());
        LaunchPadBlockEntity pad = pad(at);

        assertEquals(Result.EMPTY, pad.beginLaunch());
        // loadMissile is given no player and an explicit warhead; a second load on a full pad
        // returns false.
        pad.loadMissile(null, Warheads.byId("minuteman_iii"));
        assertFalse(pad.loadMissile(null), "one missile per pad");
        assertEquals(Result.NO_TARGET, pad.beginLaunch());

        // The target is 10,001 blocks away along x and far above the pad, but only the horizontal
        // distance counts, so it is out of range.
        pad.setTarget(new BlockPos(at.getX() + 10_001, 300, at.getZ()));
        assertEquals(Result.OUT_OF_RANGE, pad.beginLaunch(), "range counts on the flat");
        // On the flat the distance is 7000 times the square root of 2, about 9899.5, which is
        // inside 10000 even though y is far below the pad.
        pad.setTarget(new BlockPos(at.getX() + 7_000, -60, at.getZ() + 7_000));
        // canLaunch only checks; it starts no sequence, because the next beginLaunch still reports
        // NEEDS_SILO and not BUSY.
        assertTrue(pad.canLaunch(), "7000, 7000 is inside 10000");

        // The flag is saved and put back in the finally block, so a failing assert cannot leave
        // REQUIRE_SILO switched on for other tests.
        boolean strict = NuclearConfig.flag(NuclearConfig.REQUIRE_SILO);
        NuclearConfig.REQUIRE_SILO.set(true);
        try {
            assertEquals(Result.NEEDS_SILO, pad.beginLaunch(), "a silo missile on an open pad");
        } finally {
            NuclearConfig.REQUIRE_SILO.set(strict);
        }

        // With its own target cleared, the pad falls back on the target of a console six blocks
        // south.
        pad.setTarget(null);
        BlockPos console = at.offset(0, 0, 6);
        level.setBlockAndUpdate(console, ModBlocks.LAUNCH_CONSOLE.get().defaultBlockState());
        ((LaunchConsoleBlockEntity) level.getBlockEntity(console)).setTarget(new BlockPos(5300, 64, 300));
        assertEquals(Result.SEQUENCE_STARTED, pad.beginLaunch(), "the console's target is borrowed");
        assertEquals(new BlockPos(5300, 64, 300), pad.target());
        // A second beginLaunch during a running sequence is refused as BUSY.
        assertEquals(Result.BUSY, pad.beginLaunch());
        level.setBlockAndUpdate(console, Blocks.AIR.defaultBlockState());

        // A translation key with no text renders as the key itself, so any Result without a
        // message would start with "message."; the argument "1" fills any placeholder.
        for (Result r : Result.values()) {
            assertFalse(Component.translatable(r.messageKey(), "1").getString().startsWith("message."), r + " has a text");
        }

        // Broken while counting down: the missile comes back as its item, nothing flies.
        level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        // No tick has run since the sequence started, so the pad is broken mid-countdown; 35 ticks
        // later still nothing has flown.
        TestGame.game().tick(35);
        assertEquals(0, takeMissiles(at));
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(3));
        assertEquals(1, drops.size());
        // The single drop is the item of the seated Minuteman III warhead.
        assertTrue(ModArsenal.stack(Warheads.byId("minuteman_iii")).is(drops.get(0).getItem().getItem()));
        drops.forEach(ItemEntity::discard);

        // An exhibit pad never fires and keeps its missile when broken.
        level.setBlockAndUpdate(at, ModBlocks.LAUNCH_PAD.get().defaultBlockState());
        pad = pad(at);
        // With no warhead given, loadMissile seats a missile without naming one.
        pad.loadMissile(null);
        pad.setExhibit(true);
        pad.setTarget(new BlockPos(5300, 64, 300));
        assertEquals(Result.EXHIBIT, pad.beginLaunch());
        // destroyBlock is asked to drop loot, yet no item at all appears within three blocks:
        // neither the missile nor anything else.
        level.destroyBlock(at, true);
        TestGame.game().tick(2);
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(3)).isEmpty());
        assertNull(level.getBlockEntity(at));
    }
}
