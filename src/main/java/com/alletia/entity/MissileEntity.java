package com.alletia.entity;

import com.alletia.launcher.FireSolution;
import com.alletia.platform.Platform;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModSounds;
import com.alletia.system.NuclearBlast;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.WarheadShape;
import com.alletia.warhead.Warheads;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The rising nuclear warhead: a quadratic Bezier arc from pad to aim point, easing off the pad. */
public class MissileEntity extends Entity {

    /**
     * Flight progress from 0 to 1, written every server tick.
     */
    private static final EntityDataAccessor<Float> PROGRESS =
            SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.FLOAT);
    /** The warhead id — synced so the client knows the round's size for the model scale. */
    private static final EntityDataAccessor<String> WARHEAD =
            SynchedEntityData.defineId(MissileEntity.class, EntityDataSerializers.STRING);

    /** Ticks spent leaving the pad in a near-vertical climb before the arc takes over. */
    private static final int BOOST_TICKS = 24;
    /** The corrupted stunt's flight time: climb, orbit and re-entry. */
    public static final int ORBIT_TICKS = 460;
    /**
     * Climb height above the pad at the top of the orbit climb, 80 blocks along the approach.
     */
    private static final double ORBIT_HEIGHT = 900.0;
    /** The re-entry point over the target: the descent comes down nearly vertically. */
    private static final double ENTRY_HEIGHT = 650.0;
    /**
     * How far back from the target, along the approach, the plunge starts.
     */
    private static final double ENTRY_OFFSET = 220.0;

    /**
     * The three Bezier points. The apex is a control point that the path never reaches.
     */
    private Vec3 start = Vec3.ZERO;
    private Vec3 apex = Vec3.ZERO;
    private Vec3 target = Vec3.ZERO;
    /** Non-null for rail launches: the muzzle rides this direction while easing onto the arc. */
    private @Nullable Vec3 launchDirection;
    private int flightTicks = 120;
    /**
     * Server ticks since launch. It drives progress and is saved.
     */
    private int age;
    /**
     * Nonzero for MIRV children and strike rounds, which turns off the corrupted show and MIRV
     * deploy.
     */
    private int radiusOverride; // 0 = use the warhead of this round
    private boolean split;
    private boolean terrain = true;
    private boolean strike; // a strategic STRIKE round
    private @Nullable UUID owner;

    private boolean twin;           // a corrupted reaction-split twin: spawned mid-flight
    /**
     * Where the twin left its parent, and the progress at that moment.
     */
    private @Nullable Vec3 splitFrom;
    private float splitT;

    /** The corrupted reaction-split point, as a fraction of the flight. */
    private static final float SPLIT_AT = 0.68f;

    public MissileEntity(EntityType<? extends MissileEntity> type, Level level) {
        super(type, level);
        // With noPhysics set, the path is driven entirely by setPos each tick, and blocks do not
        // stop it.
        this.noPhysics = true;
        this.blocksBuilding = false;
    }

    /** A full strategic launch from the pad with the default warhead. */
    public static MissileEntity create(ServerLevel level, BlockPos silo, BlockPos target, @Nullable UUID owner) {
        return create(level, silo, target, owner, Warheads.WORLD_BREAKER);
    }

    /** A full strategic launch with this warhead — the arc, flight time and climb follow the round. */
    public static MissileEntity create(ServerLevel level, BlockPos silo, BlockPos target,
                                       @Nullable UUID owner, Warhead warhead) {
        MissileEntity missile = new MissileEntity(ModEntities.MISSILE.get(), level);
        // Scaled to the round: stand the entity ON the launchpad.
        Vec3 launchpad = new Vec3(silo.getX() + 0.5,
                silo.getY() + 0.5 + WarheadShape.displayLength(warhead) / 2.0,
                silo.getZ() + 0.5);
        Vec3 aim = new Vec3(target.getX() + 0.5, target.getY() + 1.0, target.getZ() + 0.5);
        missile.aim(launchpad, aim, warhead);
        missile.owner = owner;
        missile.setWarhead(warhead);
        missile.setPos(launchpad.x, launchpad.y, launchpad.z);
        missile.setXRot(90f); // nose to the sky until the boost aligns it
        return missile;
    }

    /** Lay out the arc to the aim point under this warhead's launch profile. */
    private void aim(Vec3 launchpad, Vec3 aim, Warhead warhead) {
        double distance = Math.sqrt(Math.pow(aim.x - launchpad.x, 2) + Math.pow(aim.z - launchpad.z, 2));
        double climb = FireSolution.climb(warhead, distance);
        // The horizontal midpoint. Its height is replaced below by the higher end plus the climb.
        Vec3 apex = launchpad.add(aim).scale(0.5);
        // Orbital rounds peak three quarters of the way to the target.
        if (warhead.is(Warhead.Trait.ORBITAL)) {
            apex = new Vec3(launchpad.x * 0.25 + aim.x * 0.75, apex.y, launchpad.z * 0.25 + aim.z * 0.75);
        }
        this.start = launchpad;
        this.target = aim;
        this.apex = new Vec3(apex.x, Math.max(launchpad.y, aim.y) + climb, apex.z);
        this.flightTicks = FireSolution.flightTicks(warhead, distance);
        if (warhead.is(Warhead.Trait.CORRUPTED)) {
            // Corrupted rounds ignore the distance and always fly the fixed stunt length.
            this.flightTicks = ORBIT_TICKS; // the whole stunt: launch, orbit, re-entry
        }
    }

    /** A rail launch: leaves along the rail direction, then eases onto the arc. */
    public static MissileEntity createFromRail(ServerLevel level, Vec3 muzzle, Vec3 upDirection,
                                               Vec3 aim, @Nullable UUID owner, Warhead warhead) {
        MissileEntity missile = new MissileEntity(ModEntities.MISSILE.get(), level);
        missile.aim(muzzle, aim, warhead);
        missile.launchDirection = upDirection.normalize();
        missile.owner = owner;
        missile.setWarhead(warhead);
        missile.setPos(muzzle.x, muzzle.y, muzzle.z);
        missile.aimAlong(missile.launchDirection);
        // aimAlong leaves the direction as the motion, so the motion is reset to zero here.
        // Copying the rotation into the old fields keeps the first frame from interpolating from
        // zero.
        missile.setDeltaMovement(Vec3.ZERO);
        missile.xRotO = missile.getXRot();
        missile.yRotO = missile.getYRot();
        return missile;
    }

    /**
     * A STRIKE round from an arbitrary point: a straight run to {@code target},
     * exploding at the fixed {@code radius}, with or without terrain damage.
     */
    public static MissileEntity strike(ServerLevel level, Vec3 from, Vec3 target,
                                       int radius, boolean terrain, @Nullable UUID owner) {
        MissileEntity missile = new MissileEntity(ModEntities.MISSILE.get(), level);
        Vec3 up = target.subtract(from).normalize();
        missile.start = from;
        missile.target = target;
        // Apex on the straight line, midway between the two points.
        missile.apex = from.lerp(target, 0.5);
        // About 2.2 blocks per tick with a 20-tick floor. For example, a 440-block run takes 200
        // ticks.
        missile.flightTicks = Math.max(20, (int) (from.distanceTo(target) / 2.2));
        missile.launchDirection = up;
        missile.radiusOverride = radius;
        // Marking the round as already split rules out a MIRV deploy.
        missile.split = true;       // strike rounds fly clean — no MIRV
        missile.strike = true;
        missile.terrain = terrain;
        missile.owner = owner;
        missile.setPos(from.x, from.y, from.z);
        missile.aimAlong(up);
        missile.xRotO = missile.getXRot();
        missile.yRotO = missile.getYRot();
        return missile;
    }

    /** Set the synced warhead id so the client knows the round's size for the model scale. */
    public void setWarhead(Warhead warhead) {
        // WORLD_BREAKER is stored as the empty string, which matches the default given in
        // defineSynchedData.
        this.entityData.set(WARHEAD, warhead == Warheads.WORLD_BREAKER ? "" : warhead.id());
    }

    /** The round in flight — for flight time and climb-clearance math. */
    public Warhead warhead() {
        String id = entityData.get(WARHEAD);
        // Both an empty id and an unknown id fall back to WORLD_BREAKER.
        return id.isEmpty() ? Warheads.WORLD_BREAKER : Warheads.byIdOrDefault(id, Warheads.WORLD_BREAKER);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(PROGRESS, 0f);
        builder.define(WARHEAD, "");
    }

    public float progress() {
        return entityData.get(PROGRESS);
    }

    @Override
    public void tick() {
        super.tick();
        Level level = level();

        if (level.isClientSide()) {
            drawTrail();
            return;
        }

        age++;
        // Age is incremented first, so the first tick already has t = 1/flightTicks, and t is
        // clamped at 1.
        float t = Math.min(1f, (float) age / flightTicks);
        entityData.set(PROGRESS, t);

        // Corrupted rounds run their sky show: chunk tickets, bores, announcements, the split.
        if (warhead().is(Warhead.Trait.CORRUPTED) && radiusOverride == 0
                && level instanceof ServerLevel serverLevel) {
            corruptedSignals(serverLevel, t);
        }

        // Slide along the arc; ease the first moments onto the arc only.
        Vec3 from = position();
        Vec3 to = pointAt(t);
        // Called before setPos so the chunks ahead are ticketed before the move. to − from is this
        // tick's displacement.
        keepLoaded(to, to.subtract(from));
        setPos(to.x, to.y, to.z);
        aimAlong(to.subtract(from));

        // Flight warning, repeated through the whole flight.
        if (age % 30 == 1) {
            level.playSound(null, getX(), getY(), getZ(), ModSounds.MISSILE_FLIGHT.get(), SoundSource.BLOCKS, 5f, 1f);
        }

        // MIRV rounds peel warheads off on the way down — pre-impact only, strategic volleys.
        if (!split && radiusOverride == 0 && t > 0.55f && warhead().is(Warhead.Trait.MIRV)) {
            deployMirv();
            // deployMirv discards this entity, so nothing else may run this tick.
            return;
        }

        // An airburster wants altitude, not the ground — detonate above its target patch.
        if (t > 0.55f) {
            if (com.alletia.system.CustomFuses.airburst(level, warhead(), to)) {
                detonate();
                return;
            }
            // Otherwise detonate on the first solid block slightly below the current point.
            BlockState ahead = level.getBlockState(BlockPos.containing(to.add(0, -1.5, 0)));
            if (ahead.isSolid()) {
                detonate();
                return;
            }
        }

        if (t >= 1f) {
            detonate();
        } else if (getY() < com.alletia.Compat.minY(level)) {
            discard(); // lost the plot below the world
        }
    }

    /** The corrupted rounds' sky show: keep the chunks loaded, bore the target, announce the stunt,
     *  split in two and fray the descent. */
    private void corruptedSignals(ServerLevel level, float t) {
        var spec = com.alletia.warhead.CorruptArsenal.byId(warhead().id());
        if (spec == null) { return; }

        // Every 100 ticks: chunk tickets at the target and along the approach.
        if (age % 100 == 1) {
            Vec3 horizontal = new Vec3(target.x - start.x, 0, target.z - start.z);
            // Falls back to +X when start and target are within a block horizontally, instead of
            // normalizing a near-zero vector.
            Vec3 dir = horizontal.lengthSqr() < 1 ? new Vec3(1, 0, 0) : horizontal.normalize();
            com.alletia.registry.ModTickets.add(level, true, ChunkPos.containing(BlockPos.containing(target)), 3);
            com.alletia.registry.ModTickets.add(level,
                    true, ChunkPos.containing(BlockPos.containing(target.subtract(dir.scale(ENTRY_OFFSET)))), 2);
            com.alletia.registry.ModTickets.add(level,
                    true, ChunkPos.containing(BlockPos.containing(target.subtract(dir.scale(110)))), 2);
        }

        // Drill the ground at the target from launch, timed to finish just before impact.
        if (age == 1) {
            com.alletia.system.CorruptBlast.bore(level, target, warhead(),
                    (int) (flightTicks * 0.95f), true);
        }

        boolean loud = spec.index() >= 18; // the last rounds of the arsenal announce themselves
        // Comparing last tick's progress with this tick's fires each threshold event exactly once.
        // With 460 flight ticks, the 0.68 split lands at age 313 (312/460 ≈ 0.678, 313/460 ≈
        // 0.680).
        float prev = Math.min(1f, (float) (age - 1) / flightTicks);
        if (loud && age == 1) { announce(level, spec, 20); } // launch announcement
        if (prev < SPLIT_AT && t >= SPLIT_AT) { splitInTwo(level, spec); }
        if (loud && prev < 0.82f && t >= 0.82f) { announce(level, spec, 21); } // re-entry announcement

        // Second half of the flight: a marker circling in on the target, sent to nearby players.
        if (t > 0.5f && age % 2 == 0) {
            // Lock rises from 0 to 1 between t = 0.5 and t = 0.95. Over that span the marker
            // radius shrinks from 70 blocks to 0 while it turns 0.25 rad per tick.
            double lock = Math.min(1.0, (t - 0.5) / 0.45);
            double offset = 70.0 * Math.pow(1.0 - lock, 1.4);
            double angle = age * 0.25;
            Vec3 fray = new Vec3(target.x + Math.cos(angle) * offset,
                    target.y, target.z + Math.sin(angle) * offset);
            var payload = new com.alletia.network.CorruptFxPayload(fray.x, fray.y, fray.z,
                    (int) (lock * 1000), spec.index(), 4, 11);
            for (net.minecraft.server.level.ServerPlayer player : level.players()) {
                // 4.0E6 is a squared distance, so the marker goes only to players within 2000
                // blocks of the target.
                if (player.position().distanceToSqr(target) < 4.0E6) {
                    Platform.sendToPlayer(player, payload);
                }
            }
        }
    }

    /** The corrupted stunt for this round: its arsenal index mod 3, or -1 if it isn't in the arsenal. */
    private int stunt() {
        var spec = com.alletia.warhead.CorruptArsenal.byId(warhead().id());
        return spec == null ? -1 : spec.index() % 3;
    }

    /** Stunt 1 only: spawns a twin that peels off toward a target offset to the side. */
    private void splitInTwo(ServerLevel level, com.alletia.warhead.CorruptArsenal.Spec spec) {
        // Twins never split again. Stunt 1 is an arsenal index of 1 mod 3.
        if (twin || stunt() != 1) { return; }
        Vec3 horizontal = new Vec3(target.x - start.x, 0, target.z - start.z);
        Vec3 dir = horizontal.lengthSqr() < 1 ? new Vec3(1, 0, 0) : horizontal.normalize();
        // The approach direction turned 90° in the horizontal plane.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // Sideways offset of the twin's target, growing with the arsenal index.
        double offset = 120.0 + spec.index() * 12.0;
        Vec3 decoy = target.add(side.scale(offset));
        int decoyGround = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(decoy.x), (int) Math.floor(decoy.z));
        // The decoy is dropped onto the surface so the twin comes down on the ground, not at the
        // original target's height.
        decoy = new Vec3(decoy.x, decoyGround + 1.0, decoy.z);

        MissileEntity half = new MissileEntity(ModEntities.MISSILE.get(), level);
        half.start = this.start;
        half.apex = this.apex;
        half.target = decoy;
        half.flightTicks = this.flightTicks;
        // Copying age keeps the twin's progress in step, so it is already past SPLIT_AT and its
        // launch announcement never fires.
        half.age = this.age;
        half.owner = this.owner;
        half.twin = true;
        half.splitFrom = position();
        half.splitT = Math.min(1f, (float) age / flightTicks); // timed to this flight's own split
        half.setWarhead(warhead());
        half.setPos(getX(), getY(), getZ());
        half.setXRot(getXRot());
        half.setYRot(getYRot());
        level.addFreshEntity(half);
        com.alletia.registry.ModTickets.add(level, true,
                ChunkPos.containing(BlockPos.containing(decoy)), 3);
        // The twin bores its own target too.
        com.alletia.system.CorruptBlast.bore(level, decoy, warhead(), flightTicks - age, true);

        // A flash and sound at the split point.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                getX(), getY(), getZ(), 3, 4, 4, 4, 0);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                getX(), getY(), getZ(), 200, 6, 6, 6, 0.6);
        level.playSound(null, getX(), getY(), getZ(),
                ModSounds.CORRUPT_GLITCH.get(), SoundSource.BLOCKS, 30f, 0.6f);
        level.playSound(null, getX(), getY(), getZ(),
                ModSounds.EMP_PULSE.get(), SoundSource.BLOCKS, 30f, 0.8f);
    }

    /** Sends a corrupt-fx event at the target to every player in the level. */
    private void announce(ServerLevel level, com.alletia.warhead.CorruptArsenal.Spec spec, int kind) {
        // Unlike the marker, this goes to every player in the level regardless of distance.
        var payload = new com.alletia.network.CorruptFxPayload(
                target.x, target.y, target.z, 0, spec.index(), 0, kind);
        for (net.minecraft.server.level.ServerPlayer player : level.players()) {
            Platform.sendToPlayer(player, payload);
        }
    }

    /** Keep the chunk under the warhead and the one it is heading into loaded. */
    private void keepLoaded(Vec3 here, Vec3 velocity) {
        if (!(level() instanceof ServerLevel level)) { return; }
        ChunkPos now = ChunkPos.containing(BlockPos.containing(here));
        com.alletia.registry.ModTickets.add(level, false, now, 2);
        // The chunk the warhead will reach after ten more ticks at the current per-tick
        // displacement.
        ChunkPos ahead = ChunkPos.containing(BlockPos.containing(here.add(velocity.scale(10))));
        if (!ahead.equals(now)) {
            com.alletia.registry.ModTickets.add(level, false, ahead, 2);
        }
    }

    /** MIRV bus: on the way down it releases three sub-warheads seeking scattered points near the target. */
    private void deployMirv() {
        // Set before the level check so that a failed deploy still never retries.
        split = true;
        if (!(level() instanceof ServerLevel level)) { return; }
        Warhead parent = warhead();
        // Children get 60% of the parent radius, never below 6. For example, a parent radius of 50
        // gives 30.
        int childRadius = Math.max(6, (int) (parent.radius() * 0.6));
        for (int i = 0; i < 3; i++) {
            // Three aims spaced 120° apart, each with up to 0.4 rad of jitter, 22–48 blocks from
            // the target.
            double angle = i * (Math.PI * 2 / 3) + random.nextDouble() * 0.4;
            double offset = 22 + random.nextDouble() * 26;
            Vec3 aim = target.add(Math.cos(angle) * offset, 0, Math.sin(angle) * offset);
            MissileEntity child = new MissileEntity(ModEntities.MISSILE.get(), level);
            child.setWarhead(parent);
            child.owner = this.owner;
            // A nonzero override turns off the corrupted show and the MIRV check for the child,
            // and detonate() uses this radius instead of the warhead's.
            child.radiusOverride = childRadius;
            child.split = true; // children don't split again
            child.aim(position(), aim, parent);
            // Overrides the flight time that aim() just computed: 40% of the parent's, at least 20
            // ticks. For example, 120 gives 48.
            child.flightTicks = Math.max(20, (int) (flightTicks * 0.4));
            child.setPos(getX(), getY(), getZ());
            level.addFreshEntity(child);
        }
        level.playSound(null, getX(), getY(), getZ(),
                ModSounds.WARHEAD_ARM.get(), SoundSource.BLOCKS, 6f, 0.7f);
        discard();
    }

    private Vec3 pointAt(float t) {
        // Corrupted pad rounds fly the stunt path instead; rail and strike rounds keep their arc.
        if (warhead().is(Warhead.Trait.CORRUPTED) && radiusOverride == 0 && launchDirection == null) {
            return stunted(t, orbitAt(t));
        }

        // The boost: climb straight up (or along the rail), blending onto the arc.
        if (age <= BOOST_TICKS) {
            // Lift grows with age²: at the last boost tick (24) the climb is 24²·0.055 ≈ 31.7
            // blocks.
            double lift = age * age * 0.055;
            Vec3 vertical = launchDirection == null ? start.add(0, lift, 0) : start.add(launchDirection.scale(lift));
            double blend = (double) age / BOOST_TICKS;
            // The squared blend keeps the first ticks near vertical. At age 6 the blend is 0.25,
            // so the arc's weight is only 0.0625. At age 24 the weight reaches 1, so the hand-off
            // to bezier(t) is continuous.
            return vertical.lerp(bezier(t), blend * blend);
        }
        return bezier(t);
    }

    /** The orbit stunt: climb high past the pad, cruise toward a point above the target, then dive onto it. */
    private Vec3 orbitAt(float t) {
        Vec3 horizontal = new Vec3(target.x - start.x, 0, target.z - start.z);
        Vec3 dir = horizontal.lengthSqr() < 1 ? new Vec3(1, 0, 0) : horizontal.normalize();
        Vec3 orbit = start.add(dir.scale(80)).add(0, ORBIT_HEIGHT, 0);
        Vec3 entry = target.subtract(dir.scale(ENTRY_OFFSET)).add(0, ENTRY_HEIGHT, 0);
        if (t < 0.40f) {
            double u = t / 0.40;
            // Height eases with u² but horizontal travel with u⁴, so the climb leaves nearly
            // straight up before it drifts toward the orbit point.
            double eased = u * u;
            return new Vec3(start.x + (orbit.x - start.x) * eased * eased,
                    start.y + (orbit.y - start.y) * eased,
                    start.z + (orbit.z - start.z) * eased * eased);
        }
        if (t < 0.55f) {
            // The cruise, from the top of the climb to above the entry point.
            double u = (t - 0.40) / 0.15;
            // The cruise ends 250 blocks above the entry point, which is ORBIT_HEIGHT above the
            // target.
            return orbit.lerp(entry.add(0, 250, 0), u);
        }
        // The plunge from the entry point onto the target, speeding up as it goes.
        double u = (t - 0.55) / 0.45;
        return t < 0.56f ? entry : entry.lerp(target, u * u * 0.6 + u * 0.4);
    }

    /** The orbit path with the stunt's deviations: the split twin's own descent, stunt 1's hop,
     *  stunt 0's spiral and stunt 2's jumps. */
    private Vec3 stunted(float t, Vec3 point) {
        int stunt = stunt();
        // After the split, the twin heads straight from the split point to its own target.
        if (twin && splitFrom != null && t >= splitT) {
            // The max(0.01, …) keeps the division finite when the split happens at the very end of
            // the flight.
            double u = (t - splitT) / Math.max(0.01, 1.0 - splitT);
            point = splitFrom.lerp(target, u * u * 0.6 + u * 0.4);
        }
        if (stunt == 1 && t > SPLIT_AT && t < SPLIT_AT + 0.1f) {
            // A hop upward just after the split.
            point = point.add(0, 70 * Math.sin(Math.PI * (t - SPLIT_AT) / 0.1), 0);
        } else if (stunt == 0 && t > 0.58f) {
            // A spiral that tightens onto the path on the way down.
            double u = (t - 0.58) / 0.42;
            // The spiral radius shrinks linearly from 70 to 0 between t = 0.58 and impact, turning
            // 0.35 rad per tick.
            double weave = 70 * (1 - u);
            double side = age * 0.35;
            point = point.add(Math.cos(side) * weave, 0, Math.sin(side) * weave);
        } else if (stunt == 2 && t > 0.58f && t < 0.97f && (age / 4) % 4 == 0) {
            // Periodic jumps off the true course by a pseudo-random offset derived from age and entity id.
            long seed = (long) (age / 16) * 31 + getId();
            // For a non-negative seed, each axis offset lies in −30…30.
            point = point.add((seed * 7919) % 61 - 30, 0, (seed * 104729) % 61 - 30);
        }
        return point;
    }

    private Vec3 bezier(float t) {
        double u = 1.0 - t;
        // The apex is the Bezier control point, not a point on the path. At t = 0.5 the height is
        // 0.25·start + 0.5·apex + 0.25·target, so with start and target at y 64 and the apex at
        // 264 the peak is at 164.
        return start.scale(u * u)
                .add(apex.scale(2 * u * t))
                .add(target.scale((double) t * t));
    }

    private void aimAlong(Vec3 velocity) {
        // Very small moves keep the previous heading, since atan2 of a near-zero vector has no
        // useful direction.
        if (velocity.lengthSqr() < 1.0E-6) {
            return;
        }
        double groundDistance = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        setYRot((float) (Mth.atan2(velocity.x, velocity.z) * (180.0 / Math.PI)));
        // Pitch is positive while rising, which matches the 90° nose-up set at launch.
        setXRot((float) (Mth.atan2(velocity.y, groundDistance) * (180.0 / Math.PI)));
        setDeltaMovement(velocity);
    }

    private void detonate() {
        if (level() instanceof ServerLevel level) {
            var ownerEntity = owner == null ? null : level.getEntity(owner);
            if (strike) {
                NuclearBlast.detonateStrike(level, position(), radiusOverride, ownerEntity, terrain);
            } else if (radiusOverride > 0) {
                NuclearBlast.detonate(level, position(), radiusOverride, ownerEntity);
            } else if (warhead().is(Warhead.Trait.CORRUPTED)) {
                // Corrupted rounds open their corruption zone instead.
                com.alletia.system.CorruptBlast.detonate(level, position(), warhead(), ownerEntity);
            } else {
                // The warhead's own blast.
                NuclearBlast.detonate(level, position(), warhead(), ownerEntity);
            }
        }
        discard();
    }

    private void drawTrail() {
        Vec3 velocity = position().subtract(xOld, yOld, zOld);
        // Below 0.01 blocks per tick the trail points straight up.
        Vec3 forward = velocity.lengthSqr() < 1.0E-4 ? new Vec3(0, 1, 0) : velocity.normalize();
        // Nozzle just behind the base, scaled to the round.
        double gap = WarheadShape.displayLength(warhead()) / 2.0 + 0.2;
        Vec3 nozzle = forward.scale(-gap);
        double tx = getX() + nozzle.x;
        double ty = getY() + nozzle.y;
        double tz = getZ() + nozzle.z;

        // Uses the client tick count, since age is advanced only on the server.
        boolean boosting = tickCount < 60;
        // The flame bursts from the nozzle back along the rocket axis; particle velocity is in blocks per tick.
        Vec3 backward = forward.scale(-0.9);
        int flames = boosting ? 5 : 3;
        for (int i = 0; i < flames; i++) {
            double jitter = 0.22;
            level().addParticle(com.alletia.registry.ModParticles.ROCKET_FLAME.get(),
                    tx + (random.nextDouble() - 0.5) * jitter,
                    ty + (random.nextDouble() - 0.5) * jitter,
                    tz + (random.nextDouble() - 0.5) * jitter,
                    backward.x + velocity.x * 0.6, backward.y + velocity.y * 0.6, backward.z + velocity.z * 0.6);
        }
        // Exhaust smoke along the last tick's path — denser during the boost.
        int smoke = boosting ? 4 : 2;
        for (int i = 0; i < smoke; i++) {
            double along = random.nextDouble();
            level().addParticle(com.alletia.registry.ModParticles.EXHAUST_SMOKE.get(),
                    tx - velocity.x * along + (random.nextDouble() - 0.5) * 0.6,
                    ty - velocity.y * along + (random.nextDouble() - 0.5) * 0.6,
                    tz - velocity.z * along + (random.nextDouble() - 0.5) * 0.6,
                    backward.x * 0.08, 0.01 + backward.y * 0.08, backward.z * 0.08);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel serverLevel, DamageSource source, float amount) {
        return false; // indestructible mid-flight
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Corrupted rounds render out to 2048 blocks, others to 256.
        double range = warhead().is(Warhead.Trait.CORRUPTED) ? 2048.0 : 256.0;
        // The argument is already squared, so it is compared with range². For 2048 that is
        // 4194304.
        return distance < range * range;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        readNuclear(com.alletia.Nbt.read(input));
    }

    protected void readNuclear(CompoundTag tag) {
        this.start = readVec(tag, "Start");
        this.apex = readVec(tag, "Apex");
        this.target = readVec(tag, "Target");
        this.age = com.alletia.Nbt.getInt(tag, "Age");
        // The floor of 1 keeps age / flightTicks in tick() from dividing by zero when the key is
        // missing or zero.
        this.flightTicks = Math.max(1, com.alletia.Nbt.getInt(tag, "FlightTicks"));
        this.radiusOverride = com.alletia.Nbt.getInt(tag, "RadiusOverride");
        this.split = com.alletia.Nbt.getBoolean(tag, "Split");
        this.strike = com.alletia.Nbt.getBoolean(tag, "Strike");
        // Stored inverted as Intact, so the tag holds true only when terrain damage is turned off.
        this.terrain = !com.alletia.Nbt.getBoolean(tag, "Intact");
        this.entityData.set(WARHEAD, com.alletia.Nbt.getString(tag, "Warhead"));
        this.owner = com.alletia.Nbt.getUUID(tag, "Owner");
        // Only rail and strike rounds save a launch direction, so pad rounds load with null and
        // keep the vertical boost.
        this.launchDirection = tag.contains("LaunchDirection") ? readVec(tag, "LaunchDirection") : null;
        this.twin = com.alletia.Nbt.getBoolean(tag, "Twin");
        this.splitFrom = tag.contains("SplitFrom") ? readVec(tag, "SplitFrom") : null;
        this.splitT = com.alletia.Nbt.getFloat(tag, "SplitT");
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        writeNuclear(tag);
        com.alletia.Nbt.write(output, tag);
    }

    protected void writeNuclear(CompoundTag tag) {
        writeVec(tag, "Start", start);
        writeVec(tag, "Apex", apex);
        writeVec(tag, "Target", target);
        tag.putInt("Age", age);
        tag.putInt("FlightTicks", flightTicks);
        tag.putInt("RadiusOverride", radiusOverride);
        tag.putBoolean("Split", split);
        tag.putBoolean("Strike", strike);
        tag.putBoolean("Intact", !terrain);
        tag.putString("Warhead", entityData.get(WARHEAD));
        if (owner != null) {
            com.alletia.Nbt.putUUID(tag, "Owner", owner);
        }
        if (launchDirection != null) {
            writeVec(tag, "LaunchDirection", launchDirection);
        }
        tag.putBoolean("Twin", twin);
        tag.putFloat("SplitT", splitT);
        if (splitFrom != null) {
            writeVec(tag, "SplitFrom", splitFrom);
        }
    }

    private static Vec3 readVec(CompoundTag tag, String key) {
        CompoundTag v = com.alletia.Nbt.getCompound(tag, key);
        return new Vec3(com.alletia.Nbt.getDouble(v, "X"), com.alletia.Nbt.getDouble(v, "Y"), com.alletia.Nbt.getDouble(v, "Z"));
    }

    private static void writeVec(CompoundTag tag, String key, Vec3 vec) {
        CompoundTag v = new CompoundTag();
        v.putDouble("X", vec.x);
        v.putDouble("Y", vec.y);
        v.putDouble("Z", vec.z);
        tag.put(key, v);
    }

    public int flightTicks() {
        return flightTicks;
    }

    public Vec3 targetPoint() {
        return target;
    }
}
