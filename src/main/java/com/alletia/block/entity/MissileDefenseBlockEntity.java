/*
 * Tracks incoming threats and shoots down the nearest one. On the server, tickServer counts the
 * reload down and every fourth tick scans a box around the block for threats accepted by isThreat.
 * Each UUID not seen before raises one warning through warn. When the reload is zero and the
 * horizontally closest threat is within intercept reach, intercept removes that threat and
 * restarts the reload. Only the reload is saved, so the sweep phase and the set of warned threats
 * start over after a load.
 */
package com.alletia.block.entity;

import com.alletia.Compat;
import com.alletia.Nbt;
import com.alletia.block.MissileDefenseBlock;
import com.alletia.entity.FallingBombEntity;
import com.alletia.entity.HeavyRocketEntity;
import com.alletia.entity.MissileEntity;
import com.alletia.registry.ModBlockEntities;
import com.alletia.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A missile defense battery. It watches a wide box around itself and raises an alert for each new threat it
 * detects; when the closest threat comes within intercept reach it fires, destroying the target in an airburst.
 *
 * Sweeps once every few ticks.
 */
public class MissileDefenseBlockEntity extends BlockEntity {
    /** Horizontal radar reach in blocks. */
    public static final int RADAR_RANGE = 160;
    /**
     * Compared with squared horizontal distance only, so height is ignored: a threat 50 blocks out
     * and 300 blocks up is still in reach.
     */
    public static final int INTERCEPT_RANGE = 72;
    /** Ticks between interceptors - it has to reload. */
    public static final int RELOAD_TICKS = 100;

    /**
     * A sweep runs only when age is a multiple of this value.
     */
    private static final int SWEEP_TICKS = 4;

    /**
     * Ticks left before the next shot; zero means ready.
     */
    private int reload;
    private int age;
    /**
     * UUIDs already warned about, so each threat raises one alert rather than one per sweep.
     */
    private final Set<UUID> tracked = new HashSet<>();

    public MissileDefenseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MISSILE_DEFENSE.get(), pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        tag.putInt("Reload", reload);
        Nbt.write(output, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        reload = Nbt.getInt(Nbt.read(input), "Reload");
    }

    /**
     * Whether an entity is something the defense will shoot at. Missiles and heavy rockets count once they
     * are descending; falling bombs always count.
     */
    public static boolean isThreat(Entity entity) {
        if (!entity.isAlive()) return false;
        if (entity instanceof FallingBombEntity) return true;
        // yo is the previous tick's Y, so a missile that is climbing or level is ignored until it
        // starts to fall.
        return (entity instanceof MissileEntity || entity instanceof HeavyRocketEntity) && entity.getY() < entity.yo;
    }

    public void tickServer() {
        if (!(level instanceof ServerLevel server)) return;

        // The pre-decrement makes setReady run once, on the tick the reload reaches zero.
        if (reload > 0 && --reload == 0) MissileDefenseBlock.setReady(server, worldPosition, true);

        // Pre-increment puts the first sweep on the fourth tick after age starts at zero.
        if (++age % SWEEP_TICKS != 0) return;

        Vec3 centre = Vec3.atCenterOf(worldPosition);
        // Horizontally 160 blocks each way, vertically 384 below and 640 above the centre.
        AABB box = new AABB(centre.x - RADAR_RANGE, centre.y - RADAR_RANGE * 2.4, centre.z - RADAR_RANGE,
            centre.x + RADAR_RANGE, centre.y + RADAR_RANGE * 4.0, centre.z + RADAR_RANGE);
        List<Entity> threats = new ArrayList<>();
        threats.addAll(server.getEntitiesOfClass(MissileEntity.class, box, MissileDefenseBlockEntity::isThreat));
        threats.addAll(server.getEntitiesOfClass(HeavyRocketEntity.class, box, MissileDefenseBlockEntity::isThreat));
        threats.addAll(server.getEntitiesOfClass(FallingBombEntity.class, box, MissileDefenseBlockEntity::isThreat));

        Entity closest = null;
        double best = Double.MAX_VALUE;
        for (Entity threat : threats) {
            // Set.add is true only for a new UUID, and every threat found in range is still a
            // candidate for the closest one.
            if (tracked.add(threat.getUUID())) warn(server);
            // Squared horizontal distance; the closest threat is chosen by ground distance, not 3D
            // distance.
            double flat = (threat.getX() - centre.x) * (threat.getX() - centre.x)
                + (threat.getZ() - centre.z) * (threat.getZ() - centre.z);
            if (flat < best) {
                best = flat;
                closest = threat;
            }
        }
        // Clearing forgets every track, so threats still in range are warned about again on the
        // next sweep.
        if (tracked.size() > 64) tracked.clear();   // forget old tracks once the set grows large

        // Example: best 5000 is within 72 × 72 = 5184 and fires; best 5200 does not.
        if (closest == null || reload != 0 || best > (double) INTERCEPT_RANGE * INTERCEPT_RANGE) return;
        intercept(server, centre, closest);
    }

    private void warn(ServerLevel server) {
        AirRaidSirenBlockEntity.alert(server, worldPosition);
        server.playSound(null, worldPosition, ModSounds.TERMINAL_BEEP.get(), SoundSource.BLOCKS, 2.0F, 1.6F);
        for (ServerPlayer player : server.players()) {
            // Players closer than 96 blocks, compared in squared form.
            if (player.distanceToSqr(Vec3.atCenterOf(worldPosition)) < 96.0 * 96.0) {
                Compat.message(player, Component.translatable("message.alletia.missile_detected"), true);
            }
        }
    }

    /** Fires an interceptor that air-bursts on the target. Returns whether it launched. */
    public boolean intercept(ServerLevel server, Vec3 centre, Entity threat) {
        Vec3 from = centre.add(0.0, 0.8, 0.0);
        Vec3 to = threat.position();
        Vec3 step = to.subtract(from);
        // About one point per 1.5 blocks, kept between 4 and 80: 60 blocks gives 40 points, 200
        // blocks gives 80.
        int points = Math.max(4, Math.min(80, (int) (step.length() / 1.5)));
        // Uses <= so both the launcher end and the target end get a particle; the first three
        // points near the launcher also show flame.
        for (int i = 0; i <= points; i++) {
            Vec3 at = from.add(step.scale((double) i / points));
            server.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0.0);
            if (i < 3) server.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 2, 0.1, 0.1, 0.1, 0.02);
        }

        // The interceptor bursting at the target.
        server.sendParticles(ParticleTypes.EXPLOSION_EMITTER, to.x, to.y, to.z, 1, 0.0, 0.0, 0.0, 0.0);
        server.sendParticles(ParticleTypes.LARGE_SMOKE, to.x, to.y, to.z, 30, 1.5, 1.5, 1.5, 0.05);
        server.playSound(null, worldPosition, ModSounds.MISSILE_LAUNCH.get(), SoundSource.BLOCKS, 4.0F, 0.6F);
        server.playSound(null, to.x, to.y, to.z, ModSounds.DEBRIS_IMPACT.get(), SoundSource.BLOCKS, 16.0F, 1.2F);

        // The threat entity is removed from the world.
        threat.discard();
        // Starting the reload here stops tickServer from firing again until it counts back down to
        // zero.
        reload = RELOAD_TICKS;
        MissileDefenseBlock.setReady(server, worldPosition, false);
        for (ServerPlayer player : server.players()) {
            if (player.distanceToSqr(centre) < 96.0 * 96.0) {
                Compat.message(player, Component.translatable("message.alletia.missile_intercepted"), true);
            }
        }
        setChanged();
        return true;
    }

    public boolean ready() { return reload == 0; }
}
