/*
 * Exercises the mod's items in the running test game: right-clicks of the orbital strike remote,
 * tank and titan rocket, refusals when there is no target or no room, the names and tooltip lines
 * of blueprints, warheads and custom designs, translation coverage, and the codex opening its
 * client screen. Tests that change the world wrap their work in try/finally to discard spawned
 * entities, undo placed blocks and reset cooldowns, then call TestGame.putThePlayerBack so later
 * tests start from the same state. Chat and action-bar output is checked by noting
 * game.log().size() before an action and reading TestGame.printedSince from that mark.
 */
package com.alletia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestClient;
import com.alletia.TestGame;
import com.alletia.client.screen.CorruptCodexScreen;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.entity.StrikeSatelliteEntity;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModItems;
import com.alletia.vehicle.TankEntity;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.List;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The orbital remote, vehicle items, blueprint, warhead names and tooltips, and codex: region x 4400-4599. */
class ItemsTest {

    @Test
    void theOrbitalRemoteCallsASatelliteOverTheBlockInSight() {
        // The game's level and player are shared by every test, which is why the cleanup in
        // finally matters.
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        try {
            TestGame.switchGameMode(GameType.SURVIVAL);
            // Standing at 4500.5, 64, 100.5 with the view pitched 5 degrees down, an eye about
            // 1.62 above the feet sinks to the top of block y 63 after roughly 18.5 blocks, which
            // puts the hit near z 119.
            player.teleportTo(4500.5, 64, 100.5);
            player.setYRot(0); // facing +z
            player.setXRot(5);
            ItemStack remote = TestGame.hold(new ItemStack(ModItems.ORBITAL_STRIKE_REMOTE.get()));
            // Marks the log so printedSince sees only messages from this click.
            int from = game.log().size();
            assertEquals(InteractionResult.CONSUME, TestGame.clickAir());
            // A full-height box around the target column catches the satellite wherever it spawns
            // vertically.
            List<StrikeSatelliteEntity> satellites = level.getEntitiesOfClass(StrikeSatelliteEntity.class,
                new AABB(4490, -64, 100, 4511, 512, 140));
            assertEquals(1, satellites.size());
            BlockPos target = satellites.get(0).target();
            assertEquals(new BlockPos(4500, 63, 119), target);
            // The cooldown is set on the remote item that was used.
            assertTrue(player.getCooldowns().isOnCooldown(remote));
            assertTrue(TestGame.printedSince(from).contains("[action bar] ORBITAL STRIKE INBOUND"));
        } finally {
            // A wider box than the assertion used, so any satellite in the region is removed even
            // if it spawned elsewhere.
            level.getEntitiesOfClass(StrikeSatelliteEntity.class, new AABB(4400, -64, 0, 4600, 512, 300))
                .forEach(Entity::discard);
            // The 60 s cooldown is lifted so the remote is usable by later tests.
            player.getCooldowns().addCooldown(new ItemStack(ModItems.ORBITAL_STRIKE_REMOTE.get()), 0);
            // Restores the shared player for the next test.
            TestGame.putThePlayerBack();
        }
    }

