/*
 * Runs a two-seat launcher truck whose rail elevation, raising direction, loaded missile and
 * launch countdown live in synced entity data, so clients draw what the server ticks. A missile
 * goes onto the stowed rail through load or loadMissile, and the driver's PRIMARY action toggles
 * raising. serverTick then moves the rail one point per tick, and the truck cannot drive once the
 * rail leaves zero. FIRE calls beginLaunch, which checks refusal and the strike config flag before
 * starting a 60-tick countdown. When serverTick runs the countdown out, ignite spawns the missile,
 * empties the rail and burns nearby non-passengers.
 */
package com.alletia.vehicle;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.NuclearConfig;
import com.alletia.block.entity.AirRaidSirenBlockEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.item.WarheadMissileItem;
import com.alletia.launcher.FireSolution;
import com.alletia.network.VehicleActionPayload;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModItems;
import com.alletia.registry.ModSounds;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;
import com.alletia.warhead.Warheads;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A mobile launcher truck carrying one missile on an erector rail. The rail must be
 * raised to vertical before the missile can be launched, and the truck cannot drive
 * while the rail is up.
 */
public class TelTruckEntity extends GroundVehicleEntity {

    /**
     * Synced rail elevation read through erect(); in this class only serverTick steps it, while
     * erectNow and readNuclear set it outright.
     */
    private static final EntityDataAccessor<Integer> ERECT =
            SynchedEntityData.defineId(TelTruckEntity.class, EntityDataSerializers.INT);
    /**
     * Direction the rail is heading: true drives ERECT up each tick and false lowers it back to
     * zero. It is toggled by the PRIMARY action and persisted as Raising.
     */
    private static final EntityDataAccessor<Boolean> RAISING =
            SynchedEntityData.defineId(TelTruckEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Warhead id of the loaded missile; missile() turns an empty id into null, meaning a bare
     * rail.
     */
    private static final EntityDataAccessor<String> MISSILE =
            SynchedEntityData.defineId(TelTruckEntity.class, EntityDataSerializers.STRING);
    /** Remaining ticks on the launch countdown; zero is idle, and the missile ignites as it reaches zero. */
    private static final EntityDataAccessor<Integer> COUNTDOWN =
            SynchedEntityData.defineId(TelTruckEntity.class, EntityDataSerializers.INT);

    /** Length of the launch countdown, in ticks. */
    public static final int ALERT_TICKS = 60;

    /**
     * Drivetrain tuning handed to the base class through spec(); the shared constant gives every
     * truck the same handling.
     */
    private static final Drivetrain.Spec SPEC =
            new Drivetrain.Spec(0.55, 0.20, 0.010, 0.035, 2.2, false);

    /**
     * UUID of the player who started the countdown, handed to the missile at ignition; null when
     * beginLaunch was called without a player.
     */
    @Nullable
    private UUID launchedBy;

    /** Rendered rail elevation, eased toward {@link #erect()} on the client. */
    public float erectDraw;
    /**
     * Value of erectDraw on the previous client tick, kept so the two can be interpolated between
     * ticks.
     */
    public float erectO;

    public TelTruckEntity(EntityType<? extends TelTruckEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Builds a truck of the registered type at a point and heading; it is not added to the level
     * here.
     */
    public static TelTruckEntity create(Level level, Vec3 at, float yaw) {
        TelTruckEntity truck = new TelTruckEntity(ModEntities.TEL_TRUCK.get(), level);
        truck.setPos(at.x, at.y, at.z);
        truck.setYRot(yaw);
        return truck;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ERECT, 0);
        builder.define(RAISING, false);
        builder.define(MISSILE, "");
        builder.define(COUNTDOWN, 0);
    }

    @Override
    public float maxHealth() {
        return 160.0f;
    }

    @Override
    protected Item item() {
        return ModItems.TEL_TRUCK.get();
    }

    @Override
    protected int seats() {
        return 2;
    }

    /**
     * Index 0 sits at +0.72 on the local x axis and any other index at -0.72, at local z 4.35, the
     * opposite end from the -5.1 blast point used in ignite.
     */
    @Override
    protected Vec3 seat(int index) {
        // Both seats are in the cab, side by side.
        return new Vec3(index == 0 ? 0.72 : -0.72, 1.35, 4.35);
    }

    @Override
    protected Drivetrain.Spec spec() {
        return SPEC;
    }

    @Override
    protected double wheelRadius() {
        return 0.62;
    }

    @Override
    protected double halfLength() {
        return 4.2;
    }

    @Override
    protected double halfWidth() {
        return 1.4;
    }

    /**
     * Any elevation above zero, even one point while lowering, holds the truck still; it can drive
     * again only once the rail is fully stowed.
     */
    @Override
    protected boolean immobilised() {
        return erect() > 0;
    }

    /** 0 stowed → 100 vertical. Moves one point per tick. */
    public int erect() {
        return entityData.get(ERECT);
    }

    /**
     * Both launch and ignition require this, so a rail still rising at 99 counts as not vertical.
     */
    public boolean vertical() {
        return erect() >= 100;
    }

    /**
     * Resolves the synced id through Warheads.byId on every call; an empty id gives null without a
     * lookup.
     */
    @Nullable
    public Warhead missile() {
        String id = entityData.get(MISSILE);
        return id.isEmpty() ? null : Warheads.byId(id);
    }

    public int countdown() {
        return entityData.get(COUNTDOWN);
    }

    /** World position of the missile on the rail, for rendering and for where it lifts off. */
    public Vec3 missileCentre(Warhead warhead) {
        // The rail pose comes from the current erect() value, so the point moves as the rail
        // rises. The warhead's display length places it along the rail, and localToWorld then
        // turns the local point into world coordinates.
        return localToWorld(VehicleGeometry.telMissileCentre(
                VehicleGeometry.telRail(erect()), WarheadShape.displayLength(warhead)));
    }

    /** Why the missile will not fly on this truck right now — {@code null} means it will. */
    @Nullable
    public String refusal() {
        // Checks run in a fixed order and the first failure is reported: empty rail, no target,
        // too close, out of range, then rail not vertical.
        Warhead warhead = missile();
        if (warhead == null) return "message.alletia.tel_empty";
        BlockPos target = target();
        if (target == null) return "message.alletia.no_target";
        // Range is horizontal only, from the truck to the target block's centre. For example,
        // offsets of 30 and 40 give 50, which must lie between the warhead's minimum range and its
        // maximum under the configured strike cap.
        double dx = target.getX() + 0.5 - getX();
        double dz = target.getZ() + 0.5 - getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < FireSolution.minRange(warhead))
            return "message.alletia.target_too_close";
        if (distance > FireSolution.maxRange(warhead, NuclearConfig.number(NuclearConfig.MAX_STRIKE_RANGE)))
            return "message.alletia.target_out_of_range";
        if (!vertical()) return "message.alletia.tel_not_erect";
        return null;
    }

