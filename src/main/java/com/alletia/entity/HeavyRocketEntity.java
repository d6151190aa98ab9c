package com.alletia.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.block.entity.AirRaidSirenBlockEntity;
import com.alletia.client.rocket.RocketClientFx;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModSounds;
import com.alletia.rocket.RocketType;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// One heavy launch vehicle: launch command, 10-second audible
/// countdown, ignition, then the climb - separations during the
/// climb drop the spent stages, and at the end of the climb the
/// rocket hands off to an ordinary rail [MissileEntity].
public class HeavyRocketEntity extends Entity {
    /// Phase wire values (entity data).
    public static final int IDLE = 0;
    /**
     * These ints are synced as they are, so changing a value changes what clients read. Phase is
     * not saved: a reloaded vehicle comes back IDLE with only target and owner kept.
     */
    public static final int COUNTDOWN = 1;
    public static final int IGNITION = 2;
    public static final int CLIMB = 3;

    /// 10 s countdown, then 2.5 s of ignition.
    public static final int COUNTDOWN_TICKS = 200;
    public static final int IGNITION_TICKS = 50;

    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(HeavyRocketEntity.class, EntityDataSerializers.INT);
    /// How many separations have fired.
    private static final EntityDataAccessor<Integer> DROPPED =
            SynchedEntityData.defineId(HeavyRocketEntity.class, EntityDataSerializers.INT);

    /**
     * Fixed by the entity type's factory and never saved.
     */
    private final RocketType type;
    /// Age within the current phase; not saved.
    private int phaseAge;
    /// Last phase seen by tick, to detect phase changes.
    private int lastPhase = IDLE;

    /// Where the climb starts from; latched when the climb begins.
    @Nullable
    private Vec3 base;
    @Nullable
    private BlockPos target;
    @Nullable
    private UUID owner;

    public HeavyRocketEntity(EntityType<? extends HeavyRocketEntity> type, Level level, RocketType rocket) {
        super(type, level);
        this.type = rocket;
        // Moves through blocks without collision.
        this.noPhysics = true;
        // Keeps blocks from being placed inside the hull.
        this.blocksBuilding = true;
    }

    /// Factory for this rocket type's entity type.
    public static EntityType.EntityFactory<HeavyRocketEntity> factory(RocketType rocket) {
        return (type, level) -> new HeavyRocketEntity(type, level, rocket);
    }

    /// The vehicle at `at`, facing yaw 0.
    public static HeavyRocketEntity create(Level level, Vec3 at, RocketType rocket) {
        HeavyRocketEntity entity = new HeavyRocketEntity(ModEntities.rocket(rocket), level, rocket);
        Compat.moveTo(entity, at.x, at.y, at.z, 0.0F, 0.0F);
        return entity;
    }

    public RocketType type() {
        return type;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(PHASE, IDLE);
        builder.define(DROPPED, 0);
    }

    public int phase() {
        return entityData.get(PHASE);
    }

    public int phaseAge() {
        return phaseAge;
    }

    public int dropped() {
        return entityData.get(DROPPED);
    }

    public boolean launching() {
        return phase() != IDLE;
    }

    /// Start the countdown toward `target`. False if already
    /// launching - one flight per vehicle.
    public boolean launch(BlockPos target, @Nullable UUID owner) {
        if (launching()) return false;
        // Held as a copy, so a mutable position passed in cannot change the target later.
        this.target = target.immutable();
        this.owner = owner;
        setPhase(COUNTDOWN);
        // Launch warning siren.
        level().playSound(
                null,
                getX(),
                getY(),
                getZ(),
                ModSounds.LAUNCHER_SIREN.get(),
                SoundSource.BLOCKS,
                6.0F,
                0.9F
        );
        return true;
    }

    private void setPhase(int phase) {
        entityData.set(PHASE, phase);
    }

    /// Distance climbed as a function of climb age:
    /// d(t) = 0.002 t^2 + 1.5e-5 t^3. Starts from rest, so the
    /// velocity never jumps, and accelerates ever faster.
    public static double climbed(double ticks) {
        // t = 20 gives 0.8 + 0.12 = 0.92 blocks; t = 100 gives 20 + 15 = 35; t = 200 gives 80 +
        // 120 = 200. Speed 0.004t + 4.5e-5 t² is 0 at t = 0.
        return 0.002 * ticks * ticks + 1.5e-05 * ticks * ticks * ticks;
    }