    @Test
    void vehicleAndRocketItemsPlaceTheirEntityOnTheClickedBlock() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        try {
            // Survival mode makes item use consume the stack, which the emptiness check below
            // depends on.
            TestGame.switchGameMode(GameType.SURVIVAL);
            player.teleportTo(4540.5, 64, 90.5);
            ItemStack tank = TestGame.hold(new ItemStack(ModItems.TANK.get()));
            // The clicked block is 4550, 63, 100; the tank must appear centred on the block above
            // it, 0.05 over its floor.
            assertEquals(InteractionResult.CONSUME, TestGame.click(new BlockPos(4550, 63, 100)));
            List<TankEntity> tanks = level.getEntitiesOfClass(TankEntity.class, new AABB(4540, 60, 90, 4560, 70, 110));
            assertEquals(1, tanks.size());
            assertEquals(new Vec3(4550.5, 64.05, 100.5), tanks.get(0).position());
            // hold returned the stack actually in hand, so its emptiness shows the item was used
            // up.
            assertTrue(tank.isEmpty(), "the tank item was not used up");

            // The titan rocket is checked the same way, 30 blocks further east so the two
            // entities' boxes do not overlap.
            TestGame.hold(new ItemStack(ModItems.TITAN_ROCKET.get()));
            assertEquals(InteractionResult.CONSUME, TestGame.click(new BlockPos(4580, 63, 100)));
            List<HeavyRocketEntity> rockets = level.getEntitiesOfClass(HeavyRocketEntity.class,
                new AABB(4570, 60, 90, 4590, 70, 110));
            assertEquals(1, rockets.size());
            assertEquals(new Vec3(4580.5, 64.05, 100.5), rockets.get(0).position());
        } finally {
            // Only tanks and heavy rockets are discarded, leaving other entities in the area
            // alone.
            level.getEntitiesOfClass(Entity.class, new AABB(4540, 60, 90, 4590, 70, 110),
                e -> e instanceof TankEntity || e instanceof HeavyRocketEntity).forEach(Entity::discard);
            TestGame.putThePlayerBack();
        }
    }

    @Test
    void theRemoteWithNothingInSightAndAVehicleWithoutRoomRefuse() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        // The stone sits one block east and two blocks south of where the tank would spawn, at y
        // 65.
        BlockPos obstacle = new BlockPos(4551, 65, 200);
        try {
            TestGame.switchGameMode(GameType.SURVIVAL);
            // This test uses z around 200, away from the first test's spot at z 100.
            player.teleportTo(4450.5, 64, 200.5);
            player.setXRot(-60); // the sky
            ItemStack remote = TestGame.hold(new ItemStack(ModItems.ORBITAL_STRIKE_REMOTE.get()));
            int from = game.log().size();
            // Looking at the sky gives no block within reach, so the use fails and, checked next,
            // sets no cooldown.
            assertEquals(InteractionResult.FAIL, TestGame.clickAir());
            assertFalse(player.getCooldowns().isOnCooldown(remote));
            assertTrue(level.getEntitiesOfClass(StrikeSatelliteEntity.class,
                new AABB(4400, -64, 150, 4500, 512, 500)).isEmpty());

            // A block 1 x 2 away from the spawn point blocks the tank's 4.4-wide box.
            level.setBlockAndUpdate(obstacle, Blocks.STONE.defaultBlockState());
            ItemStack tank = TestGame.hold(new ItemStack(ModItems.TANK.get()));
            // The tank would spawn centred at 4550.5, 64.05, 198.5, where its box overlaps the
            // stone.
            assertEquals(InteractionResult.FAIL, TestGame.click(new BlockPos(4550, 63, 198)));
            // A failed placement leaves the stack untouched.
            assertEquals(1, tank.getCount());
            assertTrue(level.getEntitiesOfClass(TankEntity.class, new AABB(4540, 60, 190, 4560, 70, 210)).isEmpty());
            // Both refusals appear in order after the mark taken before the remote click.
            assertEquals(List.of("[action bar] No target within 256 blocks.", "[action bar] Not enough room here."),
                TestGame.printedSince(from));
        } finally {
            level.getEntitiesOfClass(Entity.class, new AABB(4400, -64, 150, 4600, 512, 500),
                e -> e instanceof TankEntity || e instanceof StrikeSatelliteEntity).forEach(Entity::discard);
            // Removes the obstacle so the area is clear for later runs.
            level.setBlockAndUpdate(obstacle, Blocks.AIR.defaultBlockState());
            TestGame.putThePlayerBack();
        }
    }

    @Test
    void aBlueprintIsNamedAfterItsDesignAndListsItsStats() {
        TestGame.game();
        // The fourth argument, 7, is the value shown as "Power: 7/10" in the tooltip below.
        CustomDesign design = new CustomDesign(CustomDesign.Casing.HEAVY, CustomDesign.Payload.NUCLEAR,
            CustomDesign.Payload.INCENDIARY, 7, CustomDesign.Fuse.AIRBURST, 3, CustomDesign.Marking.TEXT, 4, "Big Red 2");
        // The blueprint is built from the encoded form of the design, not from the object itself.
        ItemStack blueprint = CustomBombs.blueprint(design.encode());
        // The name is a translatable key with the design name as its argument, styled aqua.
        assertEquals(Component.translatable("item.alletia.bomb_blueprint.named", "Big Red 2").withStyle(ChatFormatting.AQUA),
            blueprint.getHoverName());
        // The stat lines use the design's own radius, damage and radiation, so a change to those
        // formulas doesn't break this test.
        assertEquals(List.of("Blueprint: Big Red 2", "Heavy (heavy bomb)", "Payload: Nuclear + Incendiary",
            "Blast radius: " + design.radius(), "Damage: " + design.damage(), "Fallout: " + design.radiation(),
            "Fuse: Airburst", "Power: 7/10", "Load it at the assembly table to build."), TestGame.tooltipLines(blueprint));

        // A blueprint item with no design behind it shows the blank text.
        ItemStack blank = new ItemStack(ModArsenal.BLUEPRINT.get());
        assertEquals(List.of("Bomb Blueprint", "Blank. Save a design at the assembly table."), TestGame.tooltipLines(blank));
    }

    @Test
    void warheadItemsHaveCategoryColouredNamesAndTheirTooltips() {
        TestGame.game();
        // Warhead items come from ModArsenal.stack, and the name colour depends on the warhead's
        // category: white for a tactical one here, light purple for an ICBM below.
        ItemStack davy = ModArsenal.stack(Warheads.byId("davy_crockett"));
        assertEquals(Component.translatable("item.alletia.davy_crockett").withStyle(ChatFormatting.WHITE), davy.getHoverName());
        assertEquals(List.of("Davy Crockett M-388", "Tactical", "Blast radius: 8"), TestGame.tooltipLines(davy));

        ItemStack neutron = ModArsenal.stack(Warheads.byId("w70_neutron"));
        assertEquals(List.of("W70 Neutron Bomb", "Strategic", "Blast radius: 30", "Heavy fallout", "Neutron"), TestGame.tooltipLines(neutron));

        ItemStack doomsday = ModArsenal.stack(Warheads.byId("doomsday_d600"));
        assertEquals(Component.translatable("item.alletia.doomsday_d600").withStyle(ChatFormatting.LIGHT_PURPLE),
            doomsday.getHoverName());
        assertEquals(List.of("Doomsday ICBM D-600", "ICBM", "Blast radius: 300", "Area: 600 x 600 blocks",
            "Heavy fallout", "Place on a launch pad or a launcher."), TestGame.tooltipLines(doomsday));

        // Custom designs: the design's own name (gold bomb, light purple missile) and its stats.
        CustomDesign bomb = new CustomDesign(CustomDesign.Casing.SMALL, CustomDesign.Payload.EMP, null, 2,
            CustomDesign.Fuse.TIMER, 0, CustomDesign.Marking.NONE, 0, "Zapper");
        // A custom design uses its own literal name; the small casing gives gold and the missile
        // casing below gives light purple.
        ItemStack custom = CustomBombs.create(bomb.encode());
        assertEquals(Component.literal("Zapper").withStyle(ChatFormatting.GOLD), custom.getHoverName());
        assertEquals(List.of("Zapper", "Small (hand-thrown)", "Payload: EMP", "Blast radius: " + bomb.radius(),
            "Damage: " + bomb.damage(), "Clean: no fallout", "Fuse: Timer", "Power: 2/10"), TestGame.tooltipLines(custom));
        CustomDesign missile = new CustomDesign(CustomDesign.Casing.MISSILE, CustomDesign.Payload.NUCLEAR, null, 5,
            CustomDesign.Fuse.IMPACT, 0, CustomDesign.Marking.NONE, 0, "Longbow");
        ItemStack customMissile = CustomBombs.create(missile.encode());
        assertEquals(Component.literal("Longbow").withStyle(ChatFormatting.LIGHT_PURPLE), customMissile.getHoverName());
    }

    @Test
    void everyItemWarheadAndDesignPartIsTranslated() {
        TestGame.game();
        // Covers every registered item of the mod, including any added later.
        for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
            if (id.getNamespace().equals("alletia")) {
                assertTranslated(new ItemStack(BuiltInRegistries.ITEM.getValue(id)));
            }
        }
        // Warhead stacks carry extra tooltip lines, so each one is checked as well.
        for (Warhead warhead : Warheads.all()) {
            assertTranslated(ModArsenal.stack(warhead));
        }
        // Every combination of casing, payload and fuse is built with a nuclear second payload,
        // and both the item and its blueprint are checked.
        for (CustomDesign.Casing casing : CustomDesign.Casing.values()) {
            for (CustomDesign.Payload payload : CustomDesign.Payload.values()) {
                for (CustomDesign.Fuse fuse : CustomDesign.Fuse.values()) {
                    CustomDesign design = new CustomDesign(casing, payload, CustomDesign.Payload.NUCLEAR, 3, fuse, 0,
                        CustomDesign.Marking.NONE, 0, "D");
                    assertTranslated(CustomBombs.create(design.encode()));
                    assertTranslated(CustomBombs.blueprint(design.encode()));
                }
            }
        }
    }

    @Test
    void usingTheCodexOnTheClientOpensItsScreen() {
        // Uses the test client, since the screen only exists on the client side.
        Minecraft minecraft = TestClient.mc();
        ItemStack codex = TestGame.hold(new ItemStack(ModItems.CORRUPT_CODEX.get()));
        try {
            // The server has nothing to do.
            assertEquals(InteractionResult.SUCCESS_SERVER, TestGame.clickAir());
            // The server-side click must not open any screen.
            assertNull(minecraft.gui.screen());
            // The client's use of the item in hand opens the codex.
            assertEquals(InteractionResult.SUCCESS, codex.use(minecraft.level, minecraft.player, InteractionHand.MAIN_HAND));
            assertInstanceOf(CorruptCodexScreen.class, minecraft.gui.screen());
        } finally {
            TestGame.putThePlayerBack();
        }
    }

    // ---- helpers ----

    private static void assertTranslated(ItemStack stack) {
        for (String line : TestGame.tooltipLines(stack)) {
            // Flags any line that still contains a raw key with ".alletia." in it, such as
            // item.alletia.tank, which is what a tooltip shows when a translation is missing.
            assertFalse(line.matches(".*\\b[a-z_]+\\.alletia\\.[a-z0-9_.]+.*"), stack + ": untranslated " + line);
        }
    }
}
