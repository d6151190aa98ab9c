/*
 * Plays bomb and nuke blocks through the shared test game in the world stretch x 5000..5099, each
 * test at its own columns. Each test drives the server player with clicks, held items, redstone
 * blocks and ticks, then checks the resulting block state, block entity, message or drops. The
 * SurvivalPlayer extension switches to survival before each test and puts the player back after
 * it, so held stacks are used up as in play. Any test that sets off a blast ticks until every
 * blast has ended, so none runs on into the next test.
 */
package com.alletia.block;

import com.alletia.TestGame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alletia.NuclearConfig;
import com.alletia.block.entity.BombBlockEntity;
import com.alletia.block.entity.NukeBlockEntity;
import com.alletia.entity.FallingBombEntity;
import com.alletia.item.CustomBombs;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModItems;
import com.alletia.system.NuclearBlast;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Bombs, custom bombs, fuses with the remote detonator, and the nuke block, in x 5000..5099. */
@ExtendWith(TestGame.SurvivalPlayer.class)
class BombBlocksTest {

    /** A warhead bomb item places its bomb; a bare-handed click arms it; the countdown ends in a blast. */
    @Test
    void aWarheadBombIsPlacedArmedByHandAndGoesOff() {
        ServerLevel level = TestGame.level();
        Warhead w74 = Warheads.byId("w74");
        BlockPos ground = TestGame.groundAt(5010, 10);
        // Two items, so the placing click leaves exactly one; hold returns the stack in the hand,
        // and the count check below reads that same stack.
        ItemStack held = TestGame.hold(ModArsenal.stack(w74).copyWithCount(2));

        // The click hits the top face of the grass at y 63, so the bomb goes into the block above
        // it, at y 64.
        TestGame.click(ground);
        BlockPos at = ground.above();
        BlockState placed = level.getBlockState(at);
        assertInstanceOf(BombBlock.class, placed.getBlock());
        assertEquals(w74.form(), ((BombBlock) placed.getBlock()).form());
        assertEquals("w74", ((BombBlockEntity) level.getBlockEntity(at)).warhead().id());
        assertEquals(1, held.getCount(), "placing uses one item");

        // An empty hand turns the next click on the bomb into an arming click instead of another
        // placement.
        TestGame.hold(ItemStack.EMPTY);
        TestGame.click(at);
        assertTrue(level.getBlockState(at).getValue(BombBlock.ARMED));
        // The message shows whole seconds with integer division, so a 130-tick countdown would
        // read 6 s.
        assertEquals("W74 Guided Round armed: " + w74.countdownTicks() / 20 + " s.", TestGame.lastMessage());

        // Ticking exactly the countdown is enough for the bomb block to be gone; the blast itself
        // then runs over later ticks.
        TestGame.game().tick(w74.countdownTicks());
        assertTrue(level.getBlockState(at).isAir(), "the bomb is gone");
        assertTrue(NuclearBlast.isActive(level), "the blast runs");
        TestGame.tickUntilBlastsEnd();
        // ground is the grass under the bomb, so air there shows the crater reached below the
        // bomb's own block.
        assertTrue(level.getBlockState(ground).isAir(), "the crater took the ground under the bomb");
    }

