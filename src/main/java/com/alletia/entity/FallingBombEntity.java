package com.alletia.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.registry.ModEntities;
import com.alletia.system.CorruptBlast;
import com.alletia.system.CustomFuses;
import com.alletia.system.NuclearBlast;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// A dropped or thrown warhead. Falls with drag and detonates on
/// impact; a [CustomDesign] runs its own [CustomDesign.Fuse] instead,
/// and Timer, Proximity and Remote fuses come to rest on the ground.
public class FallingBombEntity extends Entity {
    /**
     * Holds a warhead id or a custom design string. Both sides parse it every tick to pick the
     * fuse, so it is synced rather than kept on the server only.
     */
    private static final EntityDataAccessor<String> WARHEAD =
            SynchedEntityData.defineId(FallingBombEntity.class, EntityDataSerializers.STRING);
    /// True once a rested fuse is waiting - a Timer counting, a
    /// Proximity watching, a Remote sleeping - so the client keeps
    /// the unit on the ground instead of letting it fall.
    private static final EntityDataAccessor<Boolean> RESTING =
            SynchedEntityData.defineId(FallingBombEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Per-tick values. Drag acts along the velocity, so straight-down terminal speed is where
     * DRAG·v² = GRAVITY: sqrt(0.055 / 0.0085) ≈ 2.54 blocks per tick.
     */
    private static final double GRAVITY = 0.055;
    private static final double DRAG = 0.0085;

    @Nullable
    private UUID owner;
    /**
     * Counts every tick from spawn, both in flight and at rest. A Timer therefore measures from
     * the drop, not from landing.
     */
    private int age;
    /// Ticks the unit has rested on the ground - a Proximity's arming
    /// delay and the dud timeout.
    private int restTicks;
    /// Set by [#remoteTrigger]; a rested Remote detonates once it is set.
    private boolean remoteFired;

    public FallingBombEntity(EntityType<? extends FallingBombEntity> type, Level level) {
        super(type, level);
        this.blocksBuilding = false;
    }

    /// The unit at `from`, already moving at `velocity`.
    public static FallingBombEntity drop(
            Level level, Vec3 from, Warhead warhead, Vec3 velocity, @Nullable Player owner
    ) {
        // Not added to the level here.
        FallingBombEntity bomb = new FallingBombEntity(ModEntities.FALLING_BOMB.get(), level);
        bomb.setPos(from.x, from.y, from.z);
        bomb.setWarhead(warhead);
        // Start a little slower than the given velocity.
        bomb.setDeltaMovement(velocity.scale(0.92));
        bomb.owner = owner == null ? null : owner.getUUID();
        bomb.needsSync = true;
        return bomb;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(WARHEAD, "fat_man");
        builder.define(RESTING, false);
    }

    public void setWarhead(Warhead warhead) {
        entityData.set(WARHEAD, warhead.id());
    }

    public Warhead warhead() {
        // An id that does not resolve falls back to WORLD_BREAKER, not to the "fat_man" data
        // default.
        return Warheads.byIdOrDefault(entityData.get(WARHEAD), Warheads.WORLD_BREAKER);
    }

    @Override
    public void tick() {
        super.tick();
        age++;
        // Custom designs run their own fuse first.
        CustomDesign design = CustomDesign.parse(entityData.get(WARHEAD));
        // A true result skips the fall step entirely, so a resting unit never moves under gravity.
        if (design != null && customFuse(design)) return;
        Vec3 velocity = step(getDeltaMovement());
        setDeltaMovement(velocity);
        Vec3 from = position();
        Vec3 to = from.add(velocity);
        // Ray from here to where this tick's velocity would carry it, so a fast unit cannot pass
        // through a thin block between two positions. Fluids are ignored, so the unit sinks
        // through water and lava.
        BlockHitResult hit = level().clip(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                this
        ));
        if (hit.getType() != HitResult.Type.MISS) {
            // Resting fuses stop on the ground; everything else detonates.
            if (design != null && restsOnImpact(design)) {
                // Only the server sets the resting flag; entity data
                // carries it to clients.
                Vec3 rest = hit.getLocation();
                setPos(rest.x, rest.y, rest.z);
                setDeltaMovement(Vec3.ZERO);
                if (!level().isClientSide()) entityData.set(RESTING, true);
                return;
            }
            detonate(hit.getLocation());
            return;
        }
        setPos(to.x, to.y, to.z);
        // Point the nose along the velocity.
        setYRot((float) (Math.atan2(-velocity.x, velocity.z) * 180.0 / Math.PI));
        // Pitch is negative while descending; straight down gives atan2(-v, 0) = -90 degrees.
        setXRot((float) (Math.atan2(velocity.y, velocity.horizontalDistance()) * 180.0 / Math.PI));
        // Smoke trail on the client.
        if (level().isClientSide() && age % 2 == 0) {
            level().addParticle(ParticleTypes.SMOKE, getX(), getY(), getZ(), 0.0, 0.0, 0.0);
        }
        // Clear stragglers past 60 s, or anything far lost in the void.
        if (age > 1200 || getY() < Compat.minY(level()) - 16) discard();
    }

