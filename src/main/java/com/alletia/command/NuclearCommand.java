/*
 * Registers the /alletia command tree with Brigadier and carries out each subcommand by passing
 * its arguments to the mod's radiation, blast, warhead, rocket, vehicle and exhibition systems,
 * then reporting back to the command source. register hangs every branch off one literal builder
 * and registers it once. Simple branches run inline lambdas, and the rest call the private static
 * helpers below. Each handler's int is the command result: 0 on a failure it reports itself,
 * otherwise 1 or a count or radius. Per-level state such as RadiationData and CorruptionData is
 * fetched fresh on every call rather than cached.
 */
package com.alletia.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.alletia.Compat;
import com.alletia.NuclearConfig;
import com.alletia.block.entity.LaunchPadBlockEntity;
import com.alletia.registry.ModEffects;
import com.alletia.rocket.RocketType;
import com.alletia.system.CorruptBlast;
import com.alletia.system.CorruptionData;
import com.alletia.system.DetonationPhases;
import com.alletia.system.NuclearBlast;
import com.alletia.system.RadiationData;
import com.alletia.system.RadiationEvents;
import com.alletia.system.RadsHolder;
import com.alletia.warhead.CorruptArsenal;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * /alletia — detonations, fall-out, rads, launches, rockets and vehicles.
 * Gamemaster subcommands are gated by Compat.isGamemaster; rads, the fallout
 * report and status are open to everyone.
 */
public final class NuclearCommand {

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private NuclearCommand() {}