    @Override
    public void tick() {
        super.tick();
        int phase = phase();
        if (phase != lastPhase) {
            lastPhase = phase;
            phaseAge = 0;
            // Anchor motion where the hull stands when climb begins.
            if (phase == CLIMB || base == null) base = position();
        } else {
            phaseAge++;
        }
        if (base == null) base = position();

        // Climb motion is a pure function of age on both sides.
        if (phase == CLIMB) {
            // Position is set absolutely from base each tick, so no velocity needs syncing, and
            // noPhysics keeps blocks from stopping it.
            setPos(base.x, base.y + climbed(phaseAge), base.z);
        }

        // Sounds, phase changes, separations and hand-off happen only on the server; clients
        // follow the synced phase.
        if (level().isClientSide()) {
            RocketClientFx.tick(this);
            return;
        }
        if (phase == COUNTDOWN) {
            // The change tick has phaseAge 0, so left counts down from 200. Beeps and messages
            // fall at 200, 180 … 20, announcing 10 down to 1.
            int left = COUNTDOWN_TICKS - phaseAge;
            if (left % 20 == 0 && left > 0) {
                level().playSound(
                        null,
                        getX(),
                        getY(),
                        getZ(),
                        ModSounds.TERMINAL_BEEP.get(),
                        SoundSource.BLOCKS,
                        3.0F,
                        1.0F
                );
                announce(Component.translatable("message.alletia.rocket_countdown", left / 20));
            }
            // Reached at phaseAge 200; then 50 ticks of ignition follow before the climb.
            if (left <= 0) {
                setPhase(IGNITION);
                level().playSound(
                        null,
                        getX(),
                        getY(),
                        getZ(),
                        ModSounds.LAUNCHER_IGNITION.get(),
                        SoundSource.BLOCKS,
                        10.0F,
                        0.6F
                );
            }
        } else if (phase == IGNITION && phaseAge >= IGNITION_TICKS) {
            setPhase(CLIMB);
            level().playSound(
                    null,
                    getX(),
                    getY(),
                    getZ(),
                    ModSounds.MISSILE_LAUNCH.get(),
                    SoundSource.BLOCKS,
                    12.0F,
                    0.5F
            );
            // Sirens are alerted from the pad position at the moment the climb starts.
            AirRaidSirenBlockEntity.alert(level(), blockPosition());
        } else if (phase == CLIMB) {
            climb((ServerLevel) level());
        }
    }

    /// Send the message to players within 160 blocks.
    private void announce(Component message) {
        for (ServerPlayer player : ((ServerLevel) level()).players()) {
            // Squared distance, so 160² = 25600.
            if (player.distanceToSqr(this) < 160.0 * 160.0) Compat.message(player, message, true);
        }
    }


    /// Fire the next due separation and hand off when the climb ends.
    private void climb(ServerLevel level) {
        int dropped = dropped();
        // At most one separation fires per tick. If two are due together, the second fires on the
        // next tick.
        if (dropped < type.separations() && phaseAge >= type.separationTick(dropped)) {
            int part = type.separationPart(dropped);
            // The stage takes the hull's current climb speed, slowed a
            // little so it falls away.
            Vec3 velocity = new Vec3(0.0, climbed(phaseAge) - climbed(phaseAge - 1), 0.0);
            // A negative part spawns at the hull's base.
            float bottom = part < 0 ? 0.0F : type.stageBottom(part);
            RocketStageEntity stage =
                    RocketStageEntity.create(level, position().add(0.0, bottom, 0.0), type, part, velocity.scale(0.85));
            level.addFreshEntity(stage);
            entityData.set(DROPPED, dropped + 1);
            level.playSound(
                    null,
                    getX(),
                    getY() + bottom,
                    getZ(),
                    ModSounds.SILO_HATCH.get(),
                    SoundSource.BLOCKS,
                    8.0F,
                    0.6F
            );
        }
        // Hands off at climbTicks or at 120 blocks above build height, whichever comes first.
        if (phaseAge >= type.climbTicks() || getY() > Compat.maxBuildHeight(level) + 120) {
            handOff(level);
        }
    }

    /// Climb ends: spawn a rail missile at the rocket's nose, heading
    /// up, aimed at the target.
    private void handOff(ServerLevel level) {
        // Without a target the vehicle is just removed.
        if (target != null) {
            Vec3 top = position().add(0.0, type.height, 0.0);
            // Aims at the center of the block above the target.
            Vec3 aim = new Vec3(target.getX() + 0.5, target.getY() + 1.0, target.getZ() + 0.5);
            level.addFreshEntity(MissileEntity.createFromRail(
                    level,
                    top,
                    new Vec3(0.0, 1.0, 0.0),
                    aim,
                    owner,
                    type.warhead()
            ));
        }
        discard();
    }

    /// Culling box sized to the rocket's span and height, extended
    /// below for the flame while launching.
    public AABB cullingBox() {
        float span = type.span() + 1.0F;
        // While launching, the box reaches 0.9 of the height plus 8 blocks below for the flame.
        double flame = launching() ? type.height * 0.9 + 8.0 : 1.0;
        return new AABB(
                getX() - span,
                getY() - flame,
                getZ() - span,
                getX() + span,
                getY() + type.height + 1.0,
                getZ() + span
        );
    }

    /// Render distance grows with the rocket's height.
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance; a 40-block rocket reaches 496 blocks.
        double reach = 256.0 + type.height * 6.0;
        return distance < reach * reach;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        readNuclear(Nbt.read(input));
    }

    protected void readNuclear(CompoundTag tag) {
        // Target coordinates are always written together, so TargetX alone marks a saved target.
        if (tag.contains("TargetX")) {
            target = new BlockPos(Nbt.getInt(tag, "TargetX"), Nbt.getInt(tag, "TargetY"), Nbt.getInt(tag, "TargetZ"));
        }
        owner = Nbt.getUUID(tag, "Owner");
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        writeNuclear(tag);
        Nbt.write(output, tag);
    }

    protected void writeNuclear(CompoundTag tag) {
        if (target != null) {
            tag.putInt("TargetX", target.getX());
            tag.putInt("TargetY", target.getY());
            tag.putInt("TargetZ", target.getZ());
        }
        if (owner != null) Nbt.putUUID(tag, "Owner", owner);
    }
}
