package com.alletia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.alletia.item.ArmorPiece;
import com.alletia.registry.ModEffects;
import com.alletia.system.FlashLights;
import com.alletia.system.NuclearBlast;
import com.alletia.system.RadsHolder;
import com.alletia.vehicle.AbstractVehicle;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.impl.game.StandInGame;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The one game all tests share (booted by the start's Java boot on first use, in target/test-run), and the ways the
 * tests play it: the player, clicks, messages, ticks, entities.
 */
public final class TestGame {

    private TestGame() {
    }

    public static StandInGame game() {
        return StandInGame.start(Path.of("target", "test-run"));
    }

    public static ServerLevel level() {
        return game().level();
    }

    public static ServerPlayer player() {
        return game().player();
    }

    // ---- the player ----

    private static GameType gameModeFound;

    /** Sets the player's game mode for a test; {@link #putThePlayerBack()} gives back the mode found. */
    public static void switchGameMode(GameType mode) {
        if (gameModeFound == null) gameModeFound = player().gameMode();
        player().setGameMode(mode);
    }

    /** Moves the player (kept still), e.g. into a test's region. */
    public static void standAt(double x, double y, double z) {
        player().teleportTo(x, y, z);
        player().setDeltaMovement(Vec3.ZERO);
    }

    /** Puts the stack in the player's main hand and returns the stack held. */
    public static ItemStack hold(ItemStack stack) {
        player().setItemSlot(EquipmentSlot.MAINHAND, stack);
        return player().getMainHandItem();
    }

    /**
     * Puts the player back as the conventions say: on foot at 0.5 64 48.5, the game mode found, an empty inventory, no
     * screen open; unhurt, without dose or effects, not sneaking, looking ahead.
     */
    public static void putThePlayerBack() {
        ServerPlayer player = player();
        player.stopRiding();
        if (gameModeFound != null) player.setGameMode(gameModeFound);
        gameModeFound = null;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, ItemStack.EMPTY);
        ((RadsHolder) player).alletia$setRads(0);
        player.removeEffect(ModEffects.sickness());
        player.removeEffect(MobEffects.WEAKNESS);
        player.removeEffect(MobEffects.NIGHT_VISION);
        player.removeEffect(Compat.nausea());
        player.removeEffect(Compat.miningFatigue());
        player.setHealth(player.getMaxHealth());
        player.resetFallDistance();
        player.setShiftKeyDown(false);
        player.setYRot(0);
        player.setXRot(0);
        standAt(0.5, 64, 48.5);
        if (Minecraft.getInstance().gui.screen() != null) Minecraft.getInstance().gui.setScreen(null);
        game().tick(1);
    }

    /** For a test class ({@code @ExtendWith}): each test plays as a survival player, put back after it. */
    public static final class SurvivalPlayer implements BeforeEachCallback, AfterEachCallback {
        @Override
        public void beforeEach(ExtensionContext context) {
            switchGameMode(GameType.SURVIVAL);
        }

        @Override
        public void afterEach(ExtensionContext context) {
            putThePlayerBack();
        }
    }

    /** Dresses an entity in every piece of a suit. */
    public static void wearSuit(LivingEntity entity, Map<ArmorPiece, ? extends Supplier<? extends Item>> suit) {
        for (ArmorPiece piece : ArmorPiece.values()) entity.setItemSlot(piece.slot(), new ItemStack(suit.get(piece).get()));
    }

    // ---- clicks, messages and payloads ----

    /** A right click on a face of the block at {@code pos} with what the main hand holds, through ServerPlayerGameMode. */
    public static InteractionResult click(BlockPos pos, Direction face) {
        ServerPlayer player = player();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5,
                face.getStepZ() * 0.5), face, pos, false);
        return player.gameMode.useItemOn(player, level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
    }

    /** A right click on the top of the block at {@code pos}. */
    public static InteractionResult click(BlockPos pos) {
        return click(pos, Direction.UP);
    }

    /** A right click in the air with what the main hand holds, through ServerPlayerGameMode. */
    public static InteractionResult clickAir() {
        ServerPlayer player = player();
        return player.gameMode.useItem(player, level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** The top of the flat ground (grass, y 63) at a column. */
    public static BlockPos groundAt(int x, int z) {
        return new BlockPos(x, 63, z);
    }

    /** The text of the last message the player got (chat or action bar), or "". */
    public static String lastMessage() {
        List<Player.Message> all = player().receivedMessages();
        return all.isEmpty() ? "" : all.get(all.size() - 1).text().getString();
    }

    /** The lines the game printed from line {@code from} of its log on. */
    public static List<String> printedSince(int from) {
        List<String> log = game().log();
        return log.subList(from, log.size());
    }

    /** An item's tooltip lines as text. */
    public static List<String> tooltipLines(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL).stream()
                .map(line -> line.getString()).toList();
    }

    /** A payload the client sends, handled by the server on the next tick. */
    public static void sendFromClient(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
        game().tick(1);
    }

    // ---- ticks ----

    /** Ticks until {@code done} holds (at most {@code maxTicks} ticks); true when it held. */
    public static boolean tickUntil(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks; i++) {
            if (done.getAsBoolean()) return true;
            game().tick(1);
        }
        return done.getAsBoolean();
    }

    /** Ticks until {@code done} holds, failing with {@code what} when it has not after {@code maxTicks} ticks. */
    public static void tickUntil(BooleanSupplier done, int maxTicks, String what) {
        assertTrue(tickUntil(done, maxTicks), what + " (after " + maxTicks + " ticks)");
    }

    /** Ticks until no blast wave runs and no detonation light is left, failing after 1200 ticks. */
    public static void tickUntilBlastsEnd() {
        tickUntil(() -> !NuclearBlast.isActive(level()) && FlashLights.positions(level()).isEmpty(), 1200,
                "the blasts end");
    }

    /** Ticks until no blast wave centred within a block and a half of {@code centre} is left (at most 600 ticks). */
    public static void tickUntilTheBlastAtEnds(Vec3 centre) {
        tickUntil(() -> NuclearBlast.active(level()).stream().noneMatch(w -> w.center().distanceTo(centre) < 1.5), 600);
    }

    // ---- blocks and entities ----

    /** Counts the blocks of the given kinds in the box of half-side {@code reach} around a column, y minY..maxY. */
    public static int countBlocks(Vec3 centre, int reach, int minY, int maxY, Block... kinds) {
        int count = 0;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockState state = level().getBlockState(BlockPos.containing(centre.x + x, y, centre.z + z));
                    for (Block kind : kinds) {
                        if (state.is(kind)) count++;
                    }
                }
            }
        }
        return count;
    }

    private static final List<Zombie> ZOMBIES_SPAWNED = new ArrayList<>();

    /** Spawns a zombie, kept in the level until {@link #discardSpawnedZombies()}. */
    public static Zombie spawnZombie(double x, double y, double z) {
        Zombie zombie = EntityTypes.ZOMBIE.create(level(), EntitySpawnReason.COMMAND);
        zombie.snapTo(x, y, z, 0F, 0F);
        level().addFreshEntity(zombie);
        ZOMBIES_SPAWNED.add(zombie);
        return zombie;
    }

    /** Takes every zombie {@link #spawnZombie} spawned out of the level. */
    public static void discardSpawnedZombies() {
        ZOMBIES_SPAWNED.forEach(Entity::discard);
        ZOMBIES_SPAWNED.clear();
    }

    /** The entities of a class in the cube of half-side {@code reach} around {@code at}. */
    public static <T extends Entity> List<T> around(Class<T> type, Vec3 at, double reach) {
        return level().getEntitiesOfClass(type, new AABB(at, at).inflate(reach));
    }

    /** A vehicle placed by {@code /alletia vehicle}, found next to the place. */
    public static <T extends AbstractVehicle> T placeVehicle(String type, Class<T> vehicleClass, int x, int y, int z) {
        List<String> out = game().command("/alletia vehicle " + type + " " + x + " " + y + " " + z);
        assertTrue(out.contains("Vehicle placed: " + type), out.toString());
        List<T> found = around(vehicleClass, new Vec3(x, y, z), 1.5);
        assertEquals(1, found.size());
        return found.get(0);
    }
}