    /**
     * All branches hang off one "alletia" literal. Branches without requires() are open to
     * every source; the rest need Compat.isGamemaster.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every branch below is attached to this one builder before dispatcher.register runs at
        // the end, so the whole tree is built before it is registered.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("alletia");

        // ------------------------------------------------------------------
        // Radiation — personal dose and the shelter it hides behind
        // ------------------------------------------------------------------
        root.then(Commands.literal("rads")
                .executes(ctx -> {
                    // getPlayerOrException throws a CommandSyntaxException when the source is not
                    // a player, such as the console, so Brigadier reports an error instead of a
                    // dose.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    float dose = RadiationEvents.rads(player);
                    float rate = RadiationEvents.doseRate(player);
                    // Locale.ROOT keeps the decimal point a '.' whatever the server locale. The
                    // shielding fraction is scaled and rounded, so 0.375 shows as 38%. Passing
                    // false keeps the reading private to the caller instead of echoing it to other
                    // operators.
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            RadiationEvents.colour(dose) + "☢ " + RadiationEvents.meter(dose)
                                    + " §f" + String.format(Locale.ROOT, "%.1f", dose) + " rad  (+"
                                    + String.format(Locale.ROOT, "%.2f", rate) + "/s, shielded "
                                    + Math.round(RadiationEvents.shielding(player) * 100) + "%)"), false);
                    // The result is 1 whatever the dose, so scripts can only learn that the
                    // reading ran.
                    return 1;
                })
                .then(Commands.literal("clear").requires(Compat::isGamemaster)
                        .executes(ctx -> {
                            // Clearing acts only on the executing player. The cast to RadsHolder
                            // throws ClassCastException if the player object does not implement
                            // it, and the sickness effect is removed together with the zeroed
                            // dose.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            ((RadsHolder) player).alletia$setRads(0);
                            player.removeEffect(ModEffects.sickness());
                            // Passing true broadcasts the clear to other operators, unlike the
                            // private dose reading.
                            ctx.getSource().sendSuccess(
                                    () -> Component.translatable("command.alletia.rads_cleared"), true);
                            return 1;
                        })));

        // ------------------------------------------------------------------
        // Fall-out — what detonations leave behind
        // ------------------------------------------------------------------
        root.then(Commands.literal("fallout")
                .executes(ctx -> {
                    // The report uses the source's own level and position, so a command block or
                    // an execute-positioned source reports for its location.
                    ServerLevel level = ctx.getSource().getLevel();
                    RadiationData data = RadiationData.get(level);
                    // The current game time is passed to doseAt, so the reported dose can depend
                    // on when it is asked as well as where.
                    long now = level.getGameTime();
                    Vec3 here = ctx.getSource().getPosition();
                    int zones = data.zones().size();
                    float dose = data.doseAt(here, now);
                    ctx.getSource().sendSuccess(() -> Component.translatable(
                            "command.alletia.fallout_report", zones,
                            String.format(Locale.ROOT, "%.2f", dose)), false);
                    // Returning the zone count lets execute store result capture how many zones
                    // exist, and it is 0 when there are none.
                    return zones;
                })
                .then(Commands.literal("clear").requires(Compat::isGamemaster)
                        .executes(ctx -> {
                            // The value clear() returns is used as the number of zones removed,
                            // for both the message and the command result.
                            int cleared = RadiationData.get(ctx.getSource().getLevel()).clear();
                            ctx.getSource().sendSuccess(
                                    () -> Component.translatable("command.alletia.fallout_cleared", cleared), true);
                            return cleared;
                        })));

        // ------------------------------------------------------------------
        // Gamemaster detonation with the config default radius
        // ------------------------------------------------------------------
        root.then(Commands.literal("detonate").requires(Compat::isGamemaster)
                .then(Commands.argument("position", Vec3Argument.vec3())
                        .executes(ctx -> detonate(ctx.getSource(),
                                Vec3Argument.getVec3(ctx, "position"), NuclearConfig.blastRadius()))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 1000))
                                .executes(ctx -> detonate(ctx.getSource(),
                                        Vec3Argument.getVec3(ctx, "position"),
                                        IntegerArgumentType.getInteger(ctx, "radius"))))));

        // Staged heavy detonation.
        root.then(Commands.literal("phased").requires(Compat::isGamemaster)
                .then(Commands.argument("position", Vec3Argument.vec3())
                        .executes(ctx -> phased(ctx.getSource(),
                                Vec3Argument.getVec3(ctx, "position"),
                                NuclearConfig.number(NuclearConfig.HEAVY_BLAST_RADIUS)))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(8, 1000))
                                .executes(ctx -> phased(ctx.getSource(),
                                        Vec3Argument.getVec3(ctx, "position"),
                                        IntegerArgumentType.getInteger(ctx, "radius"))))));

        // Any warhead in the arsenal, by id.
        root.then(Commands.literal("warhead").requires(Compat::isGamemaster)
                .then(Commands.argument("warhead", StringArgumentType.string())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                Warheads.all().stream().map(Warhead::id), b))
                        .then(Commands.argument("position", Vec3Argument.vec3())
                                .executes(ctx -> detonate(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "warhead"),
                                        Vec3Argument.getVec3(ctx, "position"))))));

        // Fire a missile from one point to another.
        root.then(Commands.literal("fire").requires(Compat::isGamemaster)
                .then(Commands.argument("warhead", StringArgumentType.string())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                Warheads.all().stream().map(Warhead::id), b))
                        .then(Commands.argument("from", BlockPosArgument.blockPos())
                                .then(Commands.argument("to", BlockPosArgument.blockPos())
                                        .executes(ctx -> {
                                            // The id is resolved only here. Suggestions list the
                                            // arsenal ids, but string() accepts any quoted or
                                            // unquoted text, so an unknown id ends with a failure
                                            // message and 0.
                                            Warhead warhead = Warheads.byId(StringArgumentType.getString(ctx, "warhead"));
                                            if (warhead == null) {
                                                ctx.getSource().sendFailure(Component.translatable(
                                                        "command.alletia.unknown_warhead",
                                                        StringArgumentType.getString(ctx, "warhead")));
                                                return 0;
                                            }
                                            // from and to use getBlockPos rather than
                                            // getLoadedBlockPos, so either end may lie in an
                                            // unloaded chunk.
                                            net.minecraft.core.BlockPos from = BlockPosArgument.getBlockPos(ctx, "from");
                                            net.minecraft.core.BlockPos to = BlockPosArgument.getBlockPos(ctx, "to");
                                            // The owner UUID is the executing entity's, and it is
                                            // null when a non-entity source such as the console
                                            // fires.
                                            com.alletia.entity.MissileEntity missile =
                                                    com.alletia.entity.MissileEntity.create(ctx.getSource().getLevel(),
                                                            from, to, ctx.getSource().getEntity() == null ? null
                                                                    : ctx.getSource().getEntity().getUUID(), warhead);
                                            // The missile exists in the world only from this call,
                                            // and the command keeps no reference to it afterwards.
                                            ctx.getSource().getLevel().addFreshEntity(missile);
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "Fired " + warhead.id()), true);
                                            return 1;
                                        })))));

        // Start an assembly job at the given percent.
        root.then(Commands.literal("assemble").requires(Compat::isGamemaster)
                .then(Commands.argument("table", BlockPosArgument.blockPos())
                        .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                .then(Commands.argument("warhead", StringArgumentType.string())
                                        .executes(ctx -> {
                                            // getLoadedBlockPos throws if the chunk is not loaded,
                                            // so the block entity lookup below reads a loaded
                                            // position.
                                            net.minecraft.core.BlockPos pos = BlockPosArgument.getLoadedBlockPos(ctx, "table");
                                            net.minecraft.world.level.block.entity.BlockEntity be =
                                                    ctx.getSource().getLevel().getBlockEntity(pos);
                                            // The pattern test also fails on a null block entity,
                                            // so an empty position gets the same message as a
                                            // wrong block.
                                            if (!(be instanceof com.alletia.block.entity.AssemblyTableBlockEntity table)) {
                                                ctx.getSource().sendFailure(Component.literal(
                                                        "No assembly table at " + pos.toShortString()));
                                                return 0;
                                            }
                                            String id = StringArgumentType.getString(ctx, "warhead");
                                            // The 0..100 argument becomes a fraction, so 75 is
                                            // passed as 0.75. Any false result from adminStart is
                                            // reported with the unknown-warhead message.
                                            if (!table.adminStart(id, IntegerArgumentType.getInteger(ctx, "percent") / 100f)) {
                                                ctx.getSource().sendFailure(Component.translatable(
                                                        "command.alletia.unknown_warhead", id));
                                                return 0;
                                            }
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal("Assembly job: " + id), true);
                                            return 1;
                                        })))));

        // Trigger a launch pad at a target.
        root.then(Commands.literal("launch").requires(Compat::isGamemaster)
                .then(Commands.argument("pad", BlockPosArgument.blockPos())
                        .then(Commands.argument("target", BlockPosArgument.blockPos())
                                .executes(ctx -> launch(ctx.getSource(),
                                        BlockPosArgument.getLoadedBlockPos(ctx, "pad"),
                                        BlockPosArgument.getBlockPos(ctx, "target"))))));

        // ------------------------------------------------------------------
        // Heavy rockets and launch complexes
        // ------------------------------------------------------------------
        root.then(Commands.literal("rocket").requires(Compat::isGamemaster)
                .then(Commands.argument("type", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(RocketType.values()).map(t -> t.id), b))
                        .then(Commands.argument("position", BlockPosArgument.blockPos())
                                .executes(ctx -> rocket(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "type"),
                                        BlockPosArgument.getBlockPos(ctx, "position"), null))
                                .then(Commands.argument("target", BlockPosArgument.blockPos())
                                        .executes(ctx -> rocket(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "type"),
                                                BlockPosArgument.getBlockPos(ctx, "position"),
                                                BlockPosArgument.getBlockPos(ctx, "target")))))));
        // The core must be in a loaded chunk. Leaving out the target configures and builds the
        // complex without launching it, as complex() below shows.
        root.then(Commands.literal("complex").requires(Compat::isGamemaster)
                .then(Commands.argument("core", BlockPosArgument.blockPos())
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(RocketType.values()).map(t -> t.id), b))
                                .executes(ctx -> complex(ctx.getSource(),
                                        BlockPosArgument.getLoadedBlockPos(ctx, "core"),
                                        StringArgumentType.getString(ctx, "type"), null))
                                .then(Commands.argument("target", BlockPosArgument.blockPos())
                                        .executes(ctx -> complex(ctx.getSource(),
                                                BlockPosArgument.getLoadedBlockPos(ctx, "core"),
                                                StringArgumentType.getString(ctx, "type"),
                                                BlockPosArgument.getBlockPos(ctx, "target")))))));

        // ------------------------------------------------------------------
        // Vehicles and the warhead showroom
        // ------------------------------------------------------------------
        root.then(Commands.literal("vehicle").requires(Compat::isGamemaster)
                .then(Commands.argument("type", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                java.util.List.of("tank", "artillery", "mlrs", "tel", "bomber"), b))
                        .then(Commands.argument("position", Vec3Argument.vec3())
                                .executes(ctx -> vehicle(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "type"),
                                        Vec3Argument.getVec3(ctx, "position"))))));
        // Without an argument the exhibition entrance is the block containing the source position,
        // and the facing always comes from the source's yaw.
        root.then(Commands.literal("showcase").requires(Compat::isGamemaster)
                .executes(ctx -> showcase(ctx.getSource(),
                        net.minecraft.core.BlockPos.containing(ctx.getSource().getPosition())))
                .then(Commands.argument("position", BlockPosArgument.blockPos())
                        .executes(ctx -> showcase(ctx.getSource(),
                                BlockPosArgument.getBlockPos(ctx, "position")))));

        // Active blast waves and their progress.
        root.then(Commands.literal("status")
                .executes(ctx -> status(ctx.getSource())));

        // Corrupted-warhead fields; "clear" removes them.
        root.then(Commands.literal("corruption").requires(Compat::isGamemaster)
                .executes(ctx -> corruption(ctx.getSource(), false))
                .then(Commands.literal("clear")
                        .executes(ctx -> corruption(ctx.getSource(), true))));

        // Plant a contamination zone.
        root.then(Commands.literal("zone").requires(Compat::isGamemaster)
                .then(Commands.argument("position", BlockPosArgument.blockPos())
                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 512))
                                .executes(ctx -> {
                                    ServerLevel level = ctx.getSource().getLevel();
                                    // The block position is shifted to its centre, so block (10,
                                    // 64, -3) becomes (10.5, 64.5, -2.5).
                                    Vec3 center = Vec3.atCenterOf(BlockPosArgument.getLoadedBlockPos(ctx, "position"));
                                    int radius = IntegerArgumentType.getInteger(ctx, "radius");
                                    // The zone starts at the current game time with a fixed 6.0F
                                    // value and a duration read from the FALLOUT_TICKS config
                                    // entry. The radius is limited to 1..512 at parse time.
                                    RadiationData.get(level).addZone(center, radius,
                                            6.0F,
                                            level.getGameTime(),
                                            NuclearConfig.number(NuclearConfig.FALLOUT_TICKS));
                                    ctx.getSource().sendSuccess(() -> Component.translatable(
                                            "command.alletia.zone_added", radius), true);
                                    return 1;
                                }))));

        // Registration happens once, after every branch has been attached.
        dispatcher.register(root);
    }

    /**
     * A linear scan over the enum matches ids exactly and is case-sensitive. On a miss it sends
     * the failure message itself, so callers only need to return 0.
     */
    @Nullable
    private static RocketType rocketType(CommandSourceStack source, String id) {
        for (RocketType type : RocketType.values()) {
            if (type.id.equals(id)) return type;
        }
        source.sendFailure(Component.literal("Unknown rocket: " + id + " (titan, colossus, spear)"));
        return null;
    }

