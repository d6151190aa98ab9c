package com.alletia.vehicle;

import com.alletia.Compat;
import com.alletia.network.VehicleStatePayload;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The ground-vehicle family base: chassis entities that DRIVE, sharing {@link Drivetrain} ground
 * physics. Subclasses declare their {@link Drivetrain.Spec}, their chassis size for the terrain
 * probes, and their wheel radius; they inherit the simulation, the pilot-state network idiom,
 * ramming, and the client wheel/track animation and terrain tilt.
 */
public abstract class GroundVehicleEntity extends AbstractVehicle {

    /**
     * Synced so clients that are not driving can read speed and steer. Only the server's simulate
     * and acceptPilotState write them.
     */
    private static final EntityDataAccessor<Float> SPEED = SynchedEntityData.defineId(
            GroundVehicleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> STEER = SynchedEntityData.defineId(
            GroundVehicleEntity.class, EntityDataSerializers.FLOAT);

    /** The shared ground state: speed, steer and body yaw. */
    protected final Drivetrain.State drive = new Drivetrain.State();
    /** The driver's aim. */
    protected float aimYaw;
    protected float aimPitch;

    /** Render state (client): wheel roll angle and the terrain pitch/roll blend. */
    public float wheelAngle;
    public float wheelAngleO;
    public float tiltPitch;
    public float tiltPitchO;
    public float tiltRoll;
    public float tiltRollO;
    /** Track phases for the animated tracks (client); ignored by wheeled subclasses. */
    public float trackLeft;
    public float trackLeftO;
    public float trackRight;
    public float trackRightO;

    protected GroundVehicleEntity(EntityType<? extends GroundVehicleEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SPEED, 0.0F);
        builder.define(STEER, 0.0F);
    }

    // === contract ===

    /** The ground character: speed limits, acceleration, braking, turn rate and stability. */
    protected abstract Drivetrain.Spec spec();

    /** Wheel (or sprocket) radius in metres — converts chassis speed to wheel roll, client side. */
    protected abstract double wheelRadius();

    /** Centre-to-front/rear distance in metres: the terrain-tilt probe base. */
    protected abstract double halfLength();

    /** Half-track width in metres: the track-spread distance and the tilt probe base. */
    protected abstract double halfWidth();

    /** True while the vehicle is out of action; controls are ignored and speed bleeds off. */
    protected boolean immobilised() {
        return false;
    }

    /** Whether riders inherit the body's yaw change each tick. */
    protected boolean turnsRiders() {
        return true;
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        if (turnsRiders()) {
            // The rider's facing follows the body.
            float delta = Mth.wrapDegrees(getYRot() - yRotO);
            passenger.setYRot(passenger.getYRot() + delta);
            passenger.setYHeadRot(passenger.getYHeadRot() + delta);
            passenger.setYBodyRot(getYRot());
        }
    }

    // === synced reads ===

    public float speed() {
        return entityData.get(SPEED);
    }

    /** Front-wheel steer ±1. */
    public float steer() {
        return entityData.get(STEER);
    }

    /** Terrain step height: high enough to roll over a curb, low enough that walls stop you. */
    public float maxUpStep() {
        return 1.1F;
    }

    // === shared simulation ===

    @Override
    protected void simulate(VehicleControls controls) {
        VehicleControls input = controls;
        if (immobilised()) {
            // Drive inputs are zeroed but the aim passes through, so the aim is still tracked.
            // Halving each tick bleeds speed 1.0 → 0.5 → 0.25.
            input = new VehicleControls(0F, 0F, 0F, 0F, controls.aimYaw(), controls.aimPitch());
            drive.speed *= 0.5; // roll to a halt rather than stopping dead
        }
        // Drivetrain steps from the entity's current rotation, so any yaw set outside the
        // simulation is picked up here.
        drive.yaw = getYRot();
        boolean wet = isInWater();
        Drivetrain.step(drive, handling().apply(spec()), input.forward(), input.left(),
                onGround(), wet);

        Vec3 velocity = new Vec3(Drivetrain.velocityX(drive), drive.verticalSpeed,
                Drivetrain.velocityZ(drive));
        setYRot(drive.yaw);
        setDeltaMovement(velocity);
        move(MoverType.SELF, velocity);
        // Above 0.08 a wall cuts speed to a quarter each tick it is touched. Slower creeping keeps
        // its speed.
        if (horizontalCollision && Math.abs(drive.speed) > 0.08) {
            drive.speed *= 0.25; // a wall bleeds the speed it ate
        }
        // Landing clears the vertical speed, so falls don't carry it into the next tick.
        if (onGround()) {
            drive.verticalSpeed = 0;
        }

        if (getControllingPassenger() != null) {
            aimYaw = input.aimYaw();
            aimPitch = input.aimPitch();
        }

        // Only the server publishes. A client keeps its own predicted drive state.
        if (!level().isClientSide()) {
            entityData.set(SPEED, (float) drive.speed);
            entityData.set(STEER, drive.steer);
        }
    }

    // === the driving network idiom ===

    @Override
    protected VehicleStatePayload pilotState(VehicleControls s) {
        return new VehicleStatePayload((float) drive.speed, drive.steer, s.aimYaw(), s.aimPitch(), 0);
    }

