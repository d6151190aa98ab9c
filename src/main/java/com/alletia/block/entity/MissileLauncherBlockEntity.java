package com.alletia.block.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.NuclearConfig;
import com.alletia.entity.MissileEntity;
import com.alletia.launcher.FireSolution;
import com.alletia.launcher.LauncherGeometry;
import com.alletia.network.OpenLauncherPayload;
import com.alletia.platform.Platform;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModItems;
import com.alletia.registry.ModSounds;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The launch platform: a 3×3 pod carrying a turreted rail. It persists the loaded warhead, the
 * target and a two-axis aim, runs a staged, audible launch sequence, and keeps a beacon lit for a
 * while after the missile has gone.
 *
 * <p>The sequence is driven by {@link #serverTick()} on the server; the client eases the displayed
 * angles toward the synced ones and counts the staged sequence down for its display.
 *
 * <p><b>Turret rotation.</b> The head slews to the operator's command on both axes. The motion is
 * rate-limited ({@link #YAW_RATE}/{@link #ELEVATION_RATE} degrees per tick, with a soft ramp in and
 * out), and new commands are refused while a launch is in progress.
 *
 * <p>It also reports why it will not fire rather than failing silently.
 */
public class MissileLauncherBlockEntity extends BlockEntity {

    /** Where the launch sequence currently stands. */
    public enum Phase {IDLE, ALARM, IGNITION}

    /** Server ticks from "confirm" to the missile leaving the rail, so the clients can hear it coming. */
    public static final int ALARM_TICKS = 100; // 5 s
    /**
     * Length of the IGNITION phase, during which the exhaust area is scorched every tick, before
     * release; with ALARM_TICKS a full sequence runs 140 ticks.
     */
    public static final int IGNITION_TICKS = 40; // 2 s

    /** Ticks the beacon stays lit after launch. */
    private static final int BEACON_AFTER = 60;

    /** Maximum turret slew speed, degrees per server tick. */
    public static final float YAW_RATE = 1.4f;
    /**
     * Both rates are caps only: tickTurret slows below them as the head nears its aim.
     */
    public static final float ELEVATION_RATE = 0.9f;

    /**
     * An empty id stands for WORLD_BREAKER: loadMissile stores "" for it, and warhead(),
     * missileName() and dismantle() map "" back.
     */
    private String warheadId = "";
    private @Nullable BlockPos target;
    private @Nullable UUID owner;
    /** Where the head actually points, and where the operator has commanded it to go. */
    private float yaw;
    /**
     * 6° is the stowed angle, the same value stow() and initialiseFacing() use.
     */
    private float elevation = 6f;
    private float commandYaw;
    private float commandElevation = 6f;
    /** Previous-tick angles, for render interpolation. */
    public float yawO;
    public float elevationO;
    /** Game time of the last launch already shown by the client's launch effects. */
    public long fxSeenLaunch = -10000L;
    private Phase phase = Phase.IDLE;
    private int phaseTicks;
    /**
     * -10000 is far enough in the past that a fresh launcher never counts as having just launched.
     * loadAdditional uses the same fallback.
     */
    private long lastLaunch = -10000;
    /** What the rail last launched. */
    private String lastWarheadId = "";
    private int beaconTicks;
    /** The light block currently held lit at the beacon, so it can be cleared. */
    private @Nullable BlockPos lightPos;
    /** Whether the head was moving last tick, so the servo sound can start on the edge. */
    private boolean wasSlewing;
    /** Server ticks until the next mid-slew re-sync. */
    private int syncCountdown;

    /**
     * The engagement envelope, in blocks, passed to the {@link #solution() fire solution}. Synced
     * from config as the console opens.
     */
    private int strikeRange = 10_000;

    public MissileLauncherBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MISSILE_LAUNCHER.get(), pos, state);
    }

    // --- Queries ------------------------------------------------------------------------------

    public boolean loaded() {
        return loaded;
    }

    /** Whether a missile is on the rail. */
    private boolean loaded;

    public @Nullable Warhead warhead() {
        if (!loaded) return null; // nothing on the rail
        // An id with no matching warhead also falls back to WORLD_BREAKER rather than returning
        // null.
        return warheadId.isEmpty() ? Warheads.WORLD_BREAKER : Warheads.byIdOrDefault(warheadId, Warheads.WORLD_BREAKER);
    }

    /** What the rail last launched. */
    public Warhead lastWarhead() {
        return lastWarheadId.isEmpty() ? Warheads.WORLD_BREAKER
            : Warheads.byIdOrDefault(lastWarheadId, Warheads.WORLD_BREAKER);
    }

    /** The display name of the loaded missile item. */
    public Component missileName() {
        // The id is used directly as the translation-key suffix. Nothing here checks loaded, so
        // after a release, which empties warheadId, this names the world breaker.
        return Component.translatable("item.alletia."
            + (warheadId.isEmpty() ? "world_breaker_missile" : warheadId));
    }

    public @Nullable BlockPos target() {
        return target;
    }

    public float yaw() {
        return yaw;
    }

    public float elevation() {
        return elevation;
    }

    public float commandYaw() {
        return commandYaw;
    }

    public float commandElevation() {
        return commandElevation;
    }

    /** Render-smoothed yaw — shortest-arc interpolated so the head never spins the long way round. */
    public float yaw(float partialTick) {
        return yawO + LauncherGeometry.yawDelta(yawO, yaw) * partialTick;
    }

    public float elevation(float partialTick) {
        return Mth.lerp(partialTick, elevationO, elevation);
    }

    public Phase phase() {
        return phase;
    }

    public int phaseTicks() {
        return phaseTicks;
    }

    public long lastLaunch() {
        return lastLaunch;
    }

    /** The beacon outlives the missile so the launch pad can still be found after it's gone. */
    public boolean beaconOn() {
        return phase != Phase.IDLE || beaconTicks > 0;
    }

    /** Whether the head is still short of its commanded aim. */
    public boolean slewing() {
        // The 0.05° tolerance is looser than tickTurret's 0.001°, so this can report false while
        // the last fraction of a degree is still being closed.
        return Math.abs(LauncherGeometry.yawDelta(yaw, commandYaw)) > 0.05f
            || Math.abs(commandElevation - elevation) > 0.05f;
    }

    /** The engagement envelope, in blocks. */
    public int strikeRange() {
        return strikeRange;
    }

    /**
     * The full firing solution for the current aim and warhead. Derived, never stored, so it can
     * never go stale against what the turret actually does.
     */
    public FireSolution solution() {
        boolean raining = level != null && level.isRaining();
        boolean thundering = level != null && level.isThundering();
        // With no target the aim is null, and compute still runs; callers such as autoAim check
        // target afterwards.
        Vec3 aim = target == null ? null : Vec3.atBottomCenterOf(target);
        return FireSolution.compute(warhead(), LauncherGeometry.base(worldPosition), aim,
            yaw, elevation, strikeRange, raining, thundering, phase != Phase.IDLE);
    }

    // --- Operator interface (called by the console) -------------------------------------------

    /** Seed the aim to a facing, with the head at the stowed elevation. */
    public void initialiseFacing(float yaw) {
        float wrapped = Mth.wrapDegrees(yaw);
        this.yaw = this.yawO = this.commandYaw = wrapped;
        // Resets the commanded angle too, so the head does not slew away from the seeded pose on
        // the next tick.
        elevation = elevationO = commandElevation = 6f; // same angle as stow()
        sync();
    }

    /** Load a warhead onto the rail. Returns false if a missile is already loaded or mid-launch. */
    public boolean loadMissile(@Nullable Player by, Warhead warhead) {
        // A refused load plays no sound and does not sync.
        if (loaded || phase != Phase.IDLE || level == null) return false;
        loaded = true;
        // This is an identity comparison, and it keeps WORLD_BREAKER stored as the empty id.
        warheadId = (warhead == Warheads.WORLD_BREAKER) ? "" : warhead.id();
        // The owner is replaced on every load and cleared when nothing loaded it.
        owner = by == null ? null : by.getUUID();
        level.playSound(null, worldPosition, ModSounds.WARHEAD_ARM.get(), SoundSource.BLOCKS, 1.4f, 0.7f);
        sync();
        return true;
    }

    /** Slew the head to an aim. Refused mid-launch. Yaw is wrapped and elevation clamped to 0–90°. */
    public void command(float newYaw, float newElevation) {
        // Refusing mid-launch keeps the aim that beginLaunch locked.
        if (phase != Phase.IDLE) return;
        commandYaw = Mth.wrapDegrees(newYaw);
        commandElevation = Mth.clamp(newElevation, 0f, 90f);
        sync();
    }

    /** Set the strike target. Refused mid-launch. */
    public void setTarget(@Nullable BlockPos newTarget) {
        if (phase != Phase.IDLE) return;
        target = newTarget;
        sync();
    }

    /** Slew onto the solution for the current target. Returns whether it had one to aim at. */
    public boolean autoAim() {
        FireSolution solution = solution();
        // The solution is computed before target is checked; a null warhead (nothing loaded) also
        // means there is nothing to aim.
        if (target == null || solution.warhead() == null) return false;
        command(solution.requiredYaw(), solution.requiredElevation());
        return true;
    }

    /** Bring the head to the safe transport angle. */
    public void stow() {
        // Only elevation changes, and the current commanded yaw is kept; like any command, this is
        // ignored mid-launch.
        command(commandYaw, 6f);
    }

    // --- Tick ---------------------------------------------------------------------------------

    /** Client-side mirror of the server's phase countdown between block-entity updates. */
    public void tickClientCountdown() {
        // Each block-entity update overwrites phaseTicks with the server's value, so this only
        // fills the gaps between updates.
        if (phase != Phase.IDLE && phaseTicks > 0) phaseTicks--;
    }

    /** Move the head toward the commanded angles, keeping the previous ones for interpolation. */
    public void tickTurret() {
        // The pose is saved before moving so the renderer can interpolate from it.
        yawO = yaw;
        elevationO = elevation;
        float dy = LauncherGeometry.yawDelta(yaw, commandYaw);
        if (Math.abs(dy) > 0.001f) {
            // Ramp in/out rather than slewing at a flat rate.
            float step = Math.min(YAW_RATE, Math.abs(dy) * 0.2f + 0.05f);
            yaw = Mth.wrapDegrees(yaw + Math.copySign(Math.min(step, Math.abs(dy)), dy));
        }
        float de = commandElevation - elevation;
        if (Math.abs(de) > 0.001f) {
            // Same ramp for elevation: 10° gives 2.04, capped to 0.9; 1° gives 0.24.
            float step = Math.min(ELEVATION_RATE, Math.abs(de) * 0.2f + 0.04f);
            elevation += Math.copySign(Math.min(step, Math.abs(de)), de);
        }
    }

    public void serverTick() {
        if (!(level instanceof ServerLevel server)) return;
        // Sampled before tickTurret moves the head, so the tick that reaches the aim still counts
        // as slewing and the stop is caught on the next tick via wasSlewing.
        boolean slewingNow = slewing();
        tickTurret();
        // Servo motor: a one-shot engage when the head starts to move, then a sparse whine while it does.
        if (slewingNow && !wasSlewing) {
            server.playSound(null, worldPosition, ModSounds.LAUNCHER_SERVO.get(), SoundSource.BLOCKS, 1.6f, 0.9f);
        } else if (slewingNow && server.getGameTime() % 30 == 0) {
            server.playSound(null, worldPosition, ModSounds.LAUNCHER_SERVO.get(), SoundSource.BLOCKS, 1.3f, 0.85f);
        }
        // Mid-slew the head moves continuously, so mirror it to watchers every 10 ticks; the end
        // state is pushed once when the slew stops.
        if (slewingNow) {
            // The countdown starts at 0, so the very first slew syncs at once. It is not reset
            // when a slew ends, so a later slew continues from the leftover count.
            if (--syncCountdown <= 0) {
                syncCountdown = 10;
                sync();
            }
        } else if (wasSlewing) {
            sync();
        }
        wasSlewing = slewingNow;

        switch (phase) {
            case IDLE -> {
                // Keep the beacon lit for a while after launch, then clear the light block.
                if (beaconTicks > 0) {
                    beaconTicks--;
                    flashBeacon(server);
                    if (beaconTicks == 0) {
                        lightOff(server);
                        // The sync lets clients see beaconOn() turn false.
                        sync();
                    }
                }
            }
            case ALARM -> {
                flashBeacon(server);
                // A phaseTicks loaded as 0 ignites on the next tick.
                if (--phaseTicks <= 0) ignite(server);
            }
            case IGNITION -> {
                flashBeacon(server);
                scorch(server);
                if (--phaseTicks <= 0) release(server);
            }
        }
    }

    // --- Launch sequence ----------------------------------------------------------------------

    /** Outcome of a launch request. */
    public enum Result { STARTED, REFUSED, BUSY }

    /**
     * Confirm: validate, then run the alarm. Returns why it refused so the console can say so.
     */
    public Result beginLaunch(@Nullable ServerPlayer player) {
        if (!(level instanceof ServerLevel server)) return Result.REFUSED;
        // BUSY is kept separate from REFUSED so the console can tell "already running" from "not
        // allowed".
        if (phase != Phase.IDLE) return Result.BUSY;

        FireSolution solution = solution();
        // The solution's own reason is reported before the config gate.
        if (!solution.status().launchable()) {
            if (player != null) Compat.message(player,
                Component.translatable(solution.status().key()).withStyle(ChatFormatting.RED), true);
            return Result.REFUSED;
        }
        if (!NuclearConfig.flag(NuclearConfig.REMOTE_STRIKES)) {
            if (player != null) Compat.message(player,
                Component.translatable("message.alletia.remote_disabled").withStyle(ChatFormatting.RED), true);
            return Result.REFUSED;
        }

        // The confirming player becomes owner; a call with no player keeps whoever loaded the
        // missile.
        if (player != null) owner = player.getUUID();
        // Lock the aim — the launch is committed to its current solution.
        commandYaw = yaw;
        commandElevation = elevation;
        phase = Phase.ALARM;
        phaseTicks = ALARM_TICKS;
        server.playSound(null, worldPosition, ModSounds.LAUNCHER_SIREN.get(), SoundSource.BLOCKS, 8f, 1f);
        sync();
        return Result.STARTED;
    }

    /** Abort during the alarm. */
    public boolean abort() {
        // Only ALARM can be aborted; once IGNITION starts, the release always follows.
        if (phase != Phase.ALARM || !(level instanceof ServerLevel server)) return false;
        phase = Phase.IDLE;
        phaseTicks = 0;
        // Zeroing beaconTicks skips the after-launch beacon glow.
        beaconTicks = 0;
        lightOff(server);
        server.playSound(null, worldPosition, ModSounds.CONSOLE_CONFIRM.get(), SoundSource.BLOCKS, 1.2f, 0.6f);
        sync();
        return true;
    }

    private void ignite(ServerLevel server) {
        phase = Phase.IGNITION;
        phaseTicks = IGNITION_TICKS;
        Vec3 nozzle = LauncherGeometry.nozzle(worldPosition, yaw, elevation);
        server.playSound(null, nozzle.x, nozzle.y, nozzle.z, ModSounds.LAUNCHER_IGNITION.get(), SoundSource.BLOCKS, 14f, 1f);
        sync();
    }

    /** Sets fire to and hurts living entities around the nozzle and in the exhaust behind the rail. */
    private void scorch(ServerLevel server) {
        Vec3 nozzle = LauncherGeometry.nozzle(worldPosition, yaw, elevation);
        Vec3 aft = LauncherGeometry.forward(yaw, elevation).scale(-1);
        // The box is a 7-block cube around the nozzle (3.5 each way), stretched 3 blocks back
        // along the rail. It is applied on every IGNITION tick, 40 times per launch.
        AABB exhaust = new AABB(nozzle, nozzle).inflate(3.5).expandTowards(aft.scale(3));
        for (Entity entity : server.getEntities((Entity) null, exhaust, e -> e instanceof LivingEntity)) {
            Compat.ignite(entity, 6f);
            Compat.hurt(entity, server.damageSources().inFire(), 3f);
        }
    }

    /** Let the missile go. */
    private void release(ServerLevel server) {
        Warhead warhead = warhead();
        // warhead() is null once loaded is false.
        if (warhead == null || target == null) {
            // Lost the warhead or the target mid-sequence: abort cleanly rather than throwing.
            phase = Phase.IDLE;
            sync();
            return;
        }

        // Recomputed with the launching flag false and the live weather, so the CEP is the one for
        // this exact pose.
        FireSolution solution = FireSolution.compute(warhead, LauncherGeometry.base(worldPosition),
            Vec3.atBottomCenterOf(target), yaw, elevation, strikeRange, server.isRaining(), server.isThundering(), false);
        // Where this round actually lands: the target point, thrown out by the scatter its
        // solution's CEP allows.
        Vec3 aimPoint = new Vec3(target.getX() + 0.5, target.getY() + 1.0, target.getZ() + 0.5)
            .add(FireSolution.scatter(server.getRandom(), solution.cep()));

        Vec3 spawn = LauncherGeometry.missileCentre(worldPosition, yaw, elevation, warhead);
        MissileEntity missile = MissileEntity.createFromRail(server, spawn,
            LauncherGeometry.forward(yaw, elevation), aimPoint, owner, warhead);
        server.addFreshEntity(missile);

        server.playSound(null, spawn.x, spawn.y, spawn.z, ModSounds.MISSILE_LAUNCH.get(), SoundSource.BLOCKS, 16f, 0.9f);

        // This must run before warheadId is cleared below.
        lastWarheadId = warheadId; // remember what was launched before the rail empties
        loaded = false;
        warheadId = "";
        phase = Phase.IDLE;
        phaseTicks = 0;
        beaconTicks = BEACON_AFTER;
        lastLaunch = server.getGameTime();
        sync();
    }

    private void flashBeacon(ServerLevel server) {
        // The beacon sits one block above a yaw-dependent point. When the head turns, the previous
        // light is cleared first.
        BlockPos head = BlockPos.containing(LauncherGeometry.beacon(worldPosition, yaw)).above();
        if (lightPos != null && !lightPos.equals(head)) lightOff(server);
        BlockState current = server.getBlockState(head);
        // If the spot is taken, nothing is lit, and lightPos may already have been cleared above.
        if (!current.isAir() && !current.is(Blocks.LIGHT)) return; // never replaces real blocks
        lightPos = head;
        // A strobe alternating bright and dim every 3 ticks.
        long slot = (server.getGameTime() / 3) % 2;
        int level = slot == 0 ? 15 : 6;
        // The block is only rewritten when the level changes, which is once every 3 ticks, not
        // every tick.
        if (!current.is(Blocks.LIGHT) || current.getValue(LightBlock.LEVEL) != level) {
            server.setBlock(head, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, level), Block.UPDATE_CLIENTS);
        }
    }

    private void lightOff(ServerLevel server) {
        // Only a block that is still a light is removed, so anything placed there since is left
        // alone.
        if (lightPos != null && server.getBlockState(lightPos).is(Blocks.LIGHT)) {
            server.setBlock(lightPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        lightPos = null;
    }

    /**
     * Clear the beacon light and drop a loaded warhead as its missile item. Clears the load so
     * nothing can be recovered twice.
     */
    public void dismantle() {
        if (!(level instanceof ServerLevel server)) return;
        lightOff(server);
        // The light is cleared even when nothing is loaded.
        if (!loaded) return; // nothing on the rail
        // Clearing loaded makes warhead() null, which stops a second drop.
        loaded = false;
        ItemStack missile = warheadId.isEmpty()
            ? new ItemStack(ModItems.WORLD_BREAKER_MISSILE.get())
            : new ItemStack(ModArsenal.item(Warheads.byIdOrDefault(warheadId, Warheads.WORLD_BREAKER)));
        Containers.dropItemStack(server, worldPosition.getX() + 0.5, worldPosition.getY() + 1.0,
            worldPosition.getZ() + 0.5, missile);
    }

    /** Open this console on {@code player}: refresh the strike range from config, then show the display. */
    public void openTerminal(ServerPlayer player) {
        // The range only refreshes when a console opens. Because it is persisted, a config change
        // takes effect on the next open.
        strikeRange = NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE);
        sync(); // push the range to every watcher, not only this operator
        Platform.sendToPlayer(player, new OpenLauncherPayload(worldPosition));
    }

    // --- Plumbing -----------------------------------------------------------------------------

    private void sync() {
        // setChanged marks the block entity for saving; the block update below carries
        // getUpdatePacket to watchers, and only the server sends it.
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        writeShared(tag);
        // Owner and Light go to disk only; the update tag leaves them out.
        if (owner != null) Nbt.putUUID(tag, "Owner", owner);
        if (lightPos != null) Nbt.putBlockPos(tag, "Light", lightPos);
        Nbt.write(output, tag);
    }

    private void writeShared(CompoundTag tag) {
        tag.putBoolean("Loaded", loaded);
        tag.putString("Warhead", warheadId);
        tag.putString("LastWarhead", lastWarheadId);
        tag.putFloat("Yaw", yaw);
        tag.putFloat("Elevation", elevation);
        tag.putFloat("CommandYaw", commandYaw);
        tag.putFloat("CommandElevation", commandElevation);
        tag.putString("Phase", phase.name());
        tag.putInt("PhaseTicks", phaseTicks);
        tag.putLong("LastLaunch", lastLaunch);
        tag.putInt("Beacon", beaconTicks);
        tag.putInt("StrikeRange", strikeRange);
        if (target != null) Nbt.putBlockPos(tag, "Target", target);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = Nbt.read(input);
        // Later client updates leave yawO and elevationO alone, so easing continues from the
        // displayed pose.
        boolean firstSync = level == null; // no level bound yet on the first load
        loaded = Nbt.getBoolean(tag, "Loaded");
        warheadId = Nbt.getString(tag, "Warhead");
        lastWarheadId = Nbt.getString(tag, "LastWarhead");
        yaw = Nbt.getFloat(tag, "Yaw");
        elevation = Nbt.getFloat(tag, "Elevation");
        commandYaw = Nbt.getFloat(tag, "CommandYaw");
        commandElevation = Nbt.getFloat(tag, "CommandElevation");
        if (firstSync) {
            // Snap the previous pose to the real one, or it would ease from zero on first render.
            yawO = yaw;
            elevationO = elevation;
        }
        try {
            // A name that is not a Phase constant falls back to IDLE.
            phase = Phase.valueOf(Nbt.getString(tag, "Phase"));
        } catch (IllegalArgumentException ignored) {
            phase = Phase.IDLE;
        }
        phaseTicks = Nbt.getInt(tag, "PhaseTicks");
        lastLaunch = tag.contains("LastLaunch") ? Nbt.getLong(tag, "LastLaunch") : -10000;
        beaconTicks = Nbt.getInt(tag, "Beacon");
        // An absent key keeps the current range.
        if (tag.contains("StrikeRange")) strikeRange = Nbt.getInt(tag, "StrikeRange");
        // Read unconditionally, unlike Owner and Light, because writeShared leaves Target out when
        // there is none.
        target = Nbt.getBlockPos(tag, "Target");
        // Owner and Light are only overwritten when present. The update tag carries neither, so an
        // update must not wipe them.
        if (Nbt.getUUID(tag, "Owner") != null) owner = Nbt.getUUID(tag, "Owner");
        if (tag.contains("Light")) lightPos = Nbt.getBlockPos(tag, "Light");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        writeShared(tag); // not the owner — no reason to send that to every client
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // --- Removing the platform also removes the surrounding 3×3 frame ---

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // This runs first, while the block entity still holds its load.
        dismantle(); // recover a loaded warhead as a missile before the rack is gone
        if (level != null) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos part = pos.offset(dx, 0, dz);
                    // Only neighbours on the same layer that are still frame blocks are cleared.
                    if (level.getBlockState(part).is(ModBlocks.LAUNCHER_FRAME.get())) {
                        // Frame parts go without drops.
                        level.setBlock(part, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                    }
                }
            }
        }
        super.preRemoveSideEffects(pos, state);
    }
}
