/*
 * Runs an orbital strike as a server-side state machine over the six phase constants, advanced by
 * tick. DESCEND eases down to the hover height and OPEN waits for the wings. LASER paints the
 * target with particles, FIRE launches the configured number of missiles one every six ticks,
 * CLOSE waits again and ASCEND climbs until removal. Phase and ticks-in-phase are synced so the
 * client can animate the wings through wingsOpen; every phase change goes through next, which
 * resets the counter. Target, missile count, owner and phase state persist through the save
 * methods.
 */
package com.alletia.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.NuclearConfig;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The orbital strike satellite. It descends over its target, opens its wings,
 * paints the target with a laser, fires a salvo of missiles around it, then
 * closes up and climbs away. It takes no damage.
 */
public class StrikeSatelliteEntity extends Entity {

    /**
     * Phases in the order tick moves through them; any value outside 0 to 4 runs the ASCEND
     * branch.
     */
    public static final int DESCEND = 0;
    public static final int OPEN = 1;
    public static final int LASER = 2;
    public static final int FIRE = 3;
    public static final int CLOSE = 4;
    public static final int ASCEND = 5;

    /**
     * Height above the top face of the target block at which the satellite stops descending.
     */
    public static final int HOVER_HEIGHT = 60;
    /**
     * Duration of the OPEN and CLOSE phases, and the span over which wingsOpen sweeps from 0 to 1.
     */
    public static final int WING_TICKS = 30;