    /**
     * The rocket type is resolved first, so an unknown type fails before the block at core is
     * checked.
     */
    private static int complex(CommandSourceStack source, net.minecraft.core.BlockPos core,
            String id, @Nullable net.minecraft.core.BlockPos target) {
        RocketType type = rocketType(source, id);
        if (type == null) return 0;
        net.minecraft.world.level.block.entity.BlockEntity be = source.getLevel().getBlockEntity(core);
        // The pattern test fails for both a missing block entity and a block entity of another
        // kind.
        if (!(be instanceof com.alletia.block.entity.LaunchComplexBlockEntity complex)) {
            source.sendFailure(Component.literal("No Launch Complex Core at " + core.toShortString()));
            return 0;
        }
        // When no target is given, the core's own position is passed as the target.
        complex.configure(type, target == null ? core : target);
        // build() runs only when the complex reports it is not built, so repeating the command
        // does not rebuild it.
        if (!complex.built()) complex.build();
        // Short-circuiting means launch is called only when a target was given. The message says
        // "ready" whenever launching is false, and the result is still 1.
        boolean launched = target != null && complex.launch(null);
        source.sendSuccess(() -> Component.literal("Launch complex: " + type.id
                + (launched ? ", launching" : ", ready")), true);
        return 1;
    }

