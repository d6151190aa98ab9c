/*
 * Simulates a block thrown as a spinning projectile: launch creates it with a block state and a
 * velocity, but does not add it to the level. Each tick applies gravity and drag. The server moves
 * it with collision, and the client only extrapolates the position. While it is fast it hurts and
 * shoves living entities it touches. It shatters with particles and a sound when it lands, hits a
 * wall or is more than 400 ticks old.
 */
package com.alletia.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DebrisEntity extends Entity {
    /**
     * The block state is synced as its numeric id so the client can draw and shatter the same
     * block.
     */
    private static final EntityDataAccessor<Integer> BLOCK_ID = SynchedEntityData.defineId(DebrisEntity.class, EntityDataSerializers.INT);
    /**
     * Ticks since creation; saved, so a reloaded piece keeps its age.
     */
    private int life;

    public DebrisEntity(EntityType<? extends DebrisEntity> type, Level level) {
        super(type, level);
    }

    public static DebrisEntity launch(ServerLevel level, BlockPos from, BlockState state, Vec3 velocity) {
        DebrisEntity debris = new DebrisEntity(ModEntities.DEBRIS.get(), level);
        debris.setPos(from.getX() + 0.5, from.getY() + 0.5, from.getZ() + 0.5);
        debris.setState(state);
        debris.setDeltaMovement(velocity);
        // Marks the new velocity to be sent to clients.
        debris.needsSync = true;
        return debris;
    }

    public void setState(BlockState state) {
        entityData.set(BLOCK_ID, Block.getId(state));
    }

    public BlockState state() {
        BlockState state = Block.stateById(entityData.get(BLOCK_ID));
        // An air state falls back to an oak log, so there is always something to draw.
        return state.isAir() ? Blocks.OAK_LOG.defaultBlockState() : state;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BLOCK_ID, Block.getId(Blocks.OAK_LOG.defaultBlockState()));
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        life++;
        // Gravity of 0.045 is added before 0.995 drag; from rest, vertical speed after one tick is
        // about -0.0448.
        setDeltaMovement(getDeltaMovement().add(0, -0.045, 0).scale(0.995));
        // The client only extrapolates; collision is resolved on the server.
        if (level().isClientSide()) {
            setPos(getX() + getDeltaMovement().x, getY() + getDeltaMovement().y, getZ() + getDeltaMovement().z);
        } else {
            move(MoverType.SELF, getDeltaMovement());
        }
        setYRot(getYRot() + 7f);
        setXRot(getXRot() + 11f);
        if (level().isClientSide()) {
            return;
        }
        // Entity hits and shattering happen only on the server.
        hitEntities();
        if (onGround() || horizontalCollision || life > 400) {
            shatter();
        }
    }

    private void hitEntities() {
        double speed = getDeltaMovement().length();
        // Below 0.35 blocks per tick the piece is harmless.
        if (speed < 0.35) {
            return;
        }
        AABB box = getBoundingBox().inflate(0.4);
        for (Entity entity : level().getEntities(this, box, target -> target instanceof LivingEntity)) {
            // Damage is 3 plus 3 times speed, capped at 24; at speed 1 it deals 6, and the cap is
            // reached at speed 7. No list of hit entities is kept, so anything still inside the
            // box is hit again the next tick.
            Compat.hurt(entity, level().damageSources().flyIntoWall(), (float) Math.min(24.0, 3.0 + speed * 3.0));
            // Gives the target 40 percent of the debris velocity; syncVelocity sends it to the
            // client.
            entity.setDeltaMovement(entity.getDeltaMovement().add(getDeltaMovement().scale(0.4)));
            entity.syncVelocity = true;
        }
    }

    private void shatter() {
        if (level() instanceof ServerLevel level) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state()), getX(), getY(), getZ(), 24, 0.4, 0.4, 0.4, 0.15);
            level.playSound(null, getX(), getY(), getZ(), ModSounds.DEBRIS_IMPACT.get(), SoundSource.BLOCKS, 1.4f, 0.8f + random.nextFloat() * 0.3f);
        }
        discard();
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        readNuclear(Nbt.read(input));
    }

    protected void readNuclear(CompoundTag tag) {
        setState(Block.stateById(Nbt.getInt(tag, "BlockState")));
        life = Nbt.getInt(tag, "Life");
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        writeNuclear(tag);
        Nbt.write(output, tag);
    }

    protected void writeNuclear(CompoundTag tag) {
        tag.putInt("BlockState", Block.getId(state()));
        tag.putInt("Life", life);
    }
}
