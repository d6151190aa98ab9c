/*
 * Tests what protective suits do for the entity wearing them. Explosion damage is cut by a
 * fraction built from the pieces worn. Fall damage is cut the same way and is dropped entirely for
 * a sealed Juggernaut set. A sealed helmet keeps air full, the Juggernaut visor gives night
 * vision, and a visor makes monsters in range glow. Zombies wear the suits so their health can be
 * checked exactly. Each test uses its own area and discards its zombies and restores the player in
 * finally.
 */
package com.alletia.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alletia.TestGame;
import com.alletia.item.ArmorPiece;
import com.alletia.item.ProtectiveArmorItem;
import com.alletia.registry.ModItems;

import java.util.List;

import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** Protective suits (LivingEntityMixin and SuitEvents): region x 4200-4999. */
class SuitTest {

    /**
     * Reductions such as 0.2375 are not exact in float arithmetic, hence the tolerance.
     */
    private static final float EPS = 1.0E-4F;

    @Test
    void aJuggernautSuitRidesOutABlastAndAFallAndItsVisorSeesMonsters() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        try {
            // Creative mode keeps the player, 40 blocks from the blast, from being hurt by it.
            TestGame.switchGameMode(GameType.CREATIVE);
            player.teleportTo(4300.5, 64, 140.5);
            // Zombies 5 blocks either side of the blast centre, well inside its radius of 8.
            Zombie bare = TestGame.spawnZombie(4295.5, 64, 100.5);
            Zombie suited = TestGame.spawnZombie(4305.5, 64, 100.5);
            TestGame.wearSuit(suited, ModItems.JUGGERNAUT);

            game.command("/alletia detonate 4300.5 64 100.5 8");
            game.tick(100);
            assertTrue(bare.isDeadOrDying(), "the bare zombie survived the blast: " + bare.getHealth());
            // The suited zombie must keep almost all of its 20 health.
            assertTrue(suited.getHealth() > 19.5F, "suited: " + suited.getHealth());

            // A 30-block fall: the bare zombie is hurt, the suited one is not.
            Zombie faller = TestGame.spawnZombie(4330.5, 64, 100.5);
            // 30 blocks above the ground at 64; the 60 ticks below give both zombies time to land.
            faller.teleportTo(4330.5, 94, 100.5);
            suited.teleportTo(4335.5, 94, 100.5);
            // Air is emptied so that a full supply afterwards shows the sealed helmet refilled it.
            suited.setAirSupply(0);
            // 20 blocks from the suited zombie's landing spot, inside the visor's 28-block box.
            Zombie watched = TestGame.spawnZombie(4355.5, 64, 100.5);
            game.tick(60);
            assertTrue(suited.onGround() && faller.onGround());
            assertTrue(faller.getHealth() < 20.0F, "the fall did no damage at all");
            assertTrue(suited.getHealth() > 19.5F, "suited after the fall: " + suited.getHealth());
            // The sealed visor: air, night vision, and a monster 20 blocks away glows.
            assertEquals(suited.getMaxAirSupply(), suited.getAirSupply());
            assertTrue(suited.hasEffect(MobEffects.NIGHT_VISION));
            assertTrue(watched.hasGlowingTag());
        } finally {
            TestGame.discardSpawnedZombies();
            TestGame.putThePlayerBack();
        }
    }

    @Test
    void blastAndFallProtectionFollowThePiecesWorn() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        try {
            Zombie none = TestGame.spawnZombie(4600.5, 64, 300.5);
            Zombie hazmat = TestGame.spawnZombie(4610.5, 64, 300.5);
            Zombie mopp = TestGame.spawnZombie(4620.5, 64, 300.5);
            Zombie helmet = TestGame.spawnZombie(4630.5, 64, 300.5);
            Zombie unsealed = TestGame.spawnZombie(4640.5, 64, 300.5);
            Zombie sealed = TestGame.spawnZombie(4650.5, 64, 300.5);
            TestGame.wearSuit(hazmat, ModItems.HAZMAT);
            TestGame.wearSuit(mopp, ModItems.MOPP);
            helmet.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.JUGGERNAUT.get(ArmorPiece.HELMET).get()));
            TestGame.wearSuit(unsealed, ModItems.JUGGERNAUT);
            unsealed.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.MOPP.get(ArmorPiece.HELMET).get()));
            TestGame.wearSuit(sealed, ModItems.JUGGERNAUT);
            Zombie[] all = {none, hazmat, mopp, helmet, unsealed, sealed};
            // The values fit a quarter of the set's figure per piece. A Juggernaut helmet alone
            // gives 0.95 / 4 = 0.2375. Three Juggernaut pieces with a MOPP helmet give 3 x 0.2375
            // + 0.2 / 4 = 0.7625. Hazmat adds nothing.
            float[] reduction = {0F, 0F, 0.2F, 0.2375F, 0.7625F, 0.95F};
            // 10-block falls: ceil(7 x (1 - reduction)), none for a sealed Juggernaut set.
            float[] fall = {7F, 7F, 6F, 6F, 2F, 0F};
            for (int i = 0; i < all.length; i++) {
                assertEquals(reduction[i], ProtectiveArmorItem.blastReduction(all[i]), EPS, "suit " + i);
                // Explosion source with no attacker or direct entity. The 8 damage is scaled by (1
                // - reduction): for the lone helmet, 20 - 8 x 0.7625 = 13.9.
                all[i].hurtServer(level, level.damageSources().explosion(null, null), 8.0F);
                assertEquals(20F - 8F * (1 - reduction[i]), all[i].getHealth(), EPS, "blast, suit " + i);
            }
            game.tick(20); // past the hurt cooldown
            for (int i = 0; i < all.length; i++) {
                float before = all[i].getHealth();
                // A 10-block fall gives 7 before reduction. The MOPP suit takes ceil(7 x 0.8) =
                // ceil(5.6) = 6, and the unsealed set takes ceil(7 x 0.2375) = ceil(1.66) = 2.
                boolean hurt = all[i].causeFallDamage(10.0, 1.0F, level.damageSources().fall());
                // causeFallDamage reports false only for the sealed set, which takes nothing.
                assertEquals(i != 5, hurt, "suit " + i);
                assertEquals(before - fall[i], all[i].getHealth(), EPS, "fall, suit " + i);
            }
            // Only explosions are reduced.
            game.tick(20);
            // The sealed zombie is at 19.6 after the blast (20 - 8 x 0.05) and was not hurt by the
            // fall.
            sealed.hurtServer(level, level.damageSources().magic(), 4.0F);
            // The full 4 lands: 19.6 - 4 = 15.6.
            assertEquals(19.6F - 4.0F, sealed.getHealth(), EPS);
        } finally {
            TestGame.discardSpawnedZombies();
        }
    }

    @Test
    void sealedHelmetsGiveAirTheMaskReadsTheDoseAndTheVisorGlowFollowsRange() {
        StandInGame game = TestGame.game();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        try {
            TestGame.switchGameMode(GameType.SURVIVAL);
            player.teleportTo(4800.5, 64, 500.5);
            // The MOPP mask alone, with no Geiger counter held, is expected to show the dose
            // meter.
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.MOPP.get(ArmorPiece.HELMET).get()));
            ((RadsHolder) player).alletia$setRads(30);
            // A lone Juggernaut helmet on a zombie; its visor should make nearby monsters glow,
            // including another zombie.
            Zombie wearer = TestGame.spawnZombie(4700.5, 64, 500.5);
            wearer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.JUGGERNAUT.get(ArmorPiece.HELMET).get()));
            // bare sits about 11 blocks from the wearer (5 on x, 10 on z) and monster 20 on x,
            // both inside the 28-block box.
            Zombie bare = TestGame.spawnZombie(4705.5, 64, 510.5);
            Zombie monster = TestGame.spawnZombie(4720.5, 64, 500.5);
            wearer.setAirSupply(0);
            bare.setAirSupply(0);
            // Marks where this test's printed lines begin.
            int from = game.log().size();
            game.tick(20);
            assertEquals(wearer.getMaxAirSupply(), wearer.getAirSupply());
            assertTrue(bare.getAirSupply() < bare.getMaxAirSupply());
            assertTrue(monster.hasGlowingTag() && bare.hasGlowingTag());
            assertFalse(player.hasEffect(MobEffects.NIGHT_VISION), "the MOPP mask has no night vision");
            List<String> printed = TestGame.printedSince(from);
            // With no zone here, the meter shows only the stored 30 rad, with no rate part.
            assertTrue(printed.contains("[action bar] \u2622 |................... 30 rad"), printed.toString());

            monster.teleportTo(4760.5, 64, 500.5); // out of the 28-block box
            game.tick(20);
            // The glow clears once the monster leaves the box, while the closer bare zombie keeps
            // it.
            assertFalse(monster.hasGlowingTag());
            assertTrue(bare.hasGlowingTag());
            // With the helmet removed, nothing keeps the glow on bare, so it ends within the next
            // 20 ticks.
            wearer.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            game.tick(20);
            assertFalse(bare.hasGlowingTag(), "the glow stays after the visor came off");
        } finally {
            // Zombies are discarded and the player restored even if an assertion fails.
            TestGame.discardSpawnedZombies();
            TestGame.putThePlayerBack();
        }
    }
}
