/*
 * Flies and detonates shells. Four static factories build a shell through create, which sets the
 * position, velocity, origin, owner UUID, kind and initial rotation; each factory then adds its
 * kind's payload: power, warhead id or bomblet radius. On the server, tick moves the shell along a
 * gravity-bent segment, ray-traces blocks and then entities along it, and hands the first hit to
 * detonate, which picks a nuclear blast, a submunition burst or a vanilla explosion by kind. The
 * client half of tick only draws the trail and plays the whistle. Kind and warhead are synced;
 * owner, origin, power, radius and age persist through the save methods.
 */
package com.alletia.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModSounds;
import com.alletia.system.NuclearBlast;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.UUID;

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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A shell in flight: artillery fire, a rocket launcher round, a nuclear shell,
 * or a bomblet ejected from a cluster bomb. Flight is ballistic (gravity every
 * tick) and it detonates on the first block or body it hits. It passes through
 * the shooter and any vehicle the shooter is riding.
 */
public class ShellEntity extends Entity {

    /**
     * Warhead id; the empty default means none, which warhead() turns into null.
     */
    private static final EntityDataAccessor<String> WARHEAD =
            SynchedEntityData.defineId(ShellEntity.class, EntityDataSerializers.STRING);
    /**
     * One of CONVENTIONAL, NUCLEAR, BOMBLET or ROCKET, synced so the client can choose the trail.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(ShellEntity.class, EntityDataSerializers.INT);

    public static final int CONVENTIONAL = 0;
    public static final int NUCLEAR = 1;
    public static final int BOMBLET = 2;
    /** rocket launcher round: trails a white plume and flame */
    public static final int ROCKET = 3;

    /** minimum flight distance before a nuclear shell arms; nearer hits burst conventionally */
    public static final double ARMING_DISTANCE = 40d;

    /**
     * Shooter's UUID: skipped by the entity hit test together with anything it rides, and used as
     * the blast source when that player is found in this level.
     */
    @Nullable
    private UUID owner;
    /**
     * Launch point, measured against the impact point to decide whether a nuclear shell is armed.
     */
    private Vec3 origin = Vec3.ZERO;
    /**
     * Explosion power for vanilla bursts; 4 is also the fallback when a save lacks a Power entry.
     */
    private float power = 4f;
    /**
     * Read only for bomblets, where detonate raises anything below 3 to 3.
     */
    private int bombletRadius;
    /**
     * Ticks flown, counted here and saved, so the 1200-tick expiry carries across reloads.
     */
    private int age;
    /**
     * Set on the client so a shell plays its whistle at most once.
     */
    private boolean whistled;