    /**
     * Ticks the laser shows before firing starts.
     */
    private static final int LASER_TICKS = 60;
    /** ticks between the missiles of a salvo */
    private static final int MISSILE_GAP = 6;
    /** pause between the last missile and the wings closing */
    private static final int SETTLE_TICKS = 40;
    /** how long the climb out lasts before the satellite is removed */
    private static final int ASCEND_TICKS = 120;
    /** height above the hover point at which the satellite appears */
    private static final double DESCENT = 120d;

    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(StrikeSatelliteEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE_TICKS =
            SynchedEntityData.defineId(StrikeSatelliteEntity.class, EntityDataSerializers.INT);

    /**
     * Block the strike is centred on, stored immutable.
     */
    private BlockPos target = BlockPos.ZERO;
    /**
     * Missiles launched so far; it is also the index that places the next one in the fan.
     */
    private int fired;
    @Nullable
    private UUID owner;

    public StrikeSatelliteEntity(EntityType<? extends StrikeSatelliteEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        // Does not stop blocks being placed inside its box.
        this.blocksBuilding = false;
    }

    /**
     * Returns the satellite without adding it; the caller spawns it.
     */
    public static StrikeSatelliteEntity summon(ServerLevel level, BlockPos target, @Nullable UUID owner) {
        StrikeSatelliteEntity satellite = new StrikeSatelliteEntity(ModEntities.STRIKE_SATELLITE.get(), level);
        satellite.target = target.immutable();
        satellite.owner = owner;
        // Starts centred over the block, DESCENT above hover; a target at (0, 64, 0) gives a start
        // at y 245 and a hover at y 125.
        satellite.setPos(target.getX() + 0.5, satellite.hoverY() + DESCENT, target.getZ() + 0.5);
        return satellite;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(PHASE, DESCEND);
        builder.define(PHASE_TICKS, 0);
    }

    public int phase() {
        return entityData.get(PHASE);
    }

    public int phaseTicks() {
        return entityData.get(PHASE_TICKS);
    }

    /** 1 = fully open. */
    public float wingsOpen(float partial) {
        // Fraction of WING_TICKS elapsed in the current phase, smoothed by partial ticks; 15 ticks
        // into OPEN gives 0.5 open, and 15 ticks into CLOSE gives 0.5 still open.
        float t = Mth.clamp((phaseTicks() + partial) / (float) WING_TICKS, 0f, 1f);
        return switch (phase()) {
            case OPEN -> t;
            case LASER, FIRE -> 1f;
            case CLOSE -> 1f - t;
            default -> 0f;
        };
    }

    public BlockPos target() {
        return target;
    }

    private double hoverY() {
        return target.getY() + 1d + HOVER_HEIGHT;
    }

    private Vec3 aimPoint() {
        return new Vec3(target.getX() + 0.5, target.getY() + 1d, target.getZ() + 0.5);
    }

    @Override
    public void tick() {
        super.tick();
        // All phase logic runs on the server; clients only read the synced phase and counter.
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        // The counter is bumped before the switch, so the first tick of a phase sees 1.
        int ticks = phaseTicks() + 1;
        entityData.set(PHASE_TICKS, ticks);

        switch (phase()) {
            case DESCEND -> {
                double remaining = getY() - hoverY();
                // Descends 6% of the remaining height per tick, at least 0.15 and never past the
                // hover point; from 120 above, the first step is 7.2, and within 0.2 it snaps and
                // opens.
                double step = Math.max(0.15, remaining * 0.06);
                if (remaining <= 0.2) {
                    setPos(getX(), hoverY(), getZ());
                    next(OPEN);
                } else {
                    setPos(getX(), getY() - Math.min(step, remaining), getZ());
                }
            }
            case OPEN -> {
                // The siren sounds as the wings finish opening.
                if (ticks >= WING_TICKS) {
                    server.playSound(null, getX(), getY(), getZ(), ModSounds.LAUNCHER_SIREN.get(),
                            SoundSource.HOSTILE, 8f, 1.6f);
                    next(LASER);
                }
            }
            case LASER -> {
                laser(server);
                if (ticks >= LASER_TICKS) {
                    next(FIRE);
                }
            }
            case FIRE -> {
                int missiles = NuclearConfig.number(NuclearConfig.ORBITAL_MISSILES);
                // One missile on phase ticks 1, 7, 13 and so on; with 5 missiles the last leaves
                // at tick 25.
                if (fired < missiles && ticks % MISSILE_GAP == 1) {
                    fire(server, fired++);
                }
                // Closes once every missile is out and the tick reaches missiles times 6 plus 40,
                // which is tick 70 for 5; the config is read every tick, so a mid-salvo change
                // moves both limits.
                if (fired >= missiles && ticks >= missiles * MISSILE_GAP + SETTLE_TICKS) {
                    next(CLOSE);
                }
            }
            case CLOSE -> {
                if (ticks >= WING_TICKS) {
                    next(ASCEND);
                }
            }
            default -> {
                // The climb speeds up with the tick count: 0.24 on the first ASCEND tick and 5.0
                // on the 120th, when the entity is removed.
                setPos(getX(), getY() + 0.2 + ticks * 0.04, getZ());
                if (ticks >= ASCEND_TICKS) {
                    discard();
                }
            }
        }
    }

    /**
     * The counter is reset with the phase so each phase times itself from zero.
     */
    private void next(int phase) {
        entityData.set(PHASE, phase);
        entityData.set(PHASE_TICKS, 0);
    }

    /** The beam: a dense column of red dust down to the aim point. */
    private void laser(ServerLevel server) {
        // The beam starts just under the satellite's position.
        Vec3 from = position().add(0, -1.2, 0);
        Vec3 to = aimPoint();
        double length = from.distanceTo(to);
        DustParticleOptions red = Compat.dust(1f, 0.05f, 0.05f, 1.6f);
        // One particle per 0.8 blocks of beam, about 75 for a 60-block beam, every tick of the
        // laser phase.
        for (double d = 0; d < length; d += 0.8) {
            Vec3 p = from.lerp(to, d / length);
            server.sendParticles(red, p.x, p.y, p.z, 1, 0.03, 0.03, 0.03, 0);
        }
        // the glow where it lands
        server.sendParticles(red, to.x, to.y + 0.1, to.z, 12, 0.6, 0.05, 0.6, 0);
        // Countdown siren on the first tick of each second of the laser phase: ticks 1, 21 and 41.
        if (phaseTicks() % 20 == 1) {
            server.playSound(null, to.x, to.y, to.z, ModSounds.COUNTDOWN_SIREN.get(), SoundSource.HOSTILE,
                    4f, 1.8f);
        }
    }

    private void fire(ServerLevel server, int index) {
        int radius = NuclearConfig.number(NuclearConfig.ORBITAL_POWER);
        // a deterministic fan around the aim point, so the salvo reads as a pattern
        double angle = index * 2.39996; // golden angle, radians
        // Missile n lands at n times about 137.5 degrees, 0.9 times radius times the square root
        // of n from the aim point; the first hits the centre and, with radius 10, the second lands
        // 9 blocks out and the fifth 18.
        double spread = index == 0 ? 0 : radius * 0.9 * Math.sqrt(index);
        Vec3 aim = aimPoint().add(Math.cos(angle) * spread, 0, Math.sin(angle) * spread);
        // put the impact on land, not in the air above it
        BlockPos ground = server.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.containing(aim));
        aim = new Vec3(aim.x, ground.getY(), aim.z);
        // Each missile leaves 1.5 blocks out from the satellite toward its impact direction and
        // 1.5 below it.
        Vec3 from = position().add(Math.cos(angle) * 1.5, -1.5, Math.sin(angle) * 1.5);
        server.addFreshEntity(MissileEntity.strike(server, from, aim, radius,
                NuclearConfig.flag(NuclearConfig.ORBITAL_TERRAIN), owner));
        server.playSound(null, getX(), getY(), getZ(), ModSounds.MISSILE_FLIGHT.get(), SoundSource.HOSTILE, 6f, 1.4f);
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 512d * 512d;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        readNuclear(Nbt.read(input));
    }

    protected void readNuclear(CompoundTag nbt) {
        target = new BlockPos(Nbt.getInt(nbt, "TargetX"), Nbt.getInt(nbt, "TargetY"), Nbt.getInt(nbt, "TargetZ"));
        fired = Nbt.getInt(nbt, "Fired");
        owner = Nbt.getUUID(nbt, "Owner");
        // Phase and counter are restored with the fired count, so a reloaded strike resumes
        // mid-salvo without refiring missiles.
        entityData.set(PHASE, Nbt.getInt(nbt, "Phase"));
        entityData.set(PHASE_TICKS, Nbt.getInt(nbt, "PhaseTicks"));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag tag = new CompoundTag();
        writeNuclear(tag);
        Nbt.write(output, tag);
    }

    protected void writeNuclear(CompoundTag tag) {
        tag.putInt("TargetX", target.getX());
        tag.putInt("TargetY", target.getY());
        tag.putInt("TargetZ", target.getZ());
        tag.putInt("Fired", fired);
        if (owner != null) {
            Nbt.putUUID(tag, "Owner", owner);
        }
        tag.putInt("Phase", phase());
        tag.putInt("PhaseTicks", phaseTicks());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