    @Override
    protected void serverTick() {
        super.serverTick();

        // The rail moves one point per tick in the RAISING direction, so a full raise or lowering
        // takes 100 ticks. The servo sound tests the value before the step: raising plays at 0,
        // 20, 40, 60 and 80, and lowering at 100, 80, 60, 40 and 20.
        int erect = erect();
        boolean raising = entityData.get(RAISING);
        if (raising && erect < 100) {
            entityData.set(ERECT, erect + 1);
            if (erect % 20 == 0) playAt(ModSounds.LAUNCHER_SERVO.get(), 1.4f, 0.8f);
        } else if (!raising && erect > 0) {
            entityData.set(ERECT, erect - 1);
            if (erect % 20 == 0) playAt(ModSounds.LAUNCHER_SERVO.get(), 1.4f, 0.9f);
        }

        // Starting from ALERT_TICKS, the siren sounds at 60 and at 40, because 20 is not a
        // multiple of 40. The tick that reads 1 writes 0 and calls ignite, so ignition comes 60
        // server ticks after the start, and later ticks see zero and do nothing.
        int countdown = countdown();
        if (countdown > 0) {
            entityData.set(COUNTDOWN, countdown - 1);
            if (countdown % 40 == 0 || countdown == ALERT_TICKS)
                playAt(ModSounds.LAUNCHER_SIREN.get(), 4.0f, 1.0f);
            if (countdown - 1 == 0) ignite();
        }
    }

