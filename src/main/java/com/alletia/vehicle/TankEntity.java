/*
 * Models a two-seat tank whose turret, barrel, ammunition and reload state live in synced entity
 * data, so the server changes them and clients only read them. Each server tick counts down the
 * reload and turns the turret and barrel a limited step toward the controller's aim. Each client
 * tick eases the drawn angles and recoil toward those synced values. Firing consumes either the
 * breech warhead or one rack shell and starts the matching reload. Loading, cargo drops and NBT
 * save and restore all work on the same shell count and warhead id.
 */
package com.alletia.vehicle;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.entity.ShellEntity;
import com.alletia.item.WarheadBombItem;
import com.alletia.network.VehicleActionPayload;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModItems;
import com.alletia.registry.ModSounds;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A main battle tank: a traversing turret, an elevating cannon, and two seats.
 *
 * <p>Armour is modelled as damage resistance. The 40-round rack has to be topped up with heavy
 * shells, and a separate breech takes a tactical warhead: load one and the next shot is a nuclear round.
 */
public class TankEntity extends GroundVehicleEntity {

    /**
     * Turret bearing in degrees relative to the hull; serverTick always stores it wrapped into
     * [-180, 180).
     */
    private static final EntityDataAccessor<Float> TURRET =
            SynchedEntityData.defineId(TankEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> BARREL =
            SynchedEntityData.defineId(TankEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> NUCLEAR_MODE =
            SynchedEntityData.defineId(TankEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Warhead id of the round in the breech; an empty string means the breech is empty, which
     * nuke() turns into null.
     */
    private static final EntityDataAccessor<String> NUKE =
            SynchedEntityData.defineId(TankEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> SHELLS =
            SynchedEntityData.defineId(TankEntity.class, EntityDataSerializers.INT);
    /**
     * Countdown in server ticks; fire() refuses while it is above zero.
     */
    private static final EntityDataAccessor<Integer> RELOAD =
            SynchedEntityData.defineId(TankEntity.class, EntityDataSerializers.INT);
    /**
     * Records which reload, conventional or nuclear, started the current countdown.
     */
    private static final EntityDataAccessor<Integer> RELOAD_LENGTH =
            SynchedEntityData.defineId(TankEntity.class, EntityDataSerializers.INT);

    public static final int MAX_SHELLS = 40;
    /** Ticks between conventional shots. */
    public static final int RELOAD_TICKS = 60;
    /** A tactical warhead takes longer to reload after. */
    public static final int NUCLEAR_RELOAD_TICKS = 100;

    private static final Drivetrain.Spec SPEC =
            new Drivetrain.Spec(0.42, 0.18, 0.012, 0.03, 2.6, true);

    /**
     * Client-only smoothed angles, eased toward the synced values in clientTick.
     */
    public float turretDraw;
    /**
     * Holds the drawn value from the previous client tick, as do barrelO and recoilO.
     */
    public float turretO;
    public float barrelDraw;
    public float barrelO;
    /** 1 the instant the gun fires, decaying to rest. */
    public float recoil;
    public float recoilO;

    public TankEntity(EntityType<? extends TankEntity> type, Level level) {
        super(type, level);
    }

    public static TankEntity create(Level level, Vec3 at, float yRot) {
        TankEntity t = new TankEntity(ModEntities.TANK.get(), level);
        t.setPos(at.x, at.y, at.z);
        t.setYRot(yRot);
        // Matching aimYaw to the hull yaw makes the desired turret bearing wrap(aimYaw - yRot)
        // start at 0, so the turret faces forward instead of slewing on the first tick.
        t.aimYaw = yRot;
        return t;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TURRET, 0f);
        builder.define(BARREL, 0f);
        builder.define(NUCLEAR_MODE, false);
        builder.define(NUKE, "");
        builder.define(SHELLS, 0);
        builder.define(RELOAD, 0);
        // Defaults to the conventional reload so the length is nonzero before the first shot.
        builder.define(RELOAD_LENGTH, RELOAD_TICKS);
    }

    @Override public float maxHealth() { return 300f; }

    @Override
    protected Item item() {
        return ModItems.TANK.get();
    }

    @Override
    protected int seats() {
        return 2;
    }

    /** Seat 0 traverses with the turret; seat 1 is fixed in the hull. */
    @Override
    protected Vec3 seat(int seat) {
        if (seat == 0) {
            // The offset is turned about the vertical axis by the negated turret angle, so the
            // seat sweeps around with the turret; seat 1 ignores the turret.
            Vec3 tc = new Vec3(-0.45, 0.5, -0.45).yRot((float) Math.toRadians(-turret()));
            return tc.add(0, 1.35, 0.1);
        }
        return new Vec3(0.55, 0.85, 2.55);
    }

    @Override
    protected boolean turnsRiders() {
        return false;
    }

    @Override
    protected Drivetrain.Spec spec() {
        return SPEC;
    }

    @Override
    protected double wheelRadius() {
        return 0.42;
    }

    @Override
    protected double halfLength() {
        return 3.2;
    }

    @Override
    protected double halfWidth() {
        return 1.6;
    }

    @Override
    protected float armour(DamageSource source) {
        // Explosion is tested before projectile, so a source carrying both tags gets 0.35.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) return 0.35f;
        if (source.is(DamageTypeTags.IS_PROJECTILE)) return 0.15f;
        return 0.5f;
    }

    // ---- Accessors ----

    public float turret() {
        return entityData.get(TURRET);
    }

    public float barrel() {
        return entityData.get(BARREL);
    }

    public boolean nuclearMode() {
        return entityData.get(NUCLEAR_MODE);
    }

    @Nullable
    public Warhead nuke() {
        String id = entityData.get(NUKE);
        return id.isEmpty() ? null : Warheads.byId(id);
    }

    public int shells() {
        return entityData.get(SHELLS);
    }

    public int reload() {
        return entityData.get(RELOAD);
    }

    public int reloadLength() {
        return entityData.get(RELOAD_LENGTH);
    }

    @Override
    protected void serverTick() {
        super.serverTick();
        // Decrements once per server tick, so RELOAD_TICKS of 60 is three seconds at the standard
        // 20 ticks per second.
        if (reload() > 0) {
            entityData.set(RELOAD, reload() - 1);
        }
        // The turret carries the view aim; with no gunner the gun holds its bearing.
        float wantTurret = Mth.wrapDegrees(aimYaw - getYRot());
        // Pitch is negated so looking up raises the barrel, limited to 8° down and 20° up; looking
        // 30° up (aimPitch -30) gives 30, clamped to 20.
        float wantBarrel = Mth.clamp(-aimPitch, -8f, 20f);
        if (getControllingPassenger() == null) {
            wantTurret = turret();
            wantBarrel = barrel();
        }
        // Limits turret traverse per tick, reduced while empTicks() is positive.
        float slew = empTicks() > 0 ? 0.4f : 2.5f;
        // Wrapping the difference takes the short way round: at 170° wanting -170°, wrap(-340) is
        // 20, clamped to 2.5, so the turret moves to 172.5.
        float t = turret() + Mth.clamp(Mth.wrapDegrees(wantTurret - turret()), -slew, slew);
        // The barrel is bounded, so its step needs no wrapping and is limited to 1.5° per tick.
        float b = barrel() + Mth.clamp(wantBarrel - barrel(), -1.5f, 1.5f);
        entityData.set(TURRET, Mth.wrapDegrees(t));
        entityData.set(BARREL, b);
    }

    @Override
    protected void clientTick() {
        super.clientTick();
        recoilO = recoil;
        // Recoil keeps 82% each tick, dropping from 1 to about 0.14 after ten ticks.
        recoil *= 0.82f;
        turretO = turretDraw;
        barrelO = barrelDraw;
        // Each tick closes 60% of the remaining gap, and wrapping keeps a move from 179° to -179°
        // a 2° step.
        turretDraw += Mth.wrapDegrees(turret() - turretDraw) * 0.6f;
        barrelDraw += (barrel() - barrelDraw) * 0.6f;
    }

    @Override
    public void action(ServerPlayer by, VehicleActionPayload.Action action) {
        switch (action) {
            case FIRE -> fire(by);
            case SECONDARY -> {
                // Nuclear mode can only be toggled with a warhead in the breech.
                if (nuke() == null) {
                    tell(by, "message.alletia.tank_no_nuke", ChatFormatting.RED);
                    return;
                }
                entityData.set(NUCLEAR_MODE, !nuclearMode());
                // The beep is low when entering nuclear mode and high when leaving it.
                playAt(ModSounds.TERMINAL_BEEP.get(), 1f, nuclearMode() ? 0.7f : 1.2f);
            }
            default -> {}
        }
    }

    /** @return true if the gun actually fired */
    public boolean fire(@Nullable Player shooter) {
        // The reload gate comes before the server check, so client calls and calls during a reload
        // both return false without side effects.
        if (reload() > 0 || !(level() instanceof ServerLevel sl)) return false;
        Vec3 muzzle = localToWorld(VehicleGeometry.tankMuzzle(turret(), barrel()));
        // World aim yaw is hull yaw plus turret bearing, with launch speed 4.5.
        Vec3 velocity = Ballistics.velocity(getYRot() + turret(), barrel(), 4.5);
        boolean creative = shooter != null && shooter.getAbilities().instabuild;

        ShellEntity shell;
        // The breech round takes priority over the rack and does not touch the shell count, even
        // for creative shooters.
        if (nuclearMode() && nuke() != null) {
            shell = ShellEntity.nuclear(sl, muzzle, velocity, shooter, nuke());
            entityData.set(NUKE, "");
            entityData.set(NUCLEAR_MODE, false);  // the breech empties after the shot
            entityData.set(RELOAD, NUCLEAR_RELOAD_TICKS);
            entityData.set(RELOAD_LENGTH, NUCLEAR_RELOAD_TICKS);
        } else {
            // Creative shooters bypass an empty rack and are never charged a shell.
            if (shells() <= 0 && !creative) {
                if (shooter != null) tell(shooter, "message.alletia.no_shells", ChatFormatting.RED);
                playAt(ModSounds.TERMINAL_BEEP.get(), 0.8f, 0.5f);
                return false;
            }
            if (!creative) entityData.set(SHELLS, shells() - 1);
            shell = ShellEntity.conventional(sl, muzzle, velocity, shooter, 4.5f);
            entityData.set(RELOAD, RELOAD_TICKS);
            entityData.set(RELOAD_LENGTH, RELOAD_TICKS);
        }
        sl.addFreshEntity(shell);
        playAt(ModSounds.TANK_CANNON.get(), 5.0f, 0.9f + random.nextFloat() * 0.15f);

        Vec3 back = velocity.normalize();
        sl.sendParticles(ParticleTypes.EXPLOSION, muzzle.x, muzzle.y, muzzle.z, 1, 0, 0, 0, 0);
        sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, muzzle.x, muzzle.y, muzzle.z, 12,
                0.3, 0.3, 0.3, 0.03);
        // The flame is placed one block from the muzzle along the firing direction.
        sl.sendParticles(ParticleTypes.FLAME, muzzle.x + back.x, muzzle.y + back.y, muzzle.z + back.z,
                10, 0.2, 0.2, 0.2, 0.08);
        level().broadcastEntityEvent(this, (byte) 10);  // triggers the client recoil
        return true;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Only event 10 is consumed here; any other id goes to the parent.
        if (id == 10) recoil = 1f;
        else super.handleEntityEvent(id);
    }

    @Nullable
    @Override
    protected InteractionResult load(Player player, ItemStack held) {
        if (held.is(ModItems.HEAVY_SHELL.get())) {
            int room = MAX_SHELLS - shells();
            if (room <= 0) {
                tell(player, "message.alletia.rack_full", ChatFormatting.RED);
                return InteractionResult.CONSUME;
            }
            // Takes only what fits: with 35 racked and 16 held, room is 5, so 5 are loaded and 11
            // stay in hand.
            int take = Math.min(room, held.getCount());
            entityData.set(SHELLS, shells() + take);
            Compat.consume(held, take, player);
            playAt(ModSounds.WARHEAD_ARM.get(), 0.8f, 1.3f);
            tell(player, "message.alletia.shells_loaded", ChatFormatting.GREEN, shells(), MAX_SHELLS);
            return InteractionResult.CONSUME;
        }
        if (held.getItem() instanceof WarheadBombItem bomb) {
            Warhead w = bomb.warhead(held);
            // Only tactical warheads fit, and the breech holds one at a time.
            if (w.category() != Warhead.Category.TACTICAL) {
                tell(player, "message.alletia.tank_tactical_only", ChatFormatting.RED);
                return InteractionResult.CONSUME;
            }
            if (nuke() != null) {
                tell(player, "message.alletia.breech_occupied", ChatFormatting.RED);
                return InteractionResult.CONSUME;
            }
            entityData.set(NUKE, w.id());
            // Loading a warhead arms nuclear mode immediately, so the next fire() uses it.
            entityData.set(NUCLEAR_MODE, true);
            Compat.consume(held, 1, player);
            playAt(ModSounds.WARHEAD_ARM.get(), 1.0f, 0.9f);
            tell(player, "message.alletia.nuclear_round_loaded", ChatFormatting.GOLD,
                    Component.translatable("item.alletia." + w.id()));
            return InteractionResult.CONSUME;
        }
        return null;
    }

    @Override
    protected void dropCargo() {
        int left = shells();
        // Drops the rack in stacks of at most 16, so 40 shells become 16, 16 and 8.
        while (left > 0) {
            int n = Math.min(16, left);
            Compat.spawnAtLocation(this, new ItemStack(ModItems.HEAVY_SHELL.get(), n));
            left -= n;
        }
        Warhead held = nuke();
        if (held != null) {
            Compat.spawnAtLocation(this, new ItemStack(ModArsenal.item(held)));
        }
    }

    public void addShells(int n) {
        // Clamped so the rack never exceeds MAX_SHELLS.
        entityData.set(SHELLS, Math.min(MAX_SHELLS, shells() + n));
    }

    @Override
    protected void readNuclear(CompoundTag tag) {
        super.readNuclear(tag);
        entityData.set(TURRET, Nbt.getFloat(tag, "Turret"));
        entityData.set(BARREL, Nbt.getFloat(tag, "Barrel"));
        entityData.set(NUKE, Nbt.getString(tag, "Nuke"));
        // Nuclear mode only holds with a round in the breech.
        entityData.set(NUCLEAR_MODE, Nbt.getBoolean(tag, "NuclearMode") && !Nbt.getString(tag, "Nuke").isEmpty());
        entityData.set(SHELLS, Nbt.getInt(tag, "Shells"));
    }

    @Override
    protected void writeNuclear(CompoundTag tag) {
        super.writeNuclear(tag);
        tag.putFloat("Turret", turret());
        tag.putFloat("Barrel", barrel());
        tag.putString("Nuke", entityData.get(NUKE));
        tag.putBoolean("NuclearMode", nuclearMode());
        tag.putInt("Shells", shells());
    }

    public static EntityDimensions dimensions() {
        // A scalable hitbox 3.6 blocks wide and 2.3 tall.
        return EntityDimensions.scalable(3.6f, 2.3f);
    }
}
