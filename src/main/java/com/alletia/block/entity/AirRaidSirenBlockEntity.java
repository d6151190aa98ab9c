package com.alletia.block.entity;

import com.alletia.block.AirRaidSirenBlock;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModSounds;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A raid siren's alarm clock. While the siren is powered or an alert is running, it plays the siren sound
 *  once per cycle from its own server tick. Loaded sirens are tracked per level so {@link #alert} can find them. */
public class AirRaidSirenBlockEntity extends BlockEntity {

    /**
     * Radius in blocks. It is compared squared, 128 × 128 = 16384.
     */
    public static final int ALERT_RADIUS = 128;

    /** Ticks between two blasts of the alarm — 8 seconds at the vanilla 20 tick/s. */
    private static final int CYCLE_TICKS = 160;
    /** How long an alert started by {@link #sound()} lasts: three cycles. */
    public static final int ALERT_TICKS = CYCLE_TICKS * 3;

    /**
     * Keys are weak, so an unloaded level's set can go. Every access takes this lock.
     */
    private static final Map<Level, Set<BlockPos>> LOADED = new WeakHashMap<>();

    private int alertTicks;

    /** Ticks into the current alert; the siren blasts whenever this lands on a cycle boundary. */
    private int cycle;

    public AirRaidSirenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AIR_RAID_SIREN.get(), pos, state);
    }

    /** Sound every loaded siren within {@link #ALERT_RADIUS} of a position, and hand back how many were lit. Sirens
     *  tick on their own once lit, so no further call is needed. */
    public static int alert(Level level, BlockPos pos) {
        if (level == null || level.isClientSide()) {
            return 0;
        }
        final Set<BlockPos> sirens;
        // Copies under the lock and iterates outside it, so sound() runs unlocked and concurrent
        // adds or removes can't disturb the loop.
        synchronized (LOADED) {
            final Set<BlockPos> known = LOADED.get(level);
            sirens = known == null ? Set.of() : Set.copyOf(known);
        }
        int count = 0;

        final long range = (long) AirRaidSirenBlockEntity.ALERT_RADIUS * AirRaidSirenBlockEntity.ALERT_RADIUS;
        for (final BlockPos siren : sirens) {
            // Entries with no live siren at their position are skipped and not counted.
            if (siren.distSqr(pos) > range || !(level.getBlockEntity(siren) instanceof AirRaidSirenBlockEntity sounder)) {
                continue;
            }
            sounder.sound();
            count++;
        }
        return count;
    }

    /** Start (or renew) a full alert, and make sure the siren is now lit. */
    public void sound() {
        // A renewal during a running alert or power keeps the cycle position, so the blast rhythm
        // isn't restarted.
        if (this.alertTicks <= 0 && !this.getBlockState().getValue(AirRaidSirenBlock.POWERED)) {
            this.cycle = 0; // a fresh alert plays from the top
        }
        // Renewing resets the alert to the full 480 ticks; it does not add to what is left.
        this.alertTicks = ALERT_TICKS;
        AirRaidSirenBlock.setSounding(this.level, this.worldPosition, true);
    }

    public boolean sounding() {
        return this.alertTicks > 0 || this.getBlockState().getValue(AirRaidSirenBlock.POWERED);
    }

    /** Server tick: blast the alarm each cycle while the redstone line is high or an alert is running,
     *  then turn the siren off once both have ended. */
    public void tickServer() {
        if (this.level == null) {
            return;
        }

        final boolean powered = this.getBlockState().getValue(AirRaidSirenBlock.POWERED);
        // Decrementing first gives 479 sounding ticks after sound(). They blast at cycle 0, 160
        // and 320, three blasts, and the siren stops on tick 480.
        if (this.alertTicks > 0) {
            this.alertTicks--;
        }

        if (!powered && this.alertTicks <= 0) {
            this.cycle = 0;
            AirRaidSirenBlock.setSounding(this.level, this.worldPosition, false);
            return;
        }
        // Cycle 0 blasts at once, so an alert is heard on its first tick.
        if (this.cycle % CYCLE_TICKS == 0) {
            this.level.playSound(null, this.worldPosition, ModSounds.AIR_RAID_SIREN.get(), SoundSource.BLOCKS, 12F, 1F);
        }
        this.cycle++;
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // Registers on the server only. The set ignores repeats, so registering here and in
        // setLevel is harmless.
        if (this.level != null && !this.level.isClientSide()) {
            synchronized (LOADED) {
                LOADED.computeIfAbsent(this.level, world -> new HashSet<>()).add(this.worldPosition.immutable());
            }
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Runs on both sides. On the client nothing was added, so nothing is found.
        if (this.level != null) {
            synchronized (LOADED) {
                final Set<BlockPos> known = LOADED.get(this.level);
                if (known != null) {
                    known.remove(this.worldPosition);
                }
            }
        }
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        if (!level.isClientSide()) {
            synchronized (LOADED) {
                LOADED.computeIfAbsent(level, world -> new HashSet<>()).add(this.worldPosition.immutable());
            }
        }
    }
}