    public ShellEntity(EntityType<? extends ShellEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    private static ShellEntity create(Level level, Vec3 from, Vec3 velocity, @Nullable Entity owner, int kind) {
        ShellEntity shell = new ShellEntity(ModEntities.SHELL.get(), level);
        shell.setPos(from.x, from.y, from.z);
        shell.setDeltaMovement(velocity);
        shell.origin = from;
        shell.owner = owner == null ? null : owner.getUUID();
        shell.entityData.set(KIND, kind);
        shell.orient(velocity);
        // Copying the rotation into the previous-tick fields keeps the first rendered frame from
        // interpolating from zero.
        shell.xRotO = shell.getXRot();
        shell.yRotO = shell.getYRot();
        return shell;
    }

    public static ShellEntity conventional(Level level, Vec3 from, Vec3 velocity, @Nullable Entity owner, float power) {
        ShellEntity shell = create(level, from, velocity, owner, CONVENTIONAL);
        shell.power = power;
        return shell;
    }

    public static ShellEntity nuclear(Level level, Vec3 from, Vec3 velocity, @Nullable Entity owner, Warhead warhead) {
        ShellEntity shell = create(level, from, velocity, owner, NUCLEAR);
        shell.entityData.set(WARHEAD, warhead.id());
        // Power of the vanilla explosion used when a nuclear shell is unarmed or its warhead id
        // resolves to nothing.
        shell.power = 5f;
        return shell;
    }

    /**
     * A rocket launcher round. It flies like any other shell but leaves a
     * white plume and flame behind it.
     */
    public static ShellEntity rocket(Level level, Vec3 from, Vec3 velocity, @Nullable Entity owner, float power) {
        ShellEntity shell = create(level, from, velocity, owner, ROCKET);
        shell.power = power;
        return shell;
    }

    public static ShellEntity bomblet(Level level, Vec3 from, Vec3 velocity, @Nullable Entity owner, int radius) {
        ShellEntity shell = create(level, from, velocity, owner, BOMBLET);
        shell.bombletRadius = radius;
        return shell;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(WARHEAD, "");
        builder.define(KIND, CONVENTIONAL);
    }

    public int kind() {
        return entityData.get(KIND);
    }

    @Nullable
    public Warhead warhead() {
        String id = entityData.get(WARHEAD);
        return id.isEmpty() ? null : Warheads.byId(id);
    }

    @Override
    public void tick() {
        super.tick();
        this.age++;
        Vec3 velocity = getDeltaMovement();
        Vec3 from = position();
        // Moves by the velocity plus half of this tick's 0.05 gravity, then velocity drops by the
        // full 0.05; a shell moving (1, 0, 0) ends 0.025 lower this tick and carries (1, -0.05, 0)
        // into the next.
        Vec3 to = from.add(velocity).add(0, -0.025, 0);
        setDeltaMovement(velocity.subtract(0, 0.05, 0));

        if (!level().isClientSide()) {
            // blocks first, then bodies up to the block hit; a body in the way
            // takes precedence over the block behind it
            HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, this));
            // The entity search stops at the block hit, so nothing behind a wall can be struck.
            Vec3 end = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
            // Only entities in the segment's box grown by one block are tested; spectators,
            // non-pickable entities, the shooter and any entity with the shooter as a direct
            // passenger are skipped, and the final 0f adds no margin to each target's box.
            EntityHitResult struck = ProjectileUtil.getEntityHitResult(level(), this, from, end,
                    new AABB(from, end).inflate(1d),
                    target -> !target.isSpectator() && target.isPickable()
                            && !target.getUUID().equals(owner) && !isOwnVehicle(target), 0f);
            if (struck != null) {
                hit = struck;
            }
            if (hit.getType() != HitResult.Type.MISS) {
                // Snapping to the hit point keeps the explosion at the surface struck rather than
                // at the segment end.
                setPos(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z);
                detonate(hit.getLocation(), hit instanceof BlockHitResult b ? b : null);
                return;
            }
            // A shell that hits nothing is removed after 1200 ticks, or once it is 32 blocks under
            // Compat.minY.
            if (age > 1200 || to.y < Compat.minY(level()) - 32) {
                discard();
                return;
            }
        } else {
            // The client runs no hit test; it only draws the trail and moves the shell along the
            // same path.
            trail(from);
        }

