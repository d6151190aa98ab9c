package com.alletia.vehicle;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.network.VehicleActionPayload;
import com.alletia.network.VehicleStatePayload;
import com.alletia.platform.Platform;
import com.alletia.registry.ModSounds;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared machinery for rideable craft: seats, synced health, EMP and target, pilot input,
 * interpolation and persistence.
 *
 * <p>The controlling side simulates the motion and the others interpolate it; the server owns
 * health and damage.</p>
 */
public abstract class AbstractVehicle extends Entity {

    private static final EntityDataAccessor<Float> HEALTH =
        SynchedEntityData.defineId(AbstractVehicle.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> EMP_TICKS =
        SynchedEntityData.defineId(AbstractVehicle.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<BlockPos>> TARGET =
        SynchedEntityData.defineId(AbstractVehicle.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    /**
     * Source of the driver's controls. Defaults to {@link VehicleControls#NONE}; {@link #tick} reads
     * it only on the client while someone is driving.
     */
    public static Function<AbstractVehicle, VehicleControls> input = vehicle -> VehicleControls.NONE;

    // Snapshot interpolation for remote clients
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private double lerpYRot;
    private double lerpXRot;

    private int hurtFlash;

    /** Linear interpolation over three steps. */
    protected InterpolationHandler createInterpolationHandler() {
        return LinearInterpolationHandler.create(this, 3);
    }

    protected AbstractVehicle(EntityType<? extends AbstractVehicle> type, Level level) {
        super(type, level);
        // The craft's space blocks placement of blocks, like a solid obstacle.
        this.blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Runs inside the Entity constructor, before subclass fields are set, so maxHealth() must
        // not read instance fields.
        builder.define(HEALTH, maxHealth());
        builder.define(EMP_TICKS, 0);
        builder.define(TARGET, Optional.empty());
    }

    // --- The contract a craft fills in ------------------------------------------------------------------------------

    public abstract float maxHealth();

    protected abstract Item item();

    /** Seat count; the first passenger drives. */
    protected abstract int seats();

    protected abstract void simulate(VehicleControls controls);

    /** The handling profile last reported by the driver. */
    private Handling driverHandling = Handling.NORMAL;

    /** Local anchor of seat {@code index}; {@link #seatOffset(int)} rotates it to the craft's yaw. */
    protected abstract Vec3 seat(int index);

    /**
     * The local driver uses its own handling; everyone else sees the driver's reported handling when
     * the server allows it, and {@link Handling#NORMAL} otherwise.
     */
    public Handling handling() {
        // Both checks are needed: a server that controls the craft falls through to the reported
        // or NORMAL handling.
        if (Compat.isLocallyControlled(this) && level().isClientSide()) return Handling.localDriver();

        return Handling.allowedByServer() ? driverHandling : Handling.NORMAL;
    }

    /** Applies a pilot state received from the driver. */
    protected abstract void acceptPilotState(VehicleStatePayload state);

    // --- Helm ------------------------------------------------------------------------------------------------------

    /** Builds the pilot state sent to the server for the given controls. */
    protected abstract VehicleStatePayload pilotState(VehicleControls controls);

    /** Handles an action sent by a rider. */
    public abstract void action(ServerPlayer player, VehicleActionPayload.Action action);

    /** Lets a craft take the held item; returns null to fall through to boarding. */
    @Nullable
    protected InteractionResult load(Player player, ItemStack held) {
        return null;
    }

    /** Runs on the server every tick. */
    protected void serverTick() {
    }

    /** Runs on the client every tick. */
    protected void clientTick() {
    }

    @Override
    public void tick() {
        super.tick();

        if (hurtFlash > 0) hurtFlash--;
        // Only the server counts EMP down; clients see the count through synced data.
        if (!level().isClientSide() && empTicks() > 0) entityData.set(EMP_TICKS, empTicks() - 1);

        // Whoever drives owns the motion; everyone else receives it
        if (Compat.isLocallyControlled(this)) {
            // The controlling side simulates directly, so interpolation is dropped.
            getInterpolation().cancel();
            // Moving directly resets the packet position base, so later movement packets are
            // encoded relative to where the craft now is.
            lerpSteps = 0;
            syncPacketPositionCodec(getX(), getY(), getZ());

            // Controls are read only on a client with a driver. Any other controlling side
            // simulates with no input.
            VehicleControls controls = level().isClientSide() && getControllingPassenger() != null
                ? input.apply(this).sanitized()
                : VehicleControls.NONE;
            // An EMP-disabled craft gets no engine input.
            if (empTicks() > 0) controls = controls.engineless();

            simulate(controls);

            if (level().isClientSide()) {
                // Sent every tick while driving; the server applies it only from the first
                // passenger.
                Platform.sendToServer(pilotState(controls));
            }
        } else {
            getInterpolation().interpolate();
        }

        if (level().isClientSide()) {
            clientTick();
        } else {
            serverTick();
            // Heavily damaged craft trail smoke.
            if (health() < maxHealth() * 0.3f && tickCount % 3 == 0
                && level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.LARGE_SMOKE,
                    getX(), getY() + getBbHeight(), getZ(), 1, 0.4, 0.2, 0.4, 0.01);
            }
        }
    }

    // --- Synchronization -------------------------------------------------------------------------------------------

    private void lerpStep() {
        if (lerpSteps <= 0) return;

        // Each step covers 1/lerpSteps of the remaining gap, so three steps move a third, then
        // half, then the rest, landing exactly on the target.
        double x = getX() + (lerpX - getX()) / lerpSteps;
        double y = getY() + (lerpY - getY()) / lerpSteps;
        double z = getZ() + (lerpZ - getZ()) / lerpSteps;
        // Yaw takes the short way round: from 350 to 10 it turns +20, not -340. Pitch is not
        // wrapped.
        float yaw = (float) (getYRot() + Mth.wrapDegrees(lerpYRot - getYRot()) / lerpSteps);
        float pitch = (float) (getXRot() + (lerpXRot - getXRot()) / lerpSteps);

        lerpSteps--;
        setPos(x, y, z);
        setRot(yaw, pitch);
    }

    public void receivePilotState(ServerPlayer sender, VehicleStatePayload state) {
        // Passengers other than the driver are ignored, so only the driver sets handling.
        if (getControllingPassenger() == sender) {
            // Only the driver's state is accepted.
            driverHandling = Handling.of(Handling.Mode.byOrdinal(state.handling()));
            acceptPilotState(state);
        }
    }

    // --- Health ----------------------------------------------------------------------------------------------------

    public float health() {
        return entityData.get(HEALTH);
    }

    public int empTicks() {
        return entityData.get(EMP_TICKS);
    }

    public void empDisable(int ticks) {
        // An EMP only ever lengthens the current one, and the sound plays only when it does.
        if (ticks > empTicks()) {
            entityData.set(EMP_TICKS, ticks);
            playAt(ModSounds.EMP_PULSE.get(), 1.0f, 1.6f);
        }
    }

    // --- Target ----------------------------------------------------------------------------------------------------

    @Nullable
    public BlockPos target() {
        return entityData.get(TARGET).orElse(null);
    }

    public void setTarget(@Nullable BlockPos target) {
        entityData.set(TARGET, Optional.ofNullable(target));
    }

    public boolean hurtFlash() {
        return hurtFlash > 0;
    }

    // --- Damage ----------------------------------------------------------------------------------------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Clients never apply damage; health changes only on the server.
        if (level().isClientSide() || isRemoved() || isInvulnerableToBase(source)) return false;

        // A sneaking creative player breaks the craft at once, without an explosion.
        if (source.getEntity() instanceof Player player && player.getAbilities().instabuild && player.isSecondaryUseActive()) {
            breakUp(true);
            return true;
        }

        // Riders cannot damage their own craft. This runs after the creative check, so a sneaking
        // creative rider still breaks it.
        if (source.getEntity() != null && hasPassenger(source.getEntity())) return false;

        // Damage goes through the per-source multiplier from armour().
        damage(amount * armour(source));
        return true;
    }

    /** Damage multiplier per source; subclasses may override. */
    protected float armour(DamageSource source) {
        return 1.0f;
    }

    public void damage(float amount) {
        // Health is clamped at 0, and the craft breaks up the moment it reaches 0.
        float health = Math.max(0, health() - amount);
        entityData.set(HEALTH, health);
        hurtFlash = 6;
        // Event 2 is mirrored by handleEntityEvent so clients show the same six-tick flash.
        level().broadcastEntityEvent(this, (byte) 2);

        if (health <= 0) breakUp(false);
    }

    @Override
    public void handleEntityEvent(byte id) {
        // 2 = hurt flash
        if (id == 2) hurtFlash = 6;
        else super.handleEntityEvent(id);
    }

    protected void breakUp(boolean creative) {
        if (!level().isClientSide()) {
            if (!creative) {
                // Interaction NONE means the wreck's explosion breaks no blocks. It goes off
                // before the drops, so it does not destroy them.
                level().explode(this, getX(), getY() + 1, getZ(), 4.0f, Level.ExplosionInteraction.NONE);
            }

            // Drops the craft's item and its cargo.
            Compat.spawnAtLocation(this, new ItemStack(item()));
            dropCargo();
        }

        // Riders are ejected before the craft is discarded, on both sides.
        ejectPassengers();
        discard();
    }

    protected void dropCargo() {
    }

    // --- Riding ----------------------------------------------------------------------------------------------------

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Sneaking passes the click on.
        if (player.isSecondaryUseActive()) return InteractionResult.PASS;

        ItemStack held = player.getItemInHand(hand);
        if (!held.isEmpty()) {
            // The client only reports success; the server decides whether the item is taken.
            if (level().isClientSide()) return InteractionResult.SUCCESS;
            InteractionResult loaded = load(player, held);
            if (loaded != null) return loaded;
        }

        if (level().isClientSide()) return InteractionResult.SUCCESS;
        // Full means full: refuse visibly.
        if (getPassengers().size() >= seats()) {
            Compat.message(player, Component.translatable("message.alletia.vehicle_full").withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < seats();
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        // Only a living first passenger drives; any other first passenger leaves the craft without
        // a driver.
        return getFirstPassenger() instanceof LivingEntity living ? living : null;
    }

    /** Seat anchor rotated to the craft's yaw. */
    protected Vec3 seatOffset(int index) {
        Vec3 local = seat(index);
        return local.yRot((float) Math.toRadians(-getYRot()));
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float partialTick) {
        // A non-passenger gives index -1, which is clamped to seat 0.
        int index = Math.max(0, getPassengers().indexOf(entity));
        return seatOffset(index);
    }

    protected double cullReach() {
        return 4.5;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** Other entities collide with the craft. */
    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return true;
    }

    /** Passengers of the same vehicle do not collide with each other. */
    @Override
    public boolean canCollideWith(Entity entity) {
        // Collides with anything collidable or pushable, except passengers of the same vehicle.
        return (entity.canBeCollidedWith(this) || entity.isPushable()) && !isPassengerOfSameVehicle(entity);
    }

    /** Middle click over a craft gives its item. */
    @Override
    public ItemStack getPickResult() {
        return new ItemStack(item());
    }

    // --- Persistence -----------------------------------------------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // All vehicle state goes through one CompoundTag. Overrides of readNuclear and
        // writeNuclear must call super, or health, EMP and target are lost.
        readNuclear(Nbt.read(input));
    }

    /** Subclasses read their saved state here. */
    protected void readNuclear(CompoundTag tag) {
        // A save without Health loads at full health.
        entityData.set(HEALTH, tag.contains("Health") ? Nbt.getFloat(tag, "Health") : maxHealth());
        entityData.set(EMP_TICKS, Nbt.getInt(tag, "Emp"));
        setTarget(Nbt.getBlockPos(tag, "Target"));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        writeNuclear(tag);
        Nbt.write(output, tag);
    }

    /** Subclasses append their saved state here. */
    protected void writeNuclear(CompoundTag tag) {
        tag.putFloat("Health", health());
        tag.putInt("Emp", empTicks());
        BlockPos target = target();
        // Target is written only when set.
        if (target != null) Nbt.putBlockPos(tag, "Target", target);
    }

    // --- Helpers ---------------------------------------------------------------------------------------------------

    /** Plays a sound at the craft's current position. */
    protected void playAt(SoundEvent sound, float volume, float pitch) {
        level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.NEUTRAL, volume, pitch);
    }

    /** Hull-local point to world space, rotated by the craft's yaw. */
    public Vec3 localToWorld(Vec3 local) {
        return localToWorld(local.x, local.y, local.z);
    }

    public Vec3 localToWorld(double x, double y, double z) {
        return position().add(new Vec3(x, y, z).yRot((float) Math.toRadians(-getYRot())));
    }

    protected void tell(Player player, String key, ChatFormatting colour, Object... args) {
        Compat.message(player, Component.translatable(key, args).withStyle(colour), true);
    }
}
