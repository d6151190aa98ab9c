/*
 * Spawns and animates a falling rocket stage. create sets the two synced values (the rocket type
 * ordinal and the part id), the position and the starting velocity on the server. tick then
 * applies gravity and drag and advances the tumble angle. On the client, tick only draws early
 * smoke; on the server, it decides when the stage is removed: on touching ground, at the end of
 * its lifetime or below the world floor. The renderer reads type(), part(), tumble(partial) and
 * cullingBox(), which sizes its box from the rocket type's dimensions for that part.
 */
package com.alletia.entity;

import com.alletia.Compat;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModSounds;
import com.alletia.rocket.RocketType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A booster or separated rocket stage falling from the sky: a burned-out shell
 * that tumbles, falls, and is discarded when it lands or after its lifetime.
 * Purely visual; it is never saved and takes no damage.
 */
public class RocketStageEntity extends Entity {

    /** Part id meaning "both boosters": they separate together and read as one. */
    public static final int BOOSTERS = -1;

    /**
     * Ticks after which the stage is discarded even if it has not landed; 900 ticks is 45 seconds
     * at the normal 20 ticks per second.
     */
    private static final int LIFETIME = 900;

    /**
     * Rocket type stored as its enum ordinal and synced so the client can pick the model; type()
     * decodes it through RocketType.byOrdinal.
     */
    private static final EntityDataAccessor<Integer> TYPE =
            SynchedEntityData.defineId(RocketStageEntity.class, EntityDataSerializers.INT);
    /**
     * Stage index handed to the rocket type's stageTop and stageBottom, or BOOSTERS for the pair.
     */
    private static final EntityDataAccessor<Integer> PART =
            SynchedEntityData.defineId(RocketStageEntity.class, EntityDataSerializers.INT);

    /**
     * Current and previous-tick tumble angles in degrees; neither is synced, so each side advances
     * its own copy in tick.
     */
    private float tumble;
    private float tumbleO;

    public RocketStageEntity(EntityType<? extends RocketStageEntity> type, Level level) {
        super(type, level);
        // Position is written directly in tick with setPos rather than through collision-checked
        // movement.
        this.noPhysics = true;
    }

    /**
     * Builds the stage but does not add it to the level; the caller must do that.
     */
    public static RocketStageEntity create(ServerLevel level, Vec3 at, RocketType type, int part, Vec3 velocity) {
        RocketStageEntity stage = new RocketStageEntity(ModEntities.ROCKET_STAGE.get(), level);
        stage.entityData.set(TYPE, type.ordinal());
        stage.entityData.set(PART, part);
        stage.setPos(at.x, at.y, at.z);
        stage.setDeltaMovement(velocity);
        return stage;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TYPE, 0);
        builder.define(PART, 0);
    }

    public RocketType type() {
        return RocketType.byOrdinal(entityData.get(TYPE));
    }

    public int part() {
        return entityData.get(PART);
    }

    /** Interpolated tumble angle (degrees) for the renderer. */
    public float tumble(float partial) {
        // Linear blend between the last two ticks; with tumbleO 10, tumble 10.9 and partial 0.5
        // this returns 10.45.
        return tumbleO + (tumble - tumbleO) * partial;
    }

    @Override
    public void tick() {
        super.tick();
        this.tumbleO = tumble;

        // Heavy and tumbling: they barely slow before they land.
        Vec3 motion = getDeltaMovement().add(0, -0.045, 0).scale(0.995);
        setDeltaMovement(motion);
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);

        if (motion.y < 0) {
            // Grows 0.9 degrees per descending tick up to 150, so a single stage hits the cap
            // after about 167 falling ticks, while the booster pair keeps its starting angle.
            this.tumble = Math.min(150f, tumble + (part() == BOOSTERS ? 0 : 0.9f));
        }

        if (level().isClientSide()) {
            // Smoke only during the first 30 ticks this entity has existed on the client.
            if (tickCount < 30) {
                level().addParticle(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 0, -0.05, 0);
            }
            return;
        }

        // Probes the block half a block beneath the stage's position.
        BlockPos below = BlockPos.containing(getX(), getY() - 0.5, getZ());
        // Landing needs downward motion, a loaded chunk and a non-air block; over an unloaded
        // chunk the stage keeps falling until its lifetime or the void cutoff removes it.
        boolean landed = motion.y < 0 && level().isLoaded(below) && !level().getBlockState(below).isAir();
        if (landed || tickCount > LIFETIME || getY() < Compat.minY(level()) - 32) {
            // Impact effects play only on a real landing; timing out or dropping 32 blocks below
            // Compat.minY removes it silently.
            if (landed) {
                ((ServerLevel) level()).sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 1, getZ(), 1, 0, 0, 0, 0);
                ((ServerLevel) level()).sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1, getZ(), 40, 2, 1, 2, 0.05);
                level().playSound(null, getX(), getY(), getZ(), ModSounds.DEBRIS_IMPACT.get(), SoundSource.BLOCKS, 6f, 0.6f);
            }
            discard();
        }
    }

    /**
     * A box reaching the stage's largest extent in every direction, so the
     * tumbling airframe stays in view whatever its orientation.
     */
    public AABB cullingBox() {
        RocketType type = type();
        // Length along the airframe: the booster height for the pair, otherwise the stage's top
        // minus its bottom.
        float length = part() == BOOSTERS ? type.boosterHeight() : type.stageTop(part()) - type.stageBottom(part());
        // Half-width of the cube is the larger of length and span plus 2; length 12 and span 4
        // give 14 each way, a 28-block cube.
        double reach = Math.max(length, type.span()) + 2d;
        return new AABB(getX() - reach, getY() - reach, getZ() - reach,
                getX() + reach, getY() + reach, getZ() + reach);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered within 384 blocks, compared against the squared distance.
        return distance < 384d * 384d;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