    private static int rocket(CommandSourceStack source, String id,
            net.minecraft.core.BlockPos at, @Nullable net.minecraft.core.BlockPos target) {
        RocketType type = rocketType(source, id);
        if (type == null) return 0;
        // The rocket is centred on the block horizontally but sits at the block's bottom, so (5,
        // 70, 8) spawns at (5.5, 70, 8.5).
        com.alletia.entity.HeavyRocketEntity rocket =
                com.alletia.entity.HeavyRocketEntity.create(source.getLevel(),
                        new net.minecraft.world.phys.Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 0.5), type);
        // The tag lets entity selectors such as @e[tag=alletia_rocket] find rockets spawned by
        // this command.
        rocket.addTag("alletia_rocket");
        source.getLevel().addFreshEntity(rocket);
        // launch runs only after the rocket has been added to the level. It receives the executing
        // entity's UUID, or null for non-entity sources.
        if (target != null) {
            rocket.launch(target, source.getEntity() == null ? null : source.getEntity().getUUID());
        }
        String name = type.id;
        source.sendSuccess(() -> Component.literal("Rocket " + name
                + (target == null ? " placed" : " launching")), true);
        return 1;
    }

    /**
     * The reported radius and the result come from the returned wave, not the argument. The
     * optional argument allows 8..1000, and the default comes from the HEAVY_BLAST_RADIUS config
     * entry.
     */
    private static int phased(CommandSourceStack source, Vec3 center, int radius) {
        NuclearBlast.BlastWave wave = DetonationPhases.detonate(source.getLevel(), center, radius, null);
        // The int casts truncate toward zero, so a centre x of -3.7 is shown as -3.
        source.sendSuccess(() -> Component.translatable("command.alletia.detonated",
                wave.radius(), (int) center.x, (int) center.y, (int) center.z), true);
        return wave.radius();
    }

    /**
     * This handles the detonate branch: the radius argument allows 1..1000, and
     * NuclearConfig.blastRadius() is used when it is omitted. The message and result take the
     * radius from the returned wave.
     */
    private static int detonate(CommandSourceStack source, Vec3 center, int radius) {
        ServerLevel level = source.getLevel();
        NuclearBlast.BlastWave wave = NuclearBlast.detonate(level, center, radius, null);
        source.sendSuccess(() -> Component.translatable("command.alletia.detonated",
                wave.radius(), (int) center.x, (int) center.y, (int) center.z), true);
        return wave.radius();
    }

    /**
     * The pad position was loaded-checked by getLoadedBlockPos. A missing or non-pad block entity
     * gives the no-pad message.
     */
    private static int launch(CommandSourceStack source, net.minecraft.core.BlockPos padPos, net.minecraft.core.BlockPos target) {
        if (!(source.getLevel().getBlockEntity(padPos) instanceof LaunchPadBlockEntity pad)) {
            source.sendFailure(Component.translatable("message.alletia.no_pad_found"));
            return 0;
        }
        // The target is set before beginLaunch so the sequence uses it, and it stays set on the
        // pad even if the launch is refused.
        pad.setTarget(target);
        LaunchPadBlockEntity.Result result = pad.beginLaunch();
        // Any result other than SEQUENCE_STARTED is reported through its own message key, with the
        // configured maximum strike range supplied as the message argument.
        if (result != LaunchPadBlockEntity.Result.SEQUENCE_STARTED) {
            source.sendFailure(Component.translatable(result.messageKey(),
                    String.valueOf(NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE))));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("message.alletia.launched",
                target.getX() + ", " + target.getY() + ", " + target.getZ()), true);
        return 1;
    }

    private static int vehicle(CommandSourceStack source, String type, Vec3 at) {
        ServerLevel level = source.getLevel();
        // Every vehicle is created facing the source's yaw.
        float yaw = source.getRotation().y;
        // The switch matches the exact lowercase names that the suggestions offer. The bomber
        // factory takes the three coordinates separately instead of a Vec3.
        net.minecraft.world.entity.Entity vehicle = switch (type) {
            case "tank" -> com.alletia.vehicle.TankEntity.create(level, at, yaw);
            case "artillery" -> com.alletia.vehicle.ArtilleryEntity.create(level, at, yaw);
            case "mlrs" -> com.alletia.vehicle.RocketArtilleryEntity.create(level, at, yaw);
            case "tel" -> com.alletia.vehicle.TelTruckEntity.create(level, at, yaw);
            case "bomber" -> com.alletia.vehicle.BomberEntity.create(level,
                    at.x, at.y, at.z, yaw);
            default -> null;
        };
        // An unmatched name reaches here through the default branch, so nothing is spawned.
        if (vehicle == null) {
            source.sendFailure(Component.literal("Unknown vehicle: " + type
                    + " (tank, artillery, mlrs, tel, bomber)"));
            return 0;
        }
        // The tag lets selectors such as @e[tag=alletia_spawned] find vehicles placed by this
        // command.
        vehicle.addTag("alletia_spawned");
        level.addFreshEntity(vehicle);
        source.sendSuccess(() -> Component.literal("Vehicle placed: " + type), true);
        return 1;
    }

    private static int showcase(CommandSourceStack source, net.minecraft.core.BlockPos entrance) {
        // fromYRot turns the source's yaw into a horizontal Direction, and that direction is the
        // way the exhibition is built from the entrance.
        net.minecraft.core.Direction forward = net.minecraft.core.Direction.fromYRot(source.getRotation().y);
        com.alletia.system.Exhibition.Built built = com.alletia.system.Exhibition.build(
                source.getLevel(), entrance, forward);
        // The result is the number of exhibits in the built plan, which the message reports
        // together with the plan's width and depth.
        int pieces = built.plan().exhibits().size();
        source.sendSuccess(() -> Component.translatable("command.alletia.showcase_built",
                pieces, built.plan().width(), built.plan().depth(),
                entrance.getX() + ", " + entrance.getY() + ", " + entrance.getZ()), true);
        return pieces;
    }

    /**
     * Every field is listed before any clearing, so a clear still shows what it removed.
     */
    private static int corruption(CommandSourceStack source, boolean clear) {
        CorruptionData data = CorruptionData.get(source.getLevel());
        // n is taken before the lists are emptied, so the closing line reads "Cleared n" with the
        // count that existed.
        int n = data.fields.size();
        for (CorruptionData.Field f : data.fields) {
            // front and progress are truncated, so a progress of 0.426 prints as 42%. Only the x
            // and z of the field are shown.
            String line = String.format(Locale.ROOT, "#%d %s r=%d front=%d %d%% at %d %d",
                    f.id, CorruptArsenal.byIndex(f.spec).en(), f.radius, (int) f.front,
                    (int) (f.progress() * 100), (int) f.x, (int) f.z);
            source.sendSuccess(() -> Component.literal(line), false);
        }
        if (clear) {
            // Both the fields and the frontier lists are emptied in place, and touch() is called
            // after these direct list changes.
            data.fields.clear();
            data.frontier.clear();
            data.touch();
        }
        // spread is read from the data after any clear, and the message is not broadcast.
        source.sendSuccess(() -> Component.literal((clear ? "Cleared " : "") + n
                + " corrupted field(s), spread " + data.spread), false);
        return n;
    }

    private static int status(CommandSourceStack source) {
        // Only waves the blast system reports as active are listed. With none, the idle message is
        // sent and the result is 0.
        java.util.List<NuclearBlast.BlastWave> waves = NuclearBlast.active(source.getLevel());
        if (waves.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("command.alletia.status_idle"), false);
            return 0;
        }
        for (NuclearBlast.BlastWave w : waves) {
            // Integer division truncates, so 37 of 120 chunks gives 3700 / 120 = 30%. A wave with
            // zero total chunks shows 100% instead of dividing by zero.
            int percent = w.chunksTotal() == 0 ? 100 : w.chunksDone() * 100 / w.chunksTotal();
            source.sendSuccess(() -> Component.translatable("command.alletia.status_wave",
                    w.radius(), (int) w.center().x, (int) w.center().z,
                    percent, w.chunksDone(), w.chunksTotal()), false);
        }
        // The result is the number of active waves listed.
        return waves.size();
    }

    private static int detonate(CommandSourceStack source, String id, Vec3 center) {
        // Handles the warhead branch. Unknown ids fail here, since the argument accepts any
        // string.
        Warhead warhead = Warheads.byId(id);
        if (warhead == null) {
            source.sendFailure(Component.translatable("command.alletia.unknown_warhead", id));
            return 0;
        }
        // Warheads with the CORRUPTED trait take the corruption path and never reach NuclearBlast.
        // The executing entity is passed along and may be null.
        if (warhead.is(Warhead.Trait.CORRUPTED)) {
            CorruptionData.Field field = CorruptBlast.detonate(source.getLevel(), center, warhead,
                    source.getEntity());
            // A null field is reported and returned as radius 0.
            int r = field == null ? 0 : field.radius;
            source.sendSuccess(() -> Component.translatable("command.alletia.detonated_warhead",
                    com.alletia.registry.ModArsenal.name(warhead.id()), r,
                    (int) center.x, (int) center.y, (int) center.z), true);
            return r;
        }
        // Every other warhead goes through NuclearBlast with the warhead itself instead of a bare
        // radius. The message and result use the returned wave's radius.
        NuclearBlast.BlastWave wave = NuclearBlast.detonate(source.getLevel(), center, warhead, null);
        source.sendSuccess(() -> Component.translatable("command.alletia.detonated_warhead",
                com.alletia.registry.ModArsenal.name(warhead.id()), wave.radius(),
                (int) center.x, (int) center.y, (int) center.z), true);
        return wave.radius();
    }

}
