package com.alletia.block.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.NuclearConfig;
import com.alletia.block.NukeBlock;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModSounds;
import com.alletia.system.NuclearBlast;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A placed bomb. Holds the fuse; it does nothing until armed.
 *
 * <p>Armed, the fuse ticks down server-side and a siren repeats for the whole of it.
 */
public class NukeBlockEntity extends BlockEntity {

    /** Ticks between siren cycles — an audible countdown, not one long unbroken wail. */
    private static final int SIREN_LOOP = 200; // 10 s

    /** Remaining fuse, or {@code -1} while unarmed. */
    private int fuse = -1;
    /**
     * Null when unarmed or when armed with no player.
     */
    private @Nullable UUID owner;

    public NukeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.NUKE.get(), pos, state);
    }

    /** Arm the fuse; does nothing if already armed. */
    public void arm(@Nullable Player by) {
        // Re-arming does not restart a running fuse.
        if (fuse >= 0) return;
        // Counted in ticks. A config value of 0 detonates on the next tick; a negative value
        // leaves the bomb unarmed.
        fuse = NuclearConfig.number(NuclearConfig.COUNTDOWN_TICKS);
        owner = by == null ? null : by.getUUID();
        if (level != null) {
            level.playSound(null, worldPosition, ModSounds.WARHEAD_ARM.get(), SoundSource.BLOCKS, 1.2f, 1f);
            level.playSound(null, worldPosition, ModSounds.COUNTDOWN_SIREN.get(), SoundSource.BLOCKS, 12f, 1f);
        }
        if (by != null) {
            // Integer seconds, for example 210 ticks shows 10.
            Compat.message(by, Component.translatable("message.alletia.armed", fuse / 20)
                .withStyle(ChatFormatting.RED), true);
        }
        setChanged();
    }

    public boolean armed() {
        return fuse >= 0;
    }

    public int fuse() {
        return fuse;
    }

    /** Server tick: count down and detonate. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, NukeBlockEntity self) {
        // The countdown runs before the server check, so a client copy tracks the fuse too; only
        // the server plays sounds and detonates.
        if (self.fuse < 0) return;
        self.fuse--;

        if (!(level instanceof ServerLevel server)) return;
        self.setChanged();

        // Re-trigger the siren so the wait stays audible.
        if (self.fuse > 0 && self.fuse % SIREN_LOOP == 0) {
            level.playSound(null, pos, ModSounds.COUNTDOWN_SIREN.get(), SoundSource.BLOCKS, 12f, 1f);
        }

        // A wisp of smoke above the bomb, every tick once the last seconds are reached.
        int seconds = self.fuse / 20;
        // seconds <= 3 means fuse < 80, which gives smoke every tick; earlier it appears every 10
        // ticks.
        if (seconds <= 3 || self.fuse % 10 == 0) {
            server.sendParticles(ParticleTypes.SMOKE,
                pos.getX() + 0.5, pos.getY() + 1.05, pos.getZ() + 0.5,
                2, 0.16, 0.0, 0.16, 0.01);
        }

        if (self.fuse <= 0) {
            // The centre is taken before the bomb block is removed; an owner not currently loaded
            // as an entity is passed as null.
            Vec3 centre = Vec3.atCenterOf(pos);
            level.removeBlock(pos, false);
            NuclearBlast.detonate(server, centre, self.owner == null ? null : server.getEntity(self.owner));
        } else if (!state.getValue(NukeBlock.ARMED)) {
            level.setBlock(pos, state.setValue(NukeBlock.ARMED, true), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        tag.putInt("Fuse", fuse);
        if (owner != null) Nbt.putUUID(tag, "Owner", owner);
        Nbt.write(output, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = Nbt.read(input);
        // A missing Fuse loads as unarmed.
        fuse = tag.contains("Fuse") ? Nbt.getInt(tag, "Fuse") : -1;
        owner = Nbt.getUUID(tag, "Owner");
    }
}