    /**
     * A custom bomb keeps its design when placed, redstone arms it, a remote fuse holds the last second
     * until the remote detonator is used, then it goes off.
     */
    @Test
    void aRemoteFusedCustomBombWaitsForTheDetonator() {
        ServerLevel level = TestGame.level();
        CustomDesign design = CustomDesign.starter().withPower(1).withFuse(CustomDesign.Fuse.REMOTE).withName("T5 Remote");
        BlockPos ground = TestGame.groundAt(5040, 10);
        TestGame.standAt(5044.5, 64, 10.5);
        TestGame.hold(CustomBombs.create(design.encode()));
        TestGame.click(ground);
        BlockPos at = ground.above();
        BombBlockEntity bomb = (BombBlockEntity) level.getBlockEntity(at);
        // The block entity's warhead id is the full encoded design, so this equality shows the
        // stack's design reached the placed bomb.
        assertEquals(design.encode(), bomb.warhead().id(), "the stack's design, not the starter");

        // setBlockAndUpdate sends the neighbour update, and the bomb is armed without a single
        // tick passing.
        level.setBlockAndUpdate(at.relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(level.getBlockState(at).getValue(BombBlock.ARMED), "redstone arms it");
        // The redstone is removed again, so only the fuse and the detonator act on the bomb from
        // here on.
        level.setBlockAndUpdate(at.relative(Direction.NORTH), Blocks.AIR.defaultBlockState());

        // Forty ticks past the whole fuse: a bomb still standing then shows the remote fuse is
        // holding.
        TestGame.game().tick(design.fuseTicks() + 40);
        assertInstanceOf(BombBlock.class, level.getBlockState(at).getBlock(), "a remote fuse waits");

        TestGame.hold(new ItemStack(ModItems.REMOTE_DETONATOR.get()));
        // The detonator is used in the air, not aimed at the bomb, and still sets it off.
        TestGame.clickAir();
        // The held last second is 20 ticks; one more tick lets the bomb go off after it.
        TestGame.game().tick(21);
        assertTrue(level.getBlockState(at).isAir(), "the detonator set it off");
        TestGame.tickUntilBlastsEnd();
    }

    /** A small custom bomb is thrown from the hand, or placed when sneaking on a block. */
    @Test
    void aSmallCustomBombIsThrownOrPlaced() {
        ServerLevel level = TestGame.level();
        // The SMALL casing makes the item a throwable, yet the same stack still places when
        // sneaking.
        CustomDesign grenade = CustomDesign.starter().withCasing(CustomDesign.Casing.SMALL).withPower(1);
        TestGame.standAt(5060.5, 64, 40.5);
        ItemStack stack = TestGame.hold(CustomBombs.create(grenade.encode()).copyWithCount(3));
        // A click in the air with a small bomb throws it rather than placing anything.
        TestGame.clickAir();
        // The thrown bomb is still within four blocks of the player right after the throw, and
        // exactly one is expected.
        List<FallingBombEntity> thrown = level.getEntitiesOfClass(FallingBombEntity.class,
                new AABB(TestGame.player().blockPosition()).inflate(4));
        assertEquals(1, thrown.size());
        assertEquals(grenade.encode(), thrown.get(0).warhead().id());
        assertTrue(thrown.get(0).getDeltaMovement().length() > 0.5, "it flies");
        thrown.forEach(FallingBombEntity::discard); // its fall is FlyingEntitiesTest's
        // One of the three items is used up by the throw, and the item goes on cooldown.
        assertEquals(2, stack.getCount());
        assertTrue(TestGame.player().getCooldowns().isOnCooldown(stack));

        TestGame.game().tick(21);
        // Sneaking turns the next use on a block into placement instead of a throw.
        TestGame.player().setShiftKeyDown(true);
        BlockPos ground = TestGame.groundAt(5062, 44);
        TestGame.click(ground);
        BombBlockEntity placed = (BombBlockEntity) level.getBlockEntity(ground.above());
        assertEquals(grenade.encode(), placed.warhead().id(), "sneaking places it");
        // Setting air removes the grenade without destroyBlock, so nothing drops and it never goes
        // off.
        level.setBlockAndUpdate(ground.above(), Blocks.AIR.defaultBlockState());
    }

    /**
     * A bomb answers a click by its state: info when sneaking, armed by flint and steel, the countdown on a plain
     * click, disarmed by a sneaking click; a bomb item clicked on it places another. Broken, it drops its own warhead;
     * a museum bomb cannot be armed by hand or power, and drops nothing.
     */
    @Test
    void aBombAnswersClicksByItsState() {
        ServerLevel level = TestGame.level();
        Warhead w74 = Warheads.byId("w74");
        BlockPos at = TestGame.groundAt(5020, 40).above();
        // The block is chosen by the warhead's form only, so the warhead itself is set on the
        // block entity next.
        level.setBlockAndUpdate(at, ModArsenal.BOMB_BLOCKS.get(w74.form()).get().defaultBlockState());
        BombBlockEntity bomb = (BombBlockEntity) level.getBlockEntity(at);
        bomb.setWarhead(w74);

        TestGame.hold(ItemStack.EMPTY);
        // An empty hand while sneaking asks for information only; the bomb must stay unarmed.
        TestGame.player().setShiftKeyDown(true);
        TestGame.click(at);
        assertEquals("W74 Guided Round: blast radius " + w74.radius() + ".", TestGame.lastMessage());
        assertFalse(level.getBlockState(at).getValue(BombBlock.ARMED));
        TestGame.player().setShiftKeyDown(false);

        // Flint and steel arms the bomb on a plain click, without sneaking.
        TestGame.hold(new ItemStack(Items.FLINT_AND_STEEL));
        TestGame.click(at);
        assertTrue(level.getBlockState(at).getValue(BombBlock.ARMED), "flint and steel lights the fuse");
        TestGame.game().tick(20);
        TestGame.hold(ItemStack.EMPTY);
        TestGame.click(at);
        // After 20 ticks one second is gone, so the message shows (countdownTicks - 20) / 20 whole
        // seconds.
        assertEquals("W74 Guided Round is counting down: " + (w74.countdownTicks() - 20) / 20 + " s.", TestGame.lastMessage());
        TestGame.player().setShiftKeyDown(true);
        // A sneaking click on an armed bomb disarms it.
        TestGame.click(at);
        assertEquals("W74 Guided Round disarmed.", TestGame.lastMessage());
        assertFalse(level.getBlockState(at).getValue(BombBlock.ARMED));
        TestGame.player().setShiftKeyDown(false);
        // A whole countdown passes after the disarm; the bomb still standing shows the disarm
        // stopped it.
        TestGame.game().tick(w74.countdownTicks());
        assertInstanceOf(BombBlock.class, level.getBlockState(at).getBlock(), "a disarmed bomb stays");

        TestGame.hold(ModArsenal.stack(w74));
        // The click hits the bomb's top face, so the held bomb is placed one block above rather
        // than arming this one.
        TestGame.click(at);
        assertFalse(level.getBlockState(at).getValue(BombBlock.ARMED), "a bomb in the hand does not arm the one clicked");
        assertInstanceOf(BombBlock.class, level.getBlockState(at.above()).getBlock(), "it is placed on top");
        level.setBlockAndUpdate(at.above(), Blocks.AIR.defaultBlockState());

        // Broken with drops on; two ticks pass before the drop is looked for.
        level.destroyBlock(at, true);
        TestGame.game().tick(2);
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2));
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).getItem().is(ModArsenal.item(w74)), "it drops its own warhead");
        // The drop is discarded so it does not linger in the region.
        drops.forEach(ItemEntity::discard);

        level.setBlockAndUpdate(at, ModArsenal.BOMB_BLOCKS.get(w74.form()).get().defaultBlockState());
        bomb = (BombBlockEntity) level.getBlockEntity(at);
        bomb.setWarhead(w74);
        // The same warhead again, now marked as an exhibit on its block entity.
        bomb.setExhibit(true);
        TestGame.hold(ItemStack.EMPTY);
        // A plain empty-hand click on an exhibit shows info tagged (exhibit) instead of arming it.
        TestGame.click(at);
        assertEquals("W74 Guided Round (exhibit): blast radius " + w74.radius() + ".", TestGame.lastMessage());
        // Power from the east side this time; the exhibit must stay unarmed.
        level.setBlockAndUpdate(at.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertFalse(level.getBlockState(at).getValue(BombBlock.ARMED), "a museum bomb never arms");
        level.setBlockAndUpdate(at.relative(Direction.EAST), Blocks.AIR.defaultBlockState());
        // Broken with drops on, yet nothing may drop.
        level.destroyBlock(at, true);
        TestGame.game().tick(2);
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2)).isEmpty(), "and drops nothing");
    }

    /** The nuke block arms by a click and by redstone, counts down the configured fuse and detonates. */
    @Test
    void theNukeBlockArmsByHandAndByRedstoneAndDetonates() {
        ServerLevel level = TestGame.level();
        // The configured fuse and radius are saved, then set to 40 ticks and 5; the finally block
        // puts them back even when an assertion fails.
        int fuse = NuclearConfig.number(NuclearConfig.COUNTDOWN_TICKS);
        int radius = NuclearConfig.number(NuclearConfig.WARHEAD_RADIUS);
        NuclearConfig.COUNTDOWN_TICKS.set(40);
        NuclearConfig.WARHEAD_RADIUS.set(5);
        try {
            BlockPos byHand = TestGame.groundAt(5070, 10).above();
            BlockPos byPower = TestGame.groundAt(5090, 10).above();
            level.setBlockAndUpdate(byHand, ModBlocks.NUKE_BLOCK.get().defaultBlockState());
            level.setBlockAndUpdate(byPower, ModBlocks.NUKE_BLOCK.get().defaultBlockState());
            // An unarmed nuke gives no light; once armed it must give 10.
            assertEquals(0, level.getBlockState(byHand).getLightEmission());

            TestGame.hold(ItemStack.EMPTY);
            TestGame.click(byHand);
            assertTrue(level.getBlockState(byHand).getValue(NukeBlock.ARMED));
            assertEquals(10, level.getBlockState(byHand).getLightEmission(), "an armed nuke glows");
            // The 40-tick fuse reads as 40 / 20 = 2 s.
            assertEquals("Nuke armed: 2 s.", TestGame.lastMessage());

            level.setBlockAndUpdate(byPower.relative(Direction.NORTH), Blocks.REDSTONE_BLOCK.defaultBlockState());
            // The powered nuke arms in the same tick the redstone appears, so both fuses start
            // before any tick.
            assertTrue(level.getBlockState(byPower).getValue(NukeBlock.ARMED), "redstone arms it at once");
            TestGame.game().tick(10);
            // The fuse left after 10 ticks is read, and a second click must leave it unchanged
            // rather than restart it or disarm the nuke.
            int left = ((NukeBlockEntity) level.getBlockEntity(byHand)).fuse();
            TestGame.click(byHand);
            assertEquals(left, ((NukeBlockEntity) level.getBlockEntity(byHand)).fuse(), "a second click keeps the fuse");

            // 10 + 31 = 41 ticks since both were armed, one past the 40-tick fuse, so both nukes
            // must be gone.
            TestGame.game().tick(31);
            assertFalse(level.getBlockState(byHand).is(ModBlocks.NUKE_BLOCK.get()), "the nuke went off");
            assertFalse(level.getBlockState(byPower).is(ModBlocks.NUKE_BLOCK.get()), "the nuke went off");
            assertTrue(NuclearBlast.isActive(level));
            TestGame.tickUntilBlastsEnd();
            // Air where the grass under the nuke was shows the radius-5 blast dug below it.
            assertTrue(level.getBlockState(byHand.below()).isAir(), "a crater where the nuke stood");
        } finally {
            // The saved settings are restored whatever happened above, so later tests see the
            // configured values.
            NuclearConfig.COUNTDOWN_TICKS.set(fuse);
            NuclearConfig.WARHEAD_RADIUS.set(radius);
        }
    }
}
