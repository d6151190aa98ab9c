/*
 * Declares each custom play payload as a type, codec and handler triple, in one list for
 * server-to-client packets and one for client-to-server packets. The lists are built once when the
 * class loads and cannot be changed afterwards. Handlers for client-bound packets only call into
 * client screens and effects. Handlers for server-bound packets first check that the player is
 * near the addressed block or is driving a vehicle. They then clamp wire coordinates and pass the
 * result to a block entity or vehicle. The class holds no mutable state; sendTo only forwards to
 * Platform.
 */
package com.alletia.network;

import com.alletia.block.entity.LaunchConsoleBlockEntity;
import com.alletia.block.entity.MissileLauncherBlockEntity;
import com.alletia.vehicle.AbstractVehicle;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;

/** Every play payload type, one table for every loader.
 *
 *  Server→client payloads carry their handler in the table. Client-only
 *  classes are only ever referenced from inside those handler bodies.
 */
public final class ModNetwork {
    private ModNetwork() {}

    public static final String PROTOCOL_VERSION = "7";

    /**
     * A client-to-server entry: the codec decodes the payload from a FriendlyByteBuf, and the
     * handler gets that payload plus the ServerPlayer who sent it.
     */
    public record Serverbound<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler) {}

    /**
     * A server-to-client entry: the handler gets only the decoded payload, because there is no
     * sending player on the receiving side.
     */
    public record Clientbound<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec,
            Consumer<T> handler) {}

    /**
     * Adding a client-bound packet means adding an entry here whose record supplies a matching
     * TYPE and STREAM_CODEC.
     */
    public static final List<Clientbound<?>> CLIENTBOUND = List.of(
            new Clientbound<>(OpenConsolePayload.TYPE, OpenConsolePayload.STREAM_CODEC,
                    p -> com.alletia.client.ConsoleClientHandler.open(p)),
            new Clientbound<>(BlastFxPayload.TYPE, BlastFxPayload.STREAM_CODEC,
                    p -> com.alletia.client.fx.BlastEffects.start(p)),
            new Clientbound<>(OpenLauncherPayload.TYPE, OpenLauncherPayload.STREAM_CODEC,
                    p -> com.alletia.client.launcher.LauncherTerminalScreen.open(p.pos())),
            new Clientbound<>(TsunamiPayload.TYPE, TsunamiPayload.STREAM_CODEC,
                    p -> com.alletia.client.fx.TsunamiEffects.accept(p)),
            new Clientbound<>(OpenAssemblyPayload.TYPE, OpenAssemblyPayload.STREAM_CODEC,
                    p -> com.alletia.client.screen.AssemblyTableScreen.open(p.pos())),
            new Clientbound<>(CorruptFxPayload.TYPE, CorruptFxPayload.STREAM_CODEC,
                    p -> com.alletia.client.fx.CorruptEffects.start(p)),
            new Clientbound<>(CraterProgressPayload.TYPE, CraterProgressPayload.STREAM_CODEC,
                    p -> com.alletia.client.fx.CorruptEffects.progress(p)));

    /**
     * The vehicle handlers below apply different checks: pilot state only needs the player to ride
     * an AbstractVehicle, while actions and targets need the player to be its controlling
     * passenger.
     */
    public static final List<Serverbound<?>> SERVERBOUND = List.of(
            new Serverbound<>(ConsoleActionPayload.TYPE, ConsoleActionPayload.STREAM_CODEC,
                    ModNetwork::handleAction),
            new Serverbound<>(LauncherCommandPayload.TYPE, LauncherCommandPayload.STREAM_CODEC,
                    ModNetwork::handleLauncher),
            new Serverbound<>(AssemblyActionPayload.TYPE, AssemblyActionPayload.STREAM_CODEC,
                    ModNetwork::handleAssembly),
            new Serverbound<>(VehicleStatePayload.TYPE, VehicleStatePayload.STREAM_CODEC,
                    (msg, player) -> {
                        // Any passenger of an AbstractVehicle is accepted here, not only the
                        // driver; whether the state is used is left to receivePilotState.
                        if (player.getVehicle() instanceof AbstractVehicle vehicle)
                            vehicle.receivePilotState(player, msg);
                    }),
            new Serverbound<>(VehicleActionPayload.TYPE, VehicleActionPayload.STREAM_CODEC,
                    (msg, player) -> {
                        // A player who is not the driver gets null, so the action is dropped
                        // silently.
                        var vehicle = drivenBy(player);
                        if (vehicle != null) vehicle.action(player, msg.action());
                    }),
            new Serverbound<>(VehicleTargetPayload.TYPE, VehicleTargetPayload.STREAM_CODEC,
                    (msg, player) -> {
                        // Same validation as ConsoleActionPayload: never trust
                        // the coordinates off the wire.
                        var vehicle = drivenBy(player);
                        if (vehicle == null) return;
                        // The clear flag wins: the sent position is ignored and the target is
                        // reset to null.
                        if (msg.clear()) {
                            vehicle.setTarget(null);
                            return;
                        }
                        // X and Z are clamped to ±30,000,000, and Y to the level's minimum height
                        // up to one below its build height. For example, X = 2,000,000,000 becomes
                        // 30,000,000, and Y = 500 with a build height of 320 becomes 319.
                        int cap = 30_000_000;
                        var t = msg.target();
                        int tx = Math.max(-cap, Math.min(t.getX(), cap));
                        int ty = Math.max(com.alletia.Compat.minY(vehicle.level()),
                                Math.min(t.getY(), com.alletia.Compat.maxBuildHeight(vehicle.level()) - 1));
                        int tz = Math.max(-cap, Math.min(t.getZ(), cap));
                        vehicle.setTarget(new BlockPos(tx, ty, tz));
                    }));

    /** The vehicle the player is currently *driving*, or null. */
    @org.jetbrains.annotations.Nullable
    private static AbstractVehicle drivenBy(ServerPlayer player) {
        // Returns the vehicle only when it is an AbstractVehicle whose controlling passenger is
        // this exact player; plain passengers get null.
        return player.getVehicle() instanceof AbstractVehicle vehicle
                && vehicle.getControllingPassenger() == player ? vehicle : null;
    }

    /** Range check, target validation, then launcher-or-console dispatch. */
    private static void handleAction(ConsoleActionPayload msg, ServerPlayer player) {
        BlockPos console = msg.console();
        // The squared distance is measured to the block's centre, and 64 is 8 blocks squared. For
        // example, a player 9 blocks away gives 81 > 64, so the message is ignored.
        if (player.distanceToSqr(console.getX() + 0.5, console.getY() + 0.5, console.getZ() + 0.5) > 64) return;
        // Same clamp as the vehicle target: ±30,000,000 on X and Z, and the level's vertical build
        // range on Y.
        int cap = 30_000_000;
        int tx = Math.max(-cap, Math.min(msg.x(), cap));
        int ty = Math.max(com.alletia.Compat.minY(player.level()),
                Math.min(msg.y(), com.alletia.Compat.maxBuildHeight(player.level()) - 1));
        int tz = Math.max(-cap, Math.min(msg.z(), cap));
        var target = new BlockPos(tx, ty, tz);
        // A launch complex is checked first and takes a rocket type plus the target; a launch
        // console takes only the target; any other block entity leaves the message with no effect.
        if (player.level().getBlockEntity(console) instanceof com.alletia.block.entity.LaunchComplexBlockEntity complex) {
            // Math.max(0, ...) turns a negative rocket ordinal into 0 before byOrdinal; values
            // that are too large are left to byOrdinal.
            complex.configure(com.alletia.rocket.RocketType.byOrdinal(Math.max(0, msg.rocket())), target);
            // Configuring always happens, but launching needs both the message's launch flag and
            // the REMOTE_STRIKES config flag.
            if (msg.launch() && com.alletia.NuclearConfig.flag(com.alletia.NuclearConfig.REMOTE_STRIKES)) complex.launch(player);
        } else if (player.level().getBlockEntity(console) instanceof LaunchConsoleBlockEntity lc) {
            lc.setTarget(target);
            // The console target is set even when the launch is refused by the config flag.
            if (msg.launch() && com.alletia.NuclearConfig.flag(com.alletia.NuclearConfig.REMOTE_STRIKES)) lc.launch(player);
        }
    }

    /** Bench range + dispatch. */
    private static void handleAssembly(AssemblyActionPayload msg, ServerPlayer player) {
        var table = msg.table();
        // This is the same 8-block range rule as the console; a position without an assembly table
        // block entity is ignored.
        if (player.distanceToSqr(table.getX() + 0.5, table.getY() + 0.5, table.getZ() + 0.5) > 64) return;
        var be = player.level().getBlockEntity(table);
        if (!(be instanceof com.alletia.block.entity.AssemblyTableBlockEntity assembly)) return;
        switch (msg.action()) {
            case BLUEPRINT -> {
                var blueprint = com.alletia.item.CustomBombs.blueprint(msg.warhead());
                // An empty blueprint stack ends the handler before any paper is checked or taken.
                if (blueprint.isEmpty()) return;
                // Players with instabuild get the blueprint without paying paper.
                if (!player.getAbilities().instabuild) {
                    // One sheet of paper per blueprint; nothing is taken when it's missing.
                    if (com.alletia.crafting.AssemblyCost.count(player.getInventory(), net.minecraft.world.item.Items.PAPER) < 1) {
                        com.alletia.Compat.message(player,
                                net.minecraft.network.chat.Component.translatable("message.alletia.blueprint_paper")
                                        .withStyle(net.minecraft.ChatFormatting.RED), true);
                        return;
                    }
                    com.alletia.crafting.AssemblyCost.take(player, java.util.List.of(
                            new com.alletia.crafting.AssemblyCost.Line(net.minecraft.world.item.Items.PAPER, 1)));
                }
                // A full inventory drops the blueprint at the player's feet.
                if (!player.getInventory().add(blueprint))
                    player.drop(blueprint, false, Prediction.SERVER_ONLY);
                // The confirmation is sent whether the blueprint went into the inventory or was
                // dropped.
                com.alletia.Compat.message(player,
                        net.minecraft.network.chat.Component.translatable("message.alletia.blueprint_saved")
                                .withStyle(net.minecraft.ChatFormatting.AQUA), true);
            }
            case BUILD -> {
                // Building is handed off to the table entirely, with no cost check in this
                // handler.
                assembly.start(player, msg.warhead());
            }
        }
    }

    /** Range (12 blocks), action, dispatch onto the launcher block entity. */
    private static void handleLauncher(LauncherCommandPayload msg, ServerPlayer player) {
        BlockPos pos = msg.launcher();
        // 144 is 12 blocks squared, so the launcher accepts commands from farther away than the
        // console's 8 blocks.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 144) return;
        if (!(player.level().getBlockEntity(pos) instanceof MissileLauncherBlockEntity launcher)) return;
        switch (msg.action()) {
            case AIM -> {
                // A NaN or infinite yaw or elevation makes the aim command be ignored rather than
                // passed on.
                if (Float.isFinite(msg.yaw()) && Float.isFinite(msg.elevation()))
                    launcher.command(msg.yaw(), msg.elevation());
            }
            case TARGET -> {
                // Same clamp as the console and vehicle targets before the position reaches the
                // launcher.
                int cap = 30_000_000;
                BlockPos t = msg.target();
                int tx = Math.max(-cap, Math.min(t.getX(), cap));
                int ty = Math.max(com.alletia.Compat.minY(player.level()),
                        Math.min(t.getY(), com.alletia.Compat.maxBuildHeight(player.level()) - 1));
                int tz = Math.max(-cap, Math.min(t.getZ(), cap));
                launcher.setTarget(new BlockPos(tx, ty, tz));
            }
            // The remaining actions pass straight through after the range check; only LAUNCH
            // passes the player along.
            case AUTO_AIM -> launcher.autoAim();
            case LAUNCH   -> launcher.beginLaunch(player);
            case ABORT    -> launcher.abort();
            case STOW     -> launcher.stow();
        }
    }

    /**
     * This is typed to OpenConsolePayload only; the actual send is done by Platform.sendToPlayer.
     */
    public static void sendTo(ServerPlayer player, OpenConsolePayload payload) {
        com.alletia.platform.Platform.sendToPlayer(player, payload);
    }
}