        setPos(to.x, to.y, to.z);
        // Rotation follows the post-gravity velocity, so the nose dips as the shell falls.
        orient(getDeltaMovement());
    }

    /**
     * True only when the shooter is a direct passenger of the target; a shooter seated two mounts
     * down does not match.
     */
    private boolean isOwnVehicle(Entity target) {
        if (owner == null) {
            return false;
        }
        for (Entity passenger : target.getPassengers()) {
            if (passenger.getUUID().equals(owner)) {
                return true;
            }
        }
        return false;
    }

    private void trail(Vec3 from) {
        Level level = level();
        if (kind() == BOMBLET) {
            level.addParticle(ParticleTypes.SMOKE, from.x, from.y, from.z, 0, 0, 0);
        } else if (kind() == ROCKET) {
            // a burning motor: a white column with flame, step for step with the round
            level.addParticle(ParticleTypes.CLOUD, from.x, from.y, from.z, 0, 0.02, 0);
            level.addParticle(ParticleTypes.FLAME, from.x, from.y, from.z, 0, 0, 0);
        } else {
            level.addParticle(ParticleTypes.SMOKE, from.x, from.y, from.z, 0, 0.01, 0);
            // Flame only on even ages, so the conventional trail stays lighter than the rocket's.
            if (age % 2 == 0) {
                level.addParticle(ParticleTypes.SMALL_FLAME, from.x, from.y, from.z, 0, 0, 0);
            }
        }
        // the shell whistle, once, when it starts falling fast near a player
        if (!whistled && getDeltaMovement().y < -0.5 && kind() != BOMBLET) {
            Player near = level.getNearestPlayer(this, 80);
            if (near != null) {
                whistled = true;
                level.playLocalSound(getX(), getY(), getZ(), ModSounds.SHELL_WHISTLE.get(),
                        SoundSource.HOSTILE, 3f, 0.9f + random.nextFloat() * 0.2f, false);
            }
        }
    }

    private void orient(Vec3 velocity) {
        // For a near-zero velocity the last rotation is kept, rather than taking atan2 of zeros.
        if (velocity.lengthSqr() < 1e-8) {
            return;
        }
        // Yaw comes from the horizontal heading and pitch from the climb against horizontal
        // distance; velocity (0, 1, 1) gives yaw 0 and pitch 45.
        setYRot((float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z)));
        setXRot((float) Math.toDegrees(Math.atan2(velocity.y, velocity.horizontalDistance())));
    }

    private void detonate(Vec3 at, @Nullable BlockHitResult block) {
        // Only reached from the server branch of tick; the guard also supplies the ServerLevel
        // needed below.
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        // The blast is attributed only when the owner is a player present in this level; otherwise
        // the source is null.
        Entity source = owner == null ? null : server.getPlayerByUUID(owner);
        switch (kind()) {
            case NUCLEAR -> {
                Warhead warhead = warhead();
                // Arming needs a resolvable warhead and 40 blocks of straight-line distance from
                // the origin; a hit 30 blocks from launch bursts as a power-5 explosion instead.
                if (warhead != null && at.distanceTo(origin) >= ARMING_DISTANCE) {
                    NuclearBlast.detonate(server, at, warhead, source);
                } else {
                    server.explode(this, at.x, at.y, at.z, power, Level.ExplosionInteraction.TNT);
                }
            }
            // The submunition radius is clamped to at least 3.
            case BOMBLET -> NuclearBlast.detonateSubmunition(server, at, Math.max(3, bombletRadius), source);
            default -> server.explode(this, at.x, at.y, at.z, power, Level.ExplosionInteraction.TNT);
        }
        // The shell is discarded after every kind of detonation, so a single hit ends it.
        discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 512d * 512d;
    }

    @Override
    public boolean isPickable() {
        // Not pickable, so other shells' hit filters, which require isPickable, pass straight
        // through it.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        readNuclear(Nbt.read(input));
    }

    protected void readNuclear(CompoundTag nbt) {
        entityData.set(WARHEAD, Nbt.getString(nbt, "Warhead"));
        entityData.set(KIND, Nbt.getInt(nbt, "Kind"));
        owner = Nbt.getUUID(nbt, "Owner");
        // Power is checked explicitly, so an older save without it gets 4.
        power = nbt.contains("Power") ? Nbt.getFloat(nbt, "Power") : 4f;
        bombletRadius = Nbt.getInt(nbt, "Radius");
        age = Nbt.getInt(nbt, "Age");
        origin = new Vec3(Nbt.getDouble(nbt, "OX"), Nbt.getDouble(nbt, "OY"), Nbt.getDouble(nbt, "OZ"));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        writeNuclear(tag);
        Nbt.write(output, tag);
    }

    protected void writeNuclear(CompoundTag tag) {
        tag.putString("Warhead", entityData.get(WARHEAD));
        tag.putInt("Kind", kind());
        // Owner is written only when present.
        if (owner != null) {
            Nbt.putUUID(tag, "Owner", owner);
        }
        tag.putFloat("Power", power);
        tag.putInt("Radius", bombletRadius);
        tag.putInt("Age", age);
        tag.putDouble("OX", origin.x);
        tag.putDouble("OY", origin.y);
        tag.putDouble("OZ", origin.z);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