    @Override
    protected void clientTick() {
        super.clientTick();
        // Saves the last drawn value first, then closes 60% of the gap to the synced elevation;
        // drawn 40 with erect 50 becomes 46, then 49.6.
        erectO = erectDraw;
        erectDraw += (erect() - erectDraw) * 0.6f;
    }

    @Override
    public void action(ServerPlayer driver, VehicleActionPayload.Action action) {
        switch (action) {
            case PRIMARY -> {
                // No toggle while a countdown runs, so the rail keeps its pose until ignition.
                if (countdown() > 0) return;
                // The rail will not start raising while the truck is still moving.
                if (Math.abs(drive.speed) > 0.03 && erect() == 0) {
                    tell(driver, "message.alletia.stop_first", ChatFormatting.RED);
                    return;
                }
                // Flipping the flag reverses the direction mid-travel; serverTick uses the new
                // direction on its next tick.
                entityData.set(RAISING, !entityData.get(RAISING));
                playAt(ModSounds.CONSOLE_CONFIRM.get(), 1.0f, 1.0f);
            }
            case FIRE -> beginLaunch(driver);
            default -> {
            }
        }
    }

    /**
     * Begins the launch: checks the firing solution and starts the siren countdown.
     * Returns whether the countdown was started.
     */
    public boolean beginLaunch(@Nullable Player player) {
        // A call during a running countdown returns false with no message or sound.
        if (countdown() > 0) return false;
        String refusal = refusal();
        if (refusal != null) {
            if (player != null) tell(player, refusal, ChatFormatting.RED);
            playAt(ModSounds.TERMINAL_BEEP.get(), 0.8f, 0.5f);
            return false;
        }
        // The config flag is checked after refusal, so a bad shot reports its specific reason
        // before the disabled-strikes message.
        if (!NuclearConfig.flag(NuclearConfig.REMOTE_STRIKES)) {
            if (player != null)
                tell(player, "message.alletia.strikes_disabled", ChatFormatting.RED);
            return false;
        }
        // Set only when the countdown starts; further calls return early while countdown() > 0, so
        // it cannot be overwritten mid-launch.
        this.launchedBy = player == null ? null : player.getUUID();
        entityData.set(COUNTDOWN, ALERT_TICKS);
        return true;
    }

