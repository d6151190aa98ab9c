package com.alletia.block.entity;

import com.alletia.Nbt;
import com.alletia.NuclearConfig;
import com.alletia.block.LaunchPadBlock;
import com.alletia.entity.MissileEntity;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModItems;
import com.alletia.registry.ModSounds;
import com.alletia.system.SiloDoors;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The launch pad is where a missile stands ready. {@linkplain #beginLaunch() beginLaunch()} starts the
 * countdown if the pad holds a missile, a target has been set and the target is within strike range; tickSequence()
 * runs that countdown and fires when it runs out.
 */
public class LaunchPadBlockEntity extends BlockEntity {
    /**
     * Half a block.
     */
    public static final double CLAMP_TOP = 0.5;
    /** Countdown for a missile in a silo - the hatches run first. */
    private static final int SILO_SEQUENCE = 70;
    /** Countdown for an open-air pad. */
    private static final int OPEN_SEQUENCE = 30;

    /** Outcome of trying to start a launch sequence. */
    public enum Result {
        SEQUENCE_STARTED, EMPTY, NO_TARGET, OUT_OF_RANGE, NEEDS_SILO, BUSY, EXHIBIT;

        /** The action-bar message translation key for this outcome. */
        public String messageKey() {
            return switch (this) {
                case SEQUENCE_STARTED -> "message.alletia.sequence_started";
                case EMPTY -> "message.alletia.pad_empty";
                case NO_TARGET -> "message.alletia.no_target_set";
                case OUT_OF_RANGE -> "message.alletia.out_of_range";
                case NEEDS_SILO -> "message.alletia.needs_silo";
                case BUSY -> "message.alletia.pad_busy";
                case EXHIBIT -> "message.alletia.exhibit_pad";
            };
        }
    }

    // Empty string = a plain world breaker.
    private String warheadId = "";
    @Nullable private BlockPos target;
    @Nullable private UUID owner;   // who loaded the missile
    private int sequenceTicks;
    private int hatchCloseDelay;    // ticks until a silo's hatches close again after launch
    private boolean loaded;

    /** An exhibit pad is pure display and never fires. */
    private boolean exhibit;

    public LaunchPadBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LAUNCH_PAD.get(), pos, state);
    }

    /** Places a world-breaker missile on the pad. Returns false if the pad is already loaded. */
    public boolean loadMissile(@Nullable Player by) {
        return loadMissile(by, Warheads.WORLD_BREAKER);
    }

    /** Places a missile of the given warhead type on the pad. Returns false if the pad is already loaded. */
    public boolean loadMissile(@Nullable Player by, Warhead warhead) {
        if (loaded || level == null) return false;
        loaded = true;
        // World breakers are stored as an empty id.
        warheadId = warhead == Warheads.WORLD_BREAKER ? "" : warhead.id();
        owner = by == null ? null : by.getUUID();
        level.setBlock(worldPosition, getBlockState().setValue(LaunchPadBlock.LOADED, true), Block.UPDATE_ALL);
        level.playSound(null, worldPosition, ModSounds.WARHEAD_ARM.get(), SoundSource.BLOCKS, 1.0F, 0.85F);
        setChanged();
        return true;
    }

    /** Whether the pad is a live installation ({@code false}) or a museum exhibit. */
    public boolean exhibit() { return exhibit; }

    /** Sets whether the pad is a museum exhibit that only displays the missile. */
    public void setExhibit(boolean value) {
        exhibit = value;
        setChanged();
    }

    /** The warhead of this pad's missile. */
    public Warhead warhead() {
        // An id that no warhead is registered under also falls back to the world breaker.
        return warheadId.isEmpty() ? Warheads.WORLD_BREAKER : Warheads.byIdOrDefault(warheadId, Warheads.WORLD_BREAKER);
    }

    /** The name shown for this pad's missile. */
    public Component missileName() {
        // The translation key is built straight from the warhead id, so each non-empty id needs a
        // matching item name entry.
        return Component.translatable("item.alletia."
            + (warheadId.isEmpty() ? "world_breaker_missile" : warheadId));
    }

    public void setTarget(@Nullable BlockPos target) {
        this.target = target;
        setChanged();
    }

    @Nullable public BlockPos target() { return target; }
    public boolean loaded() { return loaded; }
    /**
     * The countdown counts down to zero, so any positive value means a launch is underway.
     */
    public boolean launching() { return sequenceTicks > 0; }

    /** Whether the pad is loaded and has a target in range. */
    public boolean canLaunch() {
        // A target that is set but out of range does not count as launchable.
        return loaded && target != null && inRange(worldPosition, target);
    }

    /** Whether the target is close enough to be engaged from the pad. */
    public static boolean inRange(BlockPos pad, BlockPos target) {
        int range = NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE);
        // Only horizontal distance counts, because the target is moved to the pad's height first.
        // The cast to double keeps range * range from overflowing int; for example, a range of
        // 1000 gives 1,000,000.
        return pad.distSqr(new BlockPos(target.getX(), pad.getY(), target.getZ())) <= (double) range * range;
    }

    /** Starts the countdown. A target must be set, or taken from a nearby console, and be in range. */
    public Result beginLaunch() {
        // The checks run in this order. A busy pad reports BUSY even while loaded, and an empty
        // exhibit pad reports EMPTY rather than EXHIBIT.
        if (level == null) return Result.EMPTY;
        if (sequenceTicks > 0) return Result.BUSY;
        if (!loaded) return Result.EMPTY;
        if (exhibit) return Result.EXHIBIT;
        if (target == null) {
            // A target taken from a console is kept in the pad, so it is saved and reused by later
            // launches.
            target = consoleTarget();
            if (target == null) return Result.NO_TARGET;
        }
        if (!inRange(worldPosition, target)) return Result.OUT_OF_RANGE;

        Warhead warhead = warhead();
        boolean silo = SiloDoors.hasSilo(level, worldPosition);
        // Silo-only warheads cannot launch from an open pad when the config requires a silo.
        if (!silo && warhead.is(Warhead.Trait.SILO) && NuclearConfig.flag(NuclearConfig.REQUIRE_SILO)) {
            return Result.NEEDS_SILO;
        }

        // A silo opens its hatches first, so its sequence is longer.
        if (silo) SiloDoors.drive(level, worldPosition, true);
        // A silo countdown is 70 ticks and an open pad's is 30 ticks.
        sequenceTicks = silo ? SILO_SEQUENCE : OPEN_SEQUENCE;
        level.playSound(null, worldPosition, ModSounds.MISSILE_LAUNCH.get(), SoundSource.BLOCKS, 8.0F, 0.75F);
        // Sound the air raid sirens.
        AirRaidSirenBlockEntity.alert(level, worldPosition);
        setChanged();
        // This pushes the new Sequence value to clients through the update tag.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        return Result.SEQUENCE_STARTED;
    }

    public boolean launch() {
        return launchNow() == Result.SEQUENCE_STARTED;
    }

    /** Skips the countdown. */
    public Result launchNow() {
        Result result = beginLaunch();
        // With one tick left, the next tickSequence counts down to zero and fires. The exhaust
        // runs just once, and a silo's hatches get no lead time.
        if (result == Result.SEQUENCE_STARTED) sequenceTicks = 1;
        return result;
    }

    /** The target of the nearest launch console within 8 blocks. */
    @Nullable
    private BlockPos consoleTarget() {
        // This searches a 17 x 17 x 17 cube around the pad. Distances are compared squared, and on
        // a tie the first console found is kept.
        if (level == null) return null;
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(worldPosition.offset(-8, -8, -8), worldPosition.offset(8, 8, 8))) {
            if (!(level.getBlockEntity(pos) instanceof LaunchConsoleBlockEntity console) || console.target() == null) continue;
            double distance = pos.distSqr(worldPosition);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = console.target();
            }
        }
        return best;
    }

    /** Advances the launch sequence on the server. */
    public void tickSequence() {
        if (!(level instanceof ServerLevel server)) return;
        // Close the silo hatches once the post-launch delay runs out.
        if (hatchCloseDelay > 0 && --hatchCloseDelay == 0) SiloDoors.drive(server, worldPosition, false);
        if (sequenceTicks <= 0) return;
        sequenceTicks--;
        exhaust(server);
        // The missile fires only on the tick the countdown reaches zero.
        if (sequenceTicks > 0) return;

        fire(server);
    }

    /** The exhaust plume, thickening as the countdown runs. */
    private void exhaust(ServerLevel server) {
        double x = worldPosition.getX() + 0.5;
        double y = worldPosition.getY() + 0.4;
        double z = worldPosition.getZ() + 0.5;
        // The plume thickens as sequenceTicks falls, using integer division. A silo goes from 6
        // puffs to 6 + 70 / 6 = 17. An open pad starts at 6 + (70 - 29) / 6 = 12.
        int smoke = 6 + (SILO_SEQUENCE - sequenceTicks) / 6;
        server.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, smoke, 1.2, 0.2, 1.2, 0.02);
        server.sendParticles(ParticleTypes.FLAME, x, y, z, 4, 0.4, 0.1, 0.4, 0.05);
        // The flight sound plays on every tenth remaining tick.
        if (sequenceTicks % 10 == 0) {
            server.playSound(null, worldPosition, ModSounds.MISSILE_FLIGHT.get(), SoundSource.BLOCKS, 4.0F, 0.7F);
        }
    }

    private void fire(ServerLevel server) {
        // If the missile was removed or the target cleared during the countdown, the countdown
        // ends without firing and the hatch delay is not set.
        if (!loaded || target == null) return;
        MissileEntity missile = MissileEntity.create(server, worldPosition, target, owner, warhead());
        server.addFreshEntity(missile);
        loaded = false;
        // The target and owner are left as they are, so a reloaded pad can fire at the same target
        // again.
        warheadId = "";
        server.setBlock(worldPosition, getBlockState().setValue(LaunchPadBlock.LOADED, false), Block.UPDATE_ALL);
        server.playSound(null, worldPosition, ModSounds.MISSILE_LAUNCH.get(), SoundSource.BLOCKS, 12.0F, 1.0F);
        server.sendParticles(ParticleTypes.EXPLOSION, worldPosition.getX() + 0.5, worldPosition.getY() + 1.0,
            worldPosition.getZ() + 0.5, 6, 1.0, 0.5, 1.0, 0.0);
        // A silo's hatches close 120 ticks after launch.
        hatchCloseDelay = 120;
        setChanged();
    }

    /** Drops a loaded missile - used when the pad is removed. */
    public void dropMissile() {
        // An exhibit pad never drops its missile.
        if (level == null || !loaded || exhibit) return;
        loaded = false;
        // World breakers (empty id) drop the plain missile item.
        ItemStack stack = warheadId.isEmpty()
                ? new ItemStack(ModItems.WORLD_BREAKER_MISSILE.get())
                : ModArsenal.stack(warhead());
        Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY() + 0.5, worldPosition.getZ(), stack);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Every field goes into one compound. The keys here must match loadAdditional.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Loaded", loaded);
        tag.putString("Warhead", warheadId);
        tag.putInt("Sequence", sequenceTicks);
        tag.putInt("HatchClose", hatchCloseDelay);
        tag.putBoolean("Exhibit", exhibit);
        if (target != null) Nbt.putBlockPos(tag, "Target", target);
        if (owner != null) Nbt.putUUID(tag, "Owner", owner);
        Nbt.write(output, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = Nbt.read(input);
        loaded = Nbt.getBoolean(tag, "Loaded");
        warheadId = Nbt.getString(tag, "Warhead");
        // A countdown that was saved mid-way carries on after loading.
        sequenceTicks = Nbt.getInt(tag, "Sequence");
        hatchCloseDelay = Nbt.getInt(tag, "HatchClose");
        exhibit = Nbt.getBoolean(tag, "Exhibit");
        target = Nbt.getBlockPos(tag, "Target");
        owner = Nbt.getUUID(tag, "Owner");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only Warhead, Loaded and Sequence reach clients. Target, owner and exhibit stay on the
        // server.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putString("Warhead", warheadId);
        tag.putBoolean("Loaded", loaded);
        tag.putInt("Sequence", sequenceTicks);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // hasProperty guards against a state that has no LOADED property, so only a pad whose
        // state shows it loaded drops a missile.
        if (state.hasProperty(LaunchPadBlock.LOADED) && state.getValue(LaunchPadBlock.LOADED)) dropMissile();
        super.preRemoveSideEffects(pos, state);
    }
}
