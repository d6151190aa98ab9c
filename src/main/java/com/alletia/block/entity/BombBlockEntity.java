package com.alletia.block.entity;

import com.alletia.Nbt;
import com.alletia.block.BombBlock;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModSounds;
import com.alletia.system.CorruptBlast;
import com.alletia.system.CustomFuses;
import com.alletia.system.NuclearBlast;
import com.alletia.warhead.CustomDesign;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The bomb block's state: which warhead it is, and the active countdown.
 * Arming starts the fuse and sounds the countdown siren.
 *
 * <p>When the countdown ends the block is removed and the warhead detonates
 * through the shared {@link NuclearBlast} pipeline.
 */
public class BombBlockEntity extends BlockEntity {

    /**
     * This default stays in place when a loaded tag has no Warhead entry.
     */
    private String warheadId = "fat_man";
    private int ticksLeft;
    /** Client-side only. Not persisted. */
    public float clientArmedAt;
    /** Who armed it: the only player allowed to trigger it remotely, and the
     *  source passed to the blast. */
    @Nullable private UUID armedBy;
    /** Exhibition bombs cannot be armed. */
    private boolean exhibit;
    /** The custom fuse has fired (proximity or remote) and the last second is counting down. */
    private boolean triggered;

    public BombBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BOMB.get(), pos, state);
    }

    public Warhead warhead() {
        // Unknown ids fall back to fat_man, so this never returns a missing warhead.
        return Warheads.byIdOrDefault(warheadId, Warheads.byId("fat_man"));
    }

    public void setWarhead(Warhead warhead) {
        this.warheadId = warhead.id();
        setChanged();
        // The client update carries the warhead id. setExhibit only marks the entity dirty and
        // sends nothing to clients.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public boolean exhibit() {
        return exhibit;
    }

    public void setExhibit(boolean exhibit) {
        this.exhibit = exhibit;
        setChanged();
    }

    public Component displayName() {
        return ModArsenal.name(warhead().id());
    }

    public int secondsLeft() {
        // The value is truncated, e.g. 39 ticks gives 1, and it never goes below 0.
        return Math.max(0, ticksLeft / 20);
    }

    /**
     * Starts the countdown. Exhibition bombs and already armed bombs are left
     * as they are.
     */
    public void arm(@Nullable Player player) {
        // Whether the bomb is armed comes from the block state property, not from a field here.
        if (level == null || exhibit || getBlockState().getValue(BombBlock.ARMED)) return;
        Warhead warhead = warhead();
        this.ticksLeft = warhead.countdownTicks();
        this.triggered = false;
        // With no player the owner is null, and remoteTrigger then accepts anyone.
        this.armedBy = player == null ? null : player.getUUID();
        level.setBlock(worldPosition, getBlockState().setValue(BombBlock.ARMED, true), Block.UPDATE_ALL);
        // Alert the air-raid sirens.
        com.alletia.block.entity.AirRaidSirenBlockEntity.alert(level, worldPosition);
        // Corrupted warheads start boring in from the epicentre during the
        // countdown, spread over its length.
        if (warhead.is(Warhead.Trait.CORRUPTED)
                && level instanceof ServerLevel serverLevel) {
            CorruptBlast.bore(serverLevel, Vec3.atCenterOf(worldPosition), warhead, ticksLeft, false);
        }
        // Siren volume scales with the warhead's radius, capped at 8.
        float siren = Math.min(8f, 2.0f + warhead.radius() * 0.05f);
        level.playSound(null, worldPosition, ModSounds.COUNTDOWN_SIREN.get(), SoundSource.BLOCKS, siren, 1.0f);
        setChanged();
    }

    /** Disarms an armed bomb and clears its countdown. */
    public void disarm() {
        if (level == null || !getBlockState().getValue(BombBlock.ARMED)) return;
        // triggered and armedBy are kept here; arm() resets both.
        this.ticksLeft = 0;
        level.setBlock(worldPosition, getBlockState().setValue(BombBlock.ARMED, false), Block.UPDATE_ALL);
        level.playSound(null, worldPosition, ModSounds.WARHEAD_ARM.get(), SoundSource.BLOCKS, 1.0f, 0.6f);
        setChanged();
    }

    /** Called every tick while armed (server). */
    public void tickCountdown() {
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Custom-design fuses: remote waits for the player's call at the last
        // second, proximity delays detonation until someone is close.
        CustomDesign design = CustomDesign.parse(warheadId);
        // Fuses act only in the last 20 ticks and only until triggered. REMOTE returns before the
        // decrement, holding the countdown until remoteTrigger fires.
        if (design != null && !triggered && ticksLeft <= 20) {
            if (design.fuse() == CustomDesign.Fuse.REMOTE) {
                CustomFuses.watchRemote(this);
                return;
            }
            if (design.fuse() == CustomDesign.Fuse.PROXIMITY) {
                // Proximity is checked only every 5 game ticks, within 5 blocks of the centre.
                // Once it succeeds, triggered lets the countdown run out normally.
                if (serverLevel.getGameTime() % 5 != 0
                        || !CustomFuses.someoneNear(serverLevel,
                        Vec3.atCenterOf(worldPosition), armedBy, 5.0)) {
                    return; // hold the fuse at the last second until someone comes near
                }
                triggered = true;
            }
        }

        --ticksLeft;
        setChanged();
        // A little smoke every second so a live bomb looks alive.
        if (ticksLeft % 20 == 0 && ticksLeft > 0) {
            serverLevel.sendParticles(ParticleTypes.SMOKE,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 0.8, worldPosition.getZ() + 0.5,
                    4, 0.2, 0.1, 0.2, 0.01);
            if (ticksLeft < 5 * 20) {
                serverLevel.playSound(null, worldPosition, ModSounds.WARHEAD_ARM.get(), SoundSource.BLOCKS, 1.0f, 1.6f);
            }
        }
        if (ticksLeft > 0) return;

        Warhead warhead = warhead();
        // The block is cleared before detonation, so this entity cannot tick the countdown again.
        serverLevel.setBlock(worldPosition, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        Entity source = armedBy == null ? null : serverLevel.getEntity(armedBy);
        // Corrupted warheads open their corruption zone instead of a plain blast.
        if (warhead.is(Warhead.Trait.CORRUPTED)) {
            CorruptBlast.detonate(serverLevel, Vec3.atCenterOf(worldPosition), warhead, source);
        } else {
            NuclearBlast.detonate(serverLevel, Vec3.atCenterOf(worldPosition), warhead, source);
        }
    }

    /** Remote trigger (server): the owner, or anyone if no owner is known,
     * fires the bomb within at most one second. */
    public boolean remoteTrigger(UUID player) {
        // Zero ticks left means the bomb is not counting down, so there is nothing to trigger.
        if (triggered || ticksLeft <= 0) return false;
        if (armedBy != null && !armedBy.equals(player)) return false;
        triggered = true;
        // This only shortens the countdown to at most one second; a countdown already under 20
        // ticks is left as it is.
        ticksLeft = Math.min(ticksLeft, 20);
        setChanged();
        return true;
    }

    /** Drops the bomb as an item (server). */
    public void dropSelf() {
        if (level == null || level.isClientSide()) return;
        // The warhead item drops whether or not the bomb is an exhibit.
        Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5, ModArsenal.stack(warhead()));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        tag.putString("Warhead", warheadId);
        tag.putInt("Fuse", ticksLeft);
        tag.putBoolean("Exhibit", exhibit);
        tag.putBoolean("Triggered", triggered);
        if (armedBy != null) {
            Nbt.putUUID(tag, "ArmedBy", armedBy);
        }
        Nbt.write(output, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = Nbt.read(input);
        if (tag.contains("Warhead")) this.warheadId = Nbt.getString(tag, "Warhead");
        this.ticksLeft = Nbt.getInt(tag, "Fuse");
        this.exhibit = Nbt.getBoolean(tag, "Exhibit");
        this.triggered = Nbt.getBoolean(tag, "Triggered");
        this.armedBy = Nbt.getUUID(tag, "ArmedBy");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Clients receive only the warhead id, not the countdown, fuse or exhibit flags.
        tag.putString("Warhead", warheadId);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