    /**
     * Repeats the launch conditions at the moment of ignition. If any fails, or the level is not a
     * ServerLevel, it returns with nothing spawned and the missile id left on the rail, while the
     * countdown has already reached zero.
     */
    private void ignite() {
        Warhead warhead = missile();
        BlockPos target = target();
        if (!(level() instanceof ServerLevel server) || warhead == null
                || target == null || !vertical()) return;

        Vec3 centre = missileCentre(warhead);
        // The aim point is the centre of the target block, one block up; the missile starts from
        // the rail position heading straight up.
        Vec3 aim = new Vec3(target.getX() + 0.5, target.getY() + 1.0, target.getZ() + 0.5);
        MissileEntity missile = MissileEntity.createFromRail(
                server, centre, new Vec3(0, 1, 0), aim, launchedBy, warhead);
        server.addFreshEntity(missile);
        // Clearing the id after spawning empties the rail, so dropCargo will not drop this missile
        // as well, and load accepts a new one once the rail is stowed.
        entityData.set(MISSILE, "");

        playAt(ModSounds.LAUNCHER_IGNITION.get(), 8.0f, 1.0f);
        playAt(ModSounds.MISSILE_LAUNCH.get(), 8.0f, 0.9f);
        AirRaidSirenBlockEntity.alert(level(), blockPosition());

        // Launch blast at the rear of the rail: sets fire to and hurts anyone nearby who is not a passenger.
        Vec3 base = localToWorld(0, 0.5, -5.1);
        server.sendParticles(ParticleTypes.EXPLOSION_EMITTER, base.x, base.y, base.z,
                1, 0, 0, 0, 0);
        server.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, base.x, base.y, base.z,
                60, 3.0, 0.4, 3.0, 0.06);
        // The box spans 8 by 4 by 8 blocks around the rear point. getEntities leaves out the truck
        // itself, and the predicate spares its riders.
        AABB blast = new AABB(base, base).inflate(4.0, 2.0, 4.0);
        for (Entity entity : server.getEntities(
                this, blast, e -> e instanceof LivingEntity && !hasPassenger(e))) {
            Compat.ignite(entity, 4.0f);
            Compat.hurt(entity, server.damageSources().inFire(), 6.0f);
        }
    }

    @Override
    @Nullable
    protected InteractionResult load(Player player, ItemStack held) {
        // Returns null only for items that are not missiles; every missile interaction consumes
        // the click, whether it loads or is refused.
        if (!(held.getItem() instanceof WarheadMissileItem))
            return null; // not a missile: fall through to the default interaction

        if (missile() != null) {
            tell(player, "message.alletia.launcher_occupied", ChatFormatting.RED);
            return InteractionResult.CONSUME;
        }
        // Any elevation, even while lowering, blocks loading; the rail must be fully stowed.
        if (erect() > 0) {
            tell(player, "message.alletia.tel_stow_first", ChatFormatting.RED);
            return InteractionResult.CONSUME;
        }
        Warhead warhead = ((WarheadMissileItem) held.getItem()).warhead(held);
        entityData.set(MISSILE, warhead.id());
        Compat.consume(held, 1, player);
        playAt(ModSounds.WARHEAD_ARM.get(), 1.2f, 0.8f);
        tell(player, "message.alletia.missile_on_rail",
                ChatFormatting.GREEN, ModArsenal.name(warhead.id()));
        return InteractionResult.CONSUME;
    }

    @Override
    protected void dropCargo() {
        // Drops the loaded missile as an item through ModArsenal.stack; an empty rail drops
        // nothing, and the id is not cleared here.
        Warhead warhead = missile();
        if (warhead != null) {
            Compat.spawnAtLocation(this, ModArsenal.stack(warhead));
        }
    }

    /** Puts a missile on the rail directly. */
    public void loadMissile(Warhead warhead) {
        // Unlike load, this skips the occupied and stowed-rail checks and overwrites any missile
        // already present.
        entityData.set(MISSILE, warhead.id());
    }

    /** Instantly deploys the rail. */
    public void erectNow() {
        // RAISING must be set too, or the next serverTick would start lowering the rail from 100.
        entityData.set(RAISING, true);
        entityData.set(ERECT, 100);
    }

    @Override
    protected void readNuclear(CompoundTag tag) {
        super.readNuclear(tag);
        // Restores the three synced values that writeNuclear stores under the same keys, after the
        // base class reads its own data.
        entityData.set(ERECT, Nbt.getInt(tag, "Erect"));
        entityData.set(RAISING, Nbt.getBoolean(tag, "Raising"));
        entityData.set(MISSILE, Nbt.getString(tag, "Missile"));
    }

    @Override
    protected void writeNuclear(CompoundTag tag) {
        super.writeNuclear(tag);
        tag.putInt("Erect", erect());
        tag.putBoolean("Raising", entityData.get(RAISING));
        tag.putString("Missile", entityData.get(MISSILE));
    }

    public static EntityDimensions dimensions() {
        // Hitbox 3.2 wide and 3.0 high, smaller than the 8.4 by 2.8 footprint implied by
        // halfLength and halfWidth.
        return EntityDimensions.scalable(3.2f, 3.0f);
    }
}
