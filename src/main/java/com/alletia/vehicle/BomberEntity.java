/*
 * Flies a two-seat bomber by running Airframe.step over one Airframe.State, then mirrors the
 * result to clients as synced throttle, roll, packed axes, flag bits and bomb count. When the
 * entity is not locally controlled, serverTick and clientTick rebuild the orientation from yaw,
 * pitch and the synced roll. On the server, velocity is then measured from the displacement
 * between ticks. The bay is a list of warhead ids, filled at the back by load and loadBomb and
 * emptied from the front by release. A release needs open doors and a spent eight-tick cooldown,
 * and a salvo counter makes serverTick call release again and again. The bay, throttle, gear,
 * doors and orientation quaternion persist through writeNuclear and readNuclear.
 */
package com.alletia.vehicle;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.entity.FallingBombEntity;
import com.alletia.item.WarheadBombItem;
import com.alletia.network.VehicleActionPayload;
import com.alletia.network.VehicleStatePayload;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModItems;
import com.alletia.registry.ModSounds;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * A two-seat bomber. Its bay holds up to {@link #BAY_SIZE} warheads, released one at a
 * time or as a salvo while the bay doors are open.
 */
public class BomberEntity extends AbstractVehicle {
    /**
     * Capacity enforced by loadBomb, and shown as the denominator of the bay_loaded message.
     */
    public static final int BAY_SIZE = 8;
    public static final float MAX_HEALTH = 160.0F;

    private static final EntityDataAccessor<Float> THROTTLE =
        SynchedEntityData.defineId(BomberEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ROLL =
        SynchedEntityData.defineId(BomberEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Carries Airframe.Input.packed() so that other clients can see the pilot's stick and rudder
     * input.
     */
    private static final EntityDataAccessor<Integer> AXES =
        SynchedEntityData.defineId(BomberEntity.class, EntityDataSerializers.INT);
    /**
     * syncFlags rebuilds this whole byte from state, so every write replaces all three bits at
     * once.
     */
    private static final EntityDataAccessor<Byte> FLAGS =
        SynchedEntityData.defineId(BomberEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> BOMBS =
        SynchedEntityData.defineId(BomberEntity.class, EntityDataSerializers.INT);

    /**
     * Distinct powers of two, so each bit tests on its own with &. For example, gear down with the
     * bay open packs to 3.
     */
    private static final byte FLAG_GEAR = 1, FLAG_BAY = 2, FLAG_STALL = 4;


    /** Height above the entity's position of the body's rotation pivot. */
    public static final double PIVOT_Y = 1.9;

    /**
     * The single flight state. It is simulated only where the bomber is locally controlled;
     * elsewhere its orientation and velocity are overwritten each tick from synced rotation and
     * measured motion.
     */
    private final Airframe.State state = new Airframe.State();
    /** Previous tick's rotation, for the body's smooth interpolation. */
    public final Quaternionf orientationO = new Quaternionf();

    /** The bomb bay, warhead ids in release order. */
    private final List<String> bay = new ArrayList<>();
    /**
     * Set to 8 by release and counted down in serverTick, so salvo drops land at least eight ticks
     * apart.
     */
    private int releaseCooldown;
    /** Bombs left to leave in the current salvo; zero when none is underway. */
    private int salvo;

    /**
     * Null until the first serverTick, which then measures a zero displacement.
     */
    private Vec3 lastPosition;
    /** Server-side displacement over the last tick. */
    private Vec3 serverVelocity = Vec3.ZERO;
    /**
     * Consulted only while the bomber is not locally controlled. Any speed it reports as lost goes
     * to crash as an impact.
     */
    private final ImpactWatch impactWatch = new ImpactWatch();

    /** Client animation: how open the bay doors are, and the landing gear's extension. */
    public float bayDraw, bayO;
    /**
     * Starts at 1 to match the FLAG_GEAR default, so a new bomber does not animate its gear
     * extending.
     */
    public float gearDraw = 1.0F, gearO = 1.0F;
    /** Client propeller rotation. */
    public float fanAngle, fanAngleO;

    public BomberEntity(EntityType<? extends BomberEntity> type, Level level) {
        super(type, level);
    }

    public static BomberEntity create(Level level, double x, double y, double z, float yaw) {
        BomberEntity bomber = new BomberEntity(ModEntities.BOMBER.get(), level);
        bomber.setPos(x, y, z);
        // Start level, facing the given yaw.
        bomber.state.orientation.identity().rotateY((float) Math.toRadians(-yaw));
        bomber.setYRot(yaw);
        bomber.state.gearDown = true;
        // Pushes gearDown into FLAGS, with the bay shut and no stall, before the entity is added.
        bomber.syncFlags();
        return bomber;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(THROTTLE, 0.0F);
        builder.define(ROLL, 0.0F);
        builder.define(AXES, 0);
        builder.define(FLAGS, FLAG_GEAR);
        builder.define(BOMBS, 0);
    }

    @Override public float maxHealth() { return MAX_HEALTH; }

    @Override protected Item item() { return ModItems.BOMBER.get(); }

    @Override protected int seats() { return 2; }

    @Override
    protected Vec3 seat(int index) {
        // Index 0 or below gives the front seat at (0.35, 2.25, 8.5). Any other index gives the
        // rear seat at (-0.35, 2.25, 7.3).
        return new Vec3(index <= 0 ? 0.35 : -0.35, 2.25, index <= 0 ? 8.5 : 7.3);
    }

    /**
     * Where this station's occupant sits, in world space: the cockpit as the model has it,
     * posed in the body. See {@link AbstractVehicle#seatOffset}.
     */
    @Override
    protected Vec3 seatOffset(int index) {
        // The seat is lowered by PIVOT_Y so that the rotation turns it about the pivot, and the
        // add restores the height. If the orientation leaves the point unrotated, seat 0 goes
        // (0.35, 2.25, 8.5) → (0.35, 0.35, 8.5) → (0.35, 2.25, 8.5).
        Vec3 local = seat(index);
        return Airframe.localToWorld(state.orientation, local.x, local.y - PIVOT_Y, local.z)
            .add(0.0, PIVOT_Y, 0.0);
    }

    public float throttle() { return entityData.get(THROTTLE); }
    public float roll() { return entityData.get(ROLL); }
    public int packedAxes() { return entityData.get(AXES); }
    public boolean gearDown() { return (entityData.get(FLAGS) & FLAG_GEAR) != 0; }
    public boolean bayOpen() { return (entityData.get(FLAGS) & FLAG_BAY) != 0; }
    public boolean stalled() { return (entityData.get(FLAGS) & FLAG_STALL) != 0; }
    public int bombCount() { return entityData.get(BOMBS); }

    /**
     * There are three sources. The controlling side uses its simulated speed, other clients use
     * their delta movement, and the server uses the displacement measured in serverTick.
     */
    public double airspeed() {
        return Compat.isLocallyControlled(this)
            ? state.speed()
            : (level().isClientSide() ? getDeltaMovement().length() : serverVelocity.length());
    }

    /**
     * Same three sources as airspeed. release hands this vector to the dropped bomb, so the bomb
     * inherits the bomber's motion.
     */
    public Vec3 velocity() {
        return Compat.isLocallyControlled(this)
            ? state.velocity
            : (level().isClientSide() ? getDeltaMovement() : serverVelocity);
    }

    public Quaternionf orientation() { return state.orientation; }

    private void syncFlags() {
        byte flags = 0;
        if (state.gearDown) {
            flags |= FLAG_GEAR;
        }
        if (state.bayOpen) {
            flags |= FLAG_BAY;
        }
        if (state.stalled) {
            flags |= FLAG_STALL;
        }
        entityData.set(FLAGS, flags);
    }

    @Override
    public void tick() {
        // Snapshot the PREVIOUS tick's orientation before it is overwritten, for the
        // client's smooth interpolation between the two.
        orientationO.set(state.orientation);
        super.tick();
    }

    @Override
    protected void simulate(VehicleControls controls) {
        // Only the server toggles gear and doors, through action. The client copies the synced
        // flags so its local simulation does not fly with stale values.
        if (level().isClientSide()) {
            state.gearDown = gearDown();
            state.bayOpen = bayOpen();
        }

        // Throttle decays by 0.004 a tick without a pilot, so full throttle idles to zero in 250
        // ticks. Under EMP it loses a further 0.02 a tick.
        if (getControllingPassenger() == null) {
            state.throttle = Math.max(0.0F, state.throttle - 0.004F);
        }
        if (empTicks() > 0) {
            state.throttle = Math.max(0.0F, state.throttle - 0.02F);
        }
        state.onGround = onGround();

        // While EMP'd, the forward/back inputs are ignored.
        Airframe.Input input = new Airframe.Input(controls.pitch(), controls.roll(),
            -controls.left(),
            controls.forward() > 0.1F, controls.forward() < -0.1F);
        // Only the throttle booleans are dropped here. The unfiltered input is the one still
        // packed into AXES below.
        Airframe.step(state, empTicks() > 0 ? new Airframe.Input(controls.pitch(), controls.roll(), -controls.left(), false, false) : input, handling());
        // A non-finite result is reset to identity, so the yaw and pitch derived from it below
        // stay numbers.
        if (!Airframe.isFinite(state.orientation)) {
            state.orientation.identity();
        }

        Vec3 velocity = state.velocity;
        setDeltaMovement(velocity);
        move(MoverType.SELF, velocity);
        // Any horizontal collision counts, and so does a vertical one while sinking faster than
        // 0.45 × landing. Velocity is zeroed on both sides, but damage is dealt only on the
        // server. crash then re-tests the total speed against the same threshold, so a slow
        // sideways bump does no harm.
        if (horizontalCollision
            || (verticalCollision && velocity.y < -0.45 * handling().landing())) {
            if (!level().isClientSide()) {
                crash(velocity.length());
            }
            state.velocity = Vec3.ZERO;
        }

        // Keeps the entity's yaw and pitch in step with the quaternion. Remote sides rebuild the
        // orientation from these.
        setYRot(Airframe.yawDegrees(state.orientation));
        setXRot(Airframe.xRotDegrees(state.orientation));

        // Only the server writes synced data.
        if (!level().isClientSide()) {
            entityData.set(ROLL, (float) Math.toDegrees(Airframe.bankRadians(state.orientation)));
            entityData.set(THROTTLE, state.throttle);
            entityData.set(AXES, input.packed());
            syncFlags();
        }
    }

    @Override
    protected VehicleStatePayload pilotState(VehicleControls controls) {
        // The input is packed with both throttle booleans false, so only the three axes travel.
        // The stall flag goes as 1 or 0 in slot c, and the fourth slot is always 0.
        var input = new Airframe.Input(controls.pitch(), controls.roll(), -controls.left(), false, false);
        return new VehicleStatePayload(state.throttle, (float) Math.toDegrees(Airframe.bankRadians(state.orientation)),
            state.stalled ? 1F : 0F, 0F, input.packed());
    }

    @Override
    protected void acceptPilotState(VehicleStatePayload payload) {
        // Sanitize the client-reported values before they reach the synced data.
        state.throttle = Float.isFinite(payload.a()) ? Mth.clamp(payload.a(), 0F, 1F) : 0F;
        entityData.set(THROTTLE, state.throttle);
        entityData.set(ROLL, Float.isFinite(payload.b()) ? Mth.wrapDegrees(payload.b()) : 0F);
        entityData.set(AXES, payload.packed());
        // Reads the stall flag against 0.5, to match pilotState's 1/0 encoding. syncFlags also
        // republishes the server's gear and bay bits.
        state.stalled = payload.c() > 0.5F;
        syncFlags();
    }

    @Override
    protected void serverTick() {
        // moved is the displacement since the previous serverTick.
        Vec3 now = position();
        Vec3 before = lastPosition == null ? now : lastPosition;
        lastPosition = now;
        Vec3 moved = now.subtract(before);

        // Without a local controller, the state follows the measured motion: an impact check,
        // velocity set to the displacement, then orientation rebuilt as yaw, pitch and roll in
        // that order. Otherwise the watch is reset so its history does not register later as an
        // impact.
        if (!Compat.isLocallyControlled(this)) {
            double lost = impactWatch.tick(now);
            if (lost > 0.0) {
                crash(lost);
            }
            state.velocity = moved;
            state.orientation.identity()
                .rotateY((float) Math.toRadians(-getYRot()))
                .rotateX((float) Math.toRadians(getXRot()))
                .rotateZ((float) Math.toRadians(roll()));
        } else {
            impactWatch.reset();
        }
        serverVelocity = moved;

        if (releaseCooldown > 0) {
            releaseCooldown--;
        }
        // At most one drop per tick. salvo is decremented before release, so any failure cancels
        // the rest of the salvo: shut doors, an empty bay or an id the registry cannot resolve.
        // With 3 bombs, drops come at t, t+8 and t+16.
        if (salvo > 0 && releaseCooldown == 0) {
            salvo--;
            if (release() == null) {
                salvo = 0;
            }
        }

        // Refreshed every server tick so the synced count follows the bay.
        entityData.set(BOMBS, bay.size());
    }

    @Override
    protected void clientTick() {
        if (!Compat.isLocallyControlled(this)) {
            state.orientation.identity()
                .rotateY((float) Math.toRadians(-getYRot()))
                .rotateX((float) Math.toRadians(getXRot()))
                .rotateZ((float) Math.toRadians(roll()));
        }
        bayO = bayDraw;
        gearO = gearDraw;
        // From fully shut, the doors take 29 ticks (1/0.035, rounded up) to open fully. The gear
        // takes 40 ticks (1/0.025).
        bayDraw = Mth.approach(bayDraw, bayOpen() ? 1.0F : 0.0F, 0.035F);
        gearDraw = Mth.approach(gearDraw, gearDown() ? 1.0F : 0.0F, 0.025F);
        fanAngleO = fanAngle;
        float throttle = Compat.isLocallyControlled(this) ? state.throttle : throttle();
        // The propeller advances 0.25 rad a tick at idle and 1.85 at full throttle. The wrap
        // subtracts 64π, a whole number of turns, from both values so the interpolated difference
        // survives.
        fanAngle += 0.25F + throttle * 1.6F;
        if (fanAngle > Math.PI * 64) {
            fanAngle -= (float) (Math.PI * 64);
            fanAngleO -= (float) (Math.PI * 64);
        }
    }

    /**
     * Damages the hull in proportion to an impact, once it exceeds the landing threshold
     * of the handling.
     */
    private void crash(double impact) {
        // An impact below 0.45 × landing is ignored. Above it, damage is 40 per unit of speed, so
        // an impact of 0.6 deals 24.
        if (impact < 0.45 * handling().landing()) {
            return;
        }
        damage((float) (impact * 40.0));
        level().playSound(null, getX(), getY(), getZ(),
            ModSounds.DEBRIS_IMPACT.get(), SoundSource.NEUTRAL, 2.0F, 0.7F);
    }

    @Override
    public void action(ServerPlayer driver, VehicleActionPayload.Action action) {
        // PRIMARY toggles the gear and SECONDARY the doors. For FIRE, bay_empty is sent only if
        // the release failed and the bay is now empty, so a failure during cooldown stays silent.
        switch (action) {
            case SECONDARY -> toggleBay();
            case PRIMARY -> toggleGear();
            case FIRE -> {
                if (!state.bayOpen) {
                    tell(driver, "message.alletia.bay_closed", ChatFormatting.RED);
                } else if (release() == null && bay.isEmpty()) {
                    tell(driver, "message.alletia.bay_empty", ChatFormatting.RED);
                }
            }
            case SALVO -> {
                if (!state.bayOpen) {
                    tell(driver, "message.alletia.bay_closed", ChatFormatting.RED);
                } else {
                    // beginSalvo does not test for an empty bay; a salvo of 0 simply never fires.
                    beginSalvo();
                }
            }
            default -> { }
        }
    }

    public void toggleBay() {
        state.bayOpen = !state.bayOpen;
        syncFlags();
        playAt(ModSounds.SILO_HATCH.get(), 1.4F, state.bayOpen ? 1.1F : 0.9F);
    }

    public void toggleGear() {
        // On the ground the request is refused silently, with no sound.
        if (onGround()) {
            return; // The gear can't be moved while on the ground.
        }
        state.gearDown = !state.gearDown;
        syncFlags();
        playAt(ModSounds.BLAST_DOOR.get(), 1.2F, state.gearDown ? 0.9F : 1.15F);
    }

    public boolean loadBomb(Warhead warhead) {
        // Appends at the back, so release drops bombs in loading order.
        if (bay.size() >= BAY_SIZE) {
            return false;
        }
        bay.add(warhead.id());
        entityData.set(BOMBS, bay.size());
        playAt(ModSounds.WARHEAD_ARM.get(), 0.8F, 1.1F);
        return true;
    }

    /** The bay's contents, front to back, resolved through the registry. */
    public List<Warhead> bayContents() {
        // Ids the registry cannot resolve are skipped, so this list can be shorter than the bay.
        List<Warhead> list = new ArrayList<>(bay.size());
        for (String id : bay) {
            Warhead warhead = Warheads.byId(id);
            if (warhead != null) {
                list.add(warhead);
            }
        }
        return list;
    }

    /** Drops the first payload in the bay. Server-side; returns what left, or {@code null}. */
    @Nullable
    public Warhead release() {
        // Server only. The bay must be non-empty, the doors open and the cooldown spent.
        if (level().isClientSide() || bay.isEmpty() || !state.bayOpen || releaseCooldown > 0) {
            return null;
        }
        // The id leaves the bay before lookup, so an unresolvable id is discarded and the call
        // returns null.
        Warhead warhead = Warheads.byId(bay.remove(0));
        if (warhead == null) {
            return null;
        }
        entityData.set(BOMBS, bay.size());
        releaseCooldown = 8;

        // The drop point is 0.3 above the entity's position in the body frame, rotated about the
        // pivot.
        Vec3 from = position()
            // Just under the fuselage, rotated with the airframe about its pivot.
            .add(Airframe.localToWorld(state.orientation, 0.0, 0.3 - PIVOT_Y, 0.0))
            .add(0.0, PIVOT_Y, 0.0);
        // The bomb's owner is the controlling passenger when that passenger is a player, and null
        // otherwise.
        FallingBombEntity bomb = FallingBombEntity.drop(level(), from, warhead, velocity(),
            getControllingPassenger() instanceof Player player ? player : null);
        level().addFreshEntity(bomb);
        playAt(ModSounds.BOMB_RELEASE.get(), 1.6F, 1.0F);
        return warhead;
    }

    /** Queues a full bay for release, one payload each time the cooldown clears. */
    public void beginSalvo() {
        salvo = bay.size();
    }

    @Override
    @Nullable
    protected InteractionResult load(Player player, ItemStack held) {
        // Warhead bomb items load into the bay.
        if (held.getItem() instanceof WarheadBombItem bomb) {
            // Read before the stack is used up, so a custom bomb keeps its design.
            Warhead warhead = bomb.warhead(held);
            // With a full bay, the player gets a message and CONSUME while the stack stays whole.
            // Otherwise one item is used and the message names the warhead with its count out of
            // BAY_SIZE.
            if (!loadBomb(warhead)) {
                tell(player, "message.alletia.bay_full", ChatFormatting.RED);
                return InteractionResult.CONSUME;
            }
            Compat.consume(held, 1, player);
            Compat.message(player, Component.translatable("message.alletia.bay_loaded",
                Component.translatable("item.alletia." + warhead.id()),
                bay.size(), BAY_SIZE).withStyle(ChatFormatting.GREEN), true);
            return InteractionResult.CONSUME;
        }
        return null;
    }

    @Override
    protected void dropCargo() {
        // Spill the bay's warheads as items.
        for (Warhead warhead : bayContents()) {
            // Drops one item per warhead that resolves; unresolvable ids drop nothing.
            Compat.spawnAtLocation(this, new ItemStack(ModArsenal.item(warhead)));
        }
    }

    @Override
    protected double cullReach() {
        return 13.0;
    }

    public float maxUpStep() {
        // A 1.1 step height lets the bomber taxi over a one-block rise. In the air it steps
        // nothing.
        return onGround() ? 1.1F : 0.0F;
    }

    public boolean isNoGravity() {
        // Airframe.step supplies all vertical motion.
        return true;
    }

    public boolean isAlwaysTicking() {
        return true;
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // The distance argument is squared, so this renders within 640 blocks.
        return distance < 640.0 * 640.0;
    }

    /** Sets the bay door state and syncs it. */
    public void setBayOpen(boolean open) {
        state.bayOpen = open;
        syncFlags();
    }

    @Override
    protected void readNuclear(CompoundTag tag) {
        super.readNuclear(tag);
        bay.clear();
        // Type 8 is the NBT string tag, matching the StringTag entries writeNuclear stores.
        ListTag list = Nbt.getList(tag, "Bay", 8);
        for (int i = 0; i < list.size(); i++) {
            bay.add(Nbt.getString(list, i));
        }
        state.throttle = Nbt.getFloat(tag, "Throttle");
        // A tag without the Gear key loads with the gear down, matching create.
        state.gearDown = !tag.contains("Gear") || Nbt.getBoolean(tag, "Gear");
        state.bayOpen = Nbt.getBoolean(tag, "BayOpen");
        state.orientation.set(Nbt.getFloat(tag, "QX"), Nbt.getFloat(tag, "QY"),
            Nbt.getFloat(tag, "QZ"), Nbt.getFloat(tag, "QW"));
        // A non-finite quaternion falls back to flying level at the saved yaw.
        if (!Airframe.isFinite(state.orientation)) {
            state.orientation.identity().rotateY((float) Math.toRadians(-getYRot()));
        }
        // Republishes the count and the flags from the loaded state.
        entityData.set(BOMBS, bay.size());
        syncFlags();
    }

    @Override
    protected void writeNuclear(CompoundTag tag) {
        super.writeNuclear(tag);
        // Writes the keys readNuclear reads. Cooldown, salvo and stall are not stored.
        ListTag list = new ListTag();
        for (String id : bay) {
            list.add(StringTag.valueOf(id));
        }
        tag.put("Bay", list);
        tag.putFloat("Throttle", state.throttle);
        tag.putBoolean("Gear", state.gearDown);
        tag.putBoolean("BayOpen", state.bayOpen);
        tag.putFloat("QX", state.orientation.x);
        tag.putFloat("QY", state.orientation.y);
        tag.putFloat("QZ", state.orientation.z);
        tag.putFloat("QW", state.orientation.w);
    }

    public static EntityDimensions dimensions() {
        // A hitbox 7 wide and 2.6 tall.
        return EntityDimensions.scalable(7.0F, 2.6F);
    }
}