    @Override
    protected void acceptPilotState(VehicleStatePayload state) {
        // Values from the pilot are clamped, and non-finite ones become 0. With maxForward 0.8 the
        // limit is ±1.2.
        double limit = spec().maxForward() * 1.5; // headroom over the spec's top speed
        drive.speed = Float.isFinite(state.a()) ? Mth.clamp(state.a(), -limit, limit) : 0;
        entityData.set(SPEED, (float) drive.speed);
        entityData.set(STEER, Float.isFinite(state.b()) ? Mth.clamp(state.b(), -1, 1) : 0);
        // A non-finite yaw falls back to the body's facing, and a non-finite pitch falls back to
        // level.
        aimYaw = Float.isFinite(state.c()) ? Mth.wrapDegrees(state.c()) : getYRot();
        aimPitch = Float.isFinite(state.d()) ? Mth.clamp(state.d(), -90, 90) : 0;
    }

    // === ramming ===

    @Override
    protected void serverTick() {
        runOver();
    }

    /**
     * Ramming: drive fast, hurt things. Damage scales with speed; below a threshold speed nothing
     * happens. Riders are never run over. Checked every other tick.
     */
    private void runOver() {
        double speed = Math.abs(drive.speed);
        // Below 0.15 nothing happens, and hits land on even ticks only. At speed 0.5 a victim is
        // pushed 1.0 sideways and takes 15 damage.
        if (speed < 0.15 || tickCount % 2 != 0) {
            return;
        }
        for (LivingEntity victim : level().getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(0.4, 0, 0.4), e -> !hasPassenger(e) && e.isAlive())) {
            Vec3 shove = victim.position().subtract(position()).multiply(1, 0, 1).normalize();
            victim.push(shove.x * speed * 2.0, 0.25, shove.z * speed * 2.0);
            // With no driver the damage source has no attacker.
            Compat.hurt(victim, damageSources().mobAttack(getControllingPassenger() == null
                    ? null : getControllingPassenger()), (float) (speed * 30.0));
        }
    }

    // === client feel ===

    @Override
    protected void clientTick() {
        wheelAngleO = wheelAngle;
        // The pilot uses the predicted speed; riders see the synced copy.
        double speed = Compat.isLocallyControlled(this) ? drive.speed : speed();
        // Roll in radians is distance over radius. Speed 0.5 on a 0.5 m wheel adds 1 radian per
        // tick.
        wheelAngle += (float) (speed / wheelRadius());
        // This is the arc each track travels from the yaw change. A 5° turn with halfWidth 1.5
        // gives about 0.13 per tick, added to the left track and taken from the right.
        float turn = (float) (Math.toRadians(Mth.wrapDegrees(getYRot() - yRotO)) * halfWidth());
        trackLeftO = trackLeft;
        trackRightO = trackRight;
        trackLeft += (float) speed + turn;
        trackRight += (float) speed - turn;
        // Keep phases small so cosines don't lose digits on long sessions.
        if (wheelAngle > Math.PI * 64) {
            wheelAngle -= (float) (Math.PI * 64);
            wheelAngleO -= (float) (Math.PI * 64);
        }

        // Terrain pitch/roll from four ground probes, eased toward so slopes read as slopes.
        tiltPitchO = tiltPitch;
        tiltRollO = tiltRoll;
        // While airborne the probes run only on even ticks.
        if (onGround() || tickCount % 2 == 0) {
            double front = groundAt(0, halfLength());
            double back = groundAt(0, -halfLength());
            double left = groundAt(halfWidth(), 0);
            double right = groundAt(-halfWidth(), 0);
            // Pitch comes from the height difference over the full length. Front 0.5 and back -0.5
            // with halfLength 2 gives atan2(1, 4) ≈ 14°.
            float pitch = (float) Math.toDegrees(Math.atan2(front - back, halfLength() * 2));
            float roll = (float) Math.toDegrees(Math.atan2(left - right, halfWidth() * 2));
            // The tilt moves 30% of the remaining gap per tick, capped at 25° of pitch and 20° of
            // roll.
            tiltPitch += (Mth.clamp(pitch, -25, 25) - tiltPitch) * 0.3F;
            tiltRoll += (Mth.clamp(roll, -20, 20) - tiltRoll) * 0.3F;
        }
    }

    /** Ground height Y relative to the entity at body-local (x, z), for the tilt probes. */
    private double groundAt(double localX, double localZ) {
        Vec3 top = localToWorld(localX, 1.2, localZ);
        Vec3 bottom = top.add(0, -3.0, 0);
        BlockHitResult hit = level().clip(new ClipContext(top, bottom,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A miss reports the probe's lowest point, 1.2 - 3.0 = -1.8, which reads as a drop-off.
        return hit.getType() == HitResult.Type.MISS ? -1.8 : hit.getLocation().y - getY();
    }

    // === persistence ===

    @Override
    protected void readNuclear(CompoundTag tag) {
        super.readNuclear(tag);
        // After a load, the drive state's yaw matches the restored rotation before any tick runs.
        drive.yaw = getYRot();
    }
}
