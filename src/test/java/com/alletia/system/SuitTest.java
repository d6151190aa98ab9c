package com.alletia.system;

import static com.alletia.system.RadiationTest.wear;
import static com.alletia.system.RadiationTest.zombie;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestGame;
import com.alletia.item.ArmorPiece;
import com.alletia.item.ProtectiveArmorItem;
import com.alletia.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** Job 26 (protective suits: LivingEntityMixin + SuitEvents): region x 4200-4999. */
class SuitTest {

    private static final float EPS = 1.0E-4F;

    @Test
    void aJuggernautSuitRidesOutABlastAndAFallAndItsVisorSeesMonsters() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        GameType mode = player.gameMode();
        List<Entity> spawned = new ArrayList<>();
        try {
            player.setGameMode(GameType.CREATIVE);
            player.teleportTo(4300.5, 64, 140.5);
            Zombie bare = zombie(level, 4295.5, 100.5, spawned);
            Zombie suited = zombie(level, 4305.5, 100.5, spawned);
            wear(suited, ModItems.JUGGERNAUT);

            game.command("/alletia detonate 4300.5 64 100.5 8");
            game.tick(100);
            assertTrue(bare.isDeadOrDying(), "the bare zombie survived the blast: " + bare.getHealth());
            assertTrue(suited.getHealth() > 19.5F, "suited: " + suited.getHealth());

            // A 30-block fall: the bare zombie is hurt, the suited one is not.
            Zombie faller = zombie(level, 4330.5, 100.5, spawned);
            faller.teleportTo(4330.5, 94, 100.5);
            suited.teleportTo(4335.5, 94, 100.5);
            suited.setAirSupply(0);
            Zombie watched = zombie(level, 4355.5, 100.5, spawned);
            game.tick(60);
            assertTrue(suited.onGround() && faller.onGround());
            assertTrue(faller.getHealth() < 20.0F, "the fall did no damage at all");
            assertTrue(suited.getHealth() > 19.5F, "suited after the fall: " + suited.getHealth());
            // The sealed visor: air, night vision, and a monster 20 blocks away glows.
            assertEquals(suited.getMaxAirSupply(), suited.getAirSupply());
            assertTrue(suited.hasEffect(MobEffects.NIGHT_VISION));
            assertTrue(watched.hasGlowingTag());
        } finally {
            spawned.forEach(Entity::discard);
            RadiationTest.reset(player, mode);
        }
    }

    @Test
    void blastAndFallProtectionFollowThePiecesWorn() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        List<Entity> spawned = new ArrayList<>();
        try {
            Zombie none = zombie(level, 4600.5, 300.5, spawned);
            Zombie hazmat = zombie(level, 4610.5, 300.5, spawned);
            Zombie mopp = zombie(level, 4620.5, 300.5, spawned);
            Zombie helmet = zombie(level, 4630.5, 300.5, spawned);
            Zombie unsealed = zombie(level, 4640.5, 300.5, spawned);
            Zombie sealed = zombie(level, 4650.5, 300.5, spawned);
            wear(hazmat, ModItems.HAZMAT);
            wear(mopp, ModItems.MOPP);
            helmet.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.JUGGERNAUT.get(ArmorPiece.HELMET).get()));
            wear(unsealed, ModItems.JUGGERNAUT);
            unsealed.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.MOPP.get(ArmorPiece.HELMET).get()));
            wear(sealed, ModItems.JUGGERNAUT);
            Zombie[] all = {none, hazmat, mopp, helmet, unsealed, sealed};
            float[] reduction = {0F, 0F, 0.2F, 0.2375F, 0.7625F, 0.95F};
            // 10-block falls: ceil(7 x (1 - reduction)), none for a sealed Juggernaut set.
            float[] fall = {7F, 7F, 6F, 6F, 2F, 0F};
            for (int i = 0; i < all.length; i++) {
                assertEquals(reduction[i], ProtectiveArmorItem.blastReduction(all[i]), EPS, "suit " + i);
                all[i].hurtServer(level, level.damageSources().explosion(null, null), 8.0F);
                assertEquals(20F - 8F * (1 - reduction[i]), all[i].getHealth(), EPS, "blast, suit " + i);
            }
            game.tick(20); // past the hurt cooldown
            for (int i = 0; i < all.length; i++) {
                float before = all[i].getHealth();
                boolean hurt = all[i].causeFallDamage(10.0, 1.0F, level.damageSources().fall());
                assertEquals(i != 5, hurt, "suit " + i);
                assertEquals(before - fall[i], all[i].getHealth(), EPS, "fall, suit " + i);
            }
            // Only explosions are reduced.
            game.tick(20);
            sealed.hurtServer(level, level.damageSources().magic(), 4.0F);
            assertEquals(19.6F - 4.0F, sealed.getHealth(), EPS);
        } finally {
            spawned.forEach(Entity::discard);
        }
    }

    @Test
    void sealedHelmetsGiveAirTheMaskReadsTheDoseAndTheVisorGlowFollowsRange() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        GameType mode = player.gameMode();
        List<Entity> spawned = new ArrayList<>();
        try {
            player.setGameMode(GameType.SURVIVAL);
            player.teleportTo(4800.5, 64, 500.5);
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.MOPP.get(ArmorPiece.HELMET).get()));
            ((RadsHolder) player).alletia$setRads(30);
            Zombie wearer = zombie(level, 4700.5, 500.5, spawned);
            wearer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.JUGGERNAUT.get(ArmorPiece.HELMET).get()));
            Zombie bare = zombie(level, 4705.5, 510.5, spawned);
            Zombie monster = zombie(level, 4720.5, 500.5, spawned);
            wearer.setAirSupply(0);
            bare.setAirSupply(0);
            int from = game.log().size();
            game.tick(20);
            assertEquals(wearer.getMaxAirSupply(), wearer.getAirSupply());
            assertTrue(bare.getAirSupply() < bare.getMaxAirSupply());
            assertTrue(monster.hasGlowingTag() && bare.hasGlowingTag());
            assertFalse(player.hasEffect(MobEffects.NIGHT_VISION), "the MOPP mask has no night vision");
            List<String> printed = game.log().subList(from, game.log().size());
            assertTrue(printed.contains("[action bar] \u2622 |................... 30 rad"), printed.toString());

            monster.teleportTo(4760.5, 64, 500.5); // out of the 28-block box
            game.tick(20);
            assertFalse(monster.hasGlowingTag());
            assertTrue(bare.hasGlowingTag());
            wearer.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            game.tick(20);
            assertFalse(bare.hasGlowingTag(), "the glow stays after the visor came off");
        } finally {
            spawned.forEach(Entity::discard);
            RadiationTest.reset(player, mode);
        }
    }
}