    /// Whether this fuse comes to rest on impact instead of detonating.
    private static boolean restsOnImpact(CustomDesign design) {
        return switch (design.fuse()) {
            case TIMER, PROXIMITY, REMOTE -> true;
            default -> false;
        };
    }

    /// True while a rested Remote is waiting for `player`'s trigger;
    /// a unit without an owner answers anyone.
    public boolean waitingForRemote(UUID player) {
        CustomDesign design = CustomDesign.parse(entityData.get(WARHEAD));
        return design != null
                && design.fuse() == CustomDesign.Fuse.REMOTE
                && entityData.get(RESTING)
                && (owner == null || owner.equals(player));
    }

    /// The Remote's trigger was pulled; the server tick fires on its
    /// next rested tick.
    public void remoteTrigger() {
        remoteFired = true;
    }

    /// Runs the design's fuse. Rested units stay put on both sides;
    /// on the server timers pop, proximity fuses fire when someone is
    /// near, remotes wait for their trigger, and a unit left waiting
    /// too long is removed. In flight, airburst, proximity and timer
    /// fuses can fire early. True means the tick is done.
    private boolean customFuse(CustomDesign design) {
        boolean server = !level().isClientSide();
        // Rested: client-side the resting flag alone keeps it still.
        if (entityData.get(RESTING)) {
            setDeltaMovement(Vec3.ZERO);
            if (!server) {
                // Idle smoke while resting.
                if (age % 10 == 0) {
                    level().addParticle(
                            ParticleTypes.SMOKE,
                            getX(),
                            getY() + 0.3,
                            getZ(),
                            0.0,
                            0.02,
                            0.0
                    );
                }
                return true;
            }
            // Counted on the server only; the client returned above.
            restTicks++;
            boolean fire = switch (design.fuse()) {
                // Compares age, so a long fall uses up the timer. If fuseTicks has already passed,
                // it fires on the first rested tick.
                case TIMER -> age >= design.fuseTicks();
                // Arms after 40 rested ticks, then checks every 5 ticks within 4 blocks. In flight
                // the radius is 3.
                case PROXIMITY -> restTicks > 40 && age % 5 == 0 && CustomFuses.someoneNear(
                        level(),
                        position(),
                        owner,
                        4.0
                );
                case REMOTE -> remoteFired;
                // Any other fuse that is resting fires at once.
                default -> true;
            };
            if (fire) {
                detonate(position());
            } else if (restTicks > 24000) {
                // Twenty minutes of waiting is a dud, not an arsenal.
                discard();
            }
            return true;
        }
        // The client falls through to the normal fall step, so its motion matches the server's.
        if (!server) return false;
        Vec3 at = position();
        // Airburst: detonate while falling within 9 blocks of the ground.
        if (design.fuse() == CustomDesign.Fuse.AIRBURST
                && getDeltaMovement().y < 0.0
                && CustomFuses.heightAboveGround(level(), at) < 9.0) {
            detonate(at);
            return true;
        }
        // Not before the unit has flown 10 ticks.
        if (design.fuse() == CustomDesign.Fuse.PROXIMITY && age > 10
                && CustomFuses.someoneNear(level(), at, owner, 3.0)) {
            detonate(at);
            return true;
        }
        if (design.fuse() == CustomDesign.Fuse.TIMER && age >= design.fuseTicks()) {
            detonate(at);
            return true;
        }
        return false;
    }

    private void detonate(Vec3 at) {
        if (level() instanceof ServerLevel server) {
            // The owner is resolved only if present in this level; otherwise the blast has no
            // source entity.
            Entity source = owner == null ? null : server.getPlayerByUUID(owner);
            // Corrupted warheads open their corruption zone instead of a plain blast.
            if (warhead().is(Warhead.Trait.CORRUPTED)) {
                CorruptBlast.detonate(server, at, warhead(), source);
            } else {
                NuclearBlast.detonate(server, at, warhead(), source);
            }
        }
        // Runs on both sides, but only the server creates the blast.
        discard();
    }

    /// One tick of fall physics: gravity, then drag proportional to
    /// the square of speed.
    public static Vec3 step(Vec3 velocity) {
        // From rest: 0.055 down, then drag of 0.0085 × 0.055² ≈ 0.000026, leaving about 0.05497.
        Vec3 next = velocity.subtract(0.0, GRAVITY, 0.0);
        double speed = next.length();
        // Skips normalizing a near-zero vector.
        if (speed <= 1.0E-4) return next;
        return next.subtract(next.normalize().scale(DRAG * speed * speed));
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isNoGravity() {
        // Gravity is applied in step().
        return true;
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
        // Resting state, rest ticks and the remote trigger are not saved. A reloaded unit starts
        // unrested, and its rest count begins again.
        entityData.set(WARHEAD, Nbt.getString(tag, "Warhead"));
        owner = Nbt.getUUID(tag, "Owner");
        age = Nbt.getInt(tag, "Age");
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        writeNuclear(tag);
        Nbt.write(output, tag);
    }

    protected void writeNuclear(CompoundTag tag) {
        tag.putString("Warhead", entityData.get(WARHEAD));
        // Owner is left out when there is none. A unit without an owner answers any remote and
        // blasts without a source.
        if (owner != null) Nbt.putUUID(tag, "Owner", owner);
        tag.putInt("Age", age);
    }
}
