package com.alletia.vehicle;

import com.alletia.entity.ShellEntity;
import com.alletia.registry.ModEntities;
import com.alletia.registry.ModItems;
import com.alletia.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Rocket artillery (MLRS): the wheeled carrier ({@link ArtilleryEntity}'s chassis and gun) with a
 * 12-tube launcher. One trigger fires a SALVO — twelve rockets, 3 ticks apart — and the launcher
 * reloads for fifteen seconds.
 */
public class RocketArtilleryEntity extends ArtilleryEntity {

    /** Rockets launched per salvo. */
    public static final int SALVO = 12;
    /** Ticks between salvo rockets. */
    public static final int SALVO_GAP = 3;
    /** Reload time of the launcher in ticks. */
    public static final int POD_RELOAD_TICKS = 300;
    /** Spread in degrees either side of the aim. */
    private static final double SPREAD = 1.6;

    private int salvoLeft;
    @Nullable
    private Player salvoGunner;

    public RocketArtilleryEntity(EntityType<? extends RocketArtilleryEntity> type, Level level) {
        super(type, level);
    }

    public static RocketArtilleryEntity create(Level level, Vec3 at, float yaw) {
        RocketArtilleryEntity mlrs = new RocketArtilleryEntity(ModEntities.ROCKET_ARTILLERY.get(), level);
        mlrs.setPos(at.x, at.y, at.z);
        mlrs.setYRot(yaw);
        // The aim starts along the body's heading.
        mlrs.aimYaw = yaw;
        return mlrs;
    }

    @Override
    protected Item item() {
        return ModItems.ROCKET_ARTILLERY.get();
    }

    @Override
    public int reloadTicks() {
        // 300 ticks is fifteen seconds at 20 ticks per second.
        return POD_RELOAD_TICKS;
    }

    @Override
    public Vec3 muzzle() {
        return localToWorld(VehicleGeometry.artilleryMuzzle(traverse(), elevation(), 4.4));
    }

    /** Rockets left in the current salvo. */
    public int salvoLeft() {
        return salvoLeft;
    }

    /** Opens a salvo instead of firing once: the first rocket leaves now, the rest ride the tick. */
    @Override
    public boolean fire(@Nullable Player gunner) {
        // No new salvo opens while one is still running. super.fire decides whether the first
        // rocket goes, so only eleven remain afterwards.
        if (salvoLeft > 0 || !super.fire(gunner)) {
            return false;
        }
        salvoLeft = SALVO - 1;
        salvoGunner = gunner;
        return true;
    }

    @Override
    protected void serverTick() {
        super.serverTick();
        // Follow-ups are aligned to tickCount, so the first one comes 1 to 3 ticks after the
        // trigger. The eleven together span about 33 ticks.
        if (salvoLeft > 0 && tickCount % SALVO_GAP == 0
                && level() instanceof ServerLevel server) {
            salvoLeft--;
            // A refused round ends the salvo.
            if (!fireRound(server, salvoGunner)) {
                // Once one rocket is refused, none of the rest of the salvo is tried.
                salvoLeft = 0;
            }
        }
    }

    @Override
    protected ShellEntity round(ServerLevel server, Vec3 muzzle, Vec3 velocity, @Nullable Player gunner) {
        return ShellEntity.rocket(server, muzzle, velocity, gunner, 4.0F);
    }

    /** Each rocket leaves the rack at its own bearing inside a cone — a salvo, not a train. */
    @Override
    protected Vec3 scatter(Vec3 velocity) {
        // Yaw scatters up to ±1.6°. The pitch term scales the speed by up to ±1.6%.
        double yaw = Math.toRadians((random.nextDouble() * 2 - 1) * SPREAD);
        double pitch = (random.nextDouble() * 2 - 1) * SPREAD * 0.01;
        return velocity.yRot((float) yaw).scale(1 + pitch); // pitch as a speed nudge
    }

    @Override
    protected void muzzleBlast(ServerLevel server, Vec3 muzzle, Vec3 velocity) {
        // Ignition sound, back-blast smoke and flame behind the rack, a puff at the muzzle.
        playAt(ModSounds.LAUNCHER_IGNITION.get(), 4.0F, 1.6F + random.nextFloat() * 0.3F);
        // Smoke gathers 3 blocks behind the muzzle, against the flight direction. Flame appears
        // 1.8 blocks behind.
        Vec3 back = velocity.normalize().scale(-3.0);
        server.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                muzzle.x + back.x, muzzle.y + back.y, muzzle.z + back.z, 8, 0.6, 0.3, 0.6, 0.03);
        server.sendParticles(ParticleTypes.FLAME,
                muzzle.x + back.x * 0.6, muzzle.y + back.y * 0.6, muzzle.z + back.z * 0.6,
                10, 0.2, 0.2, 0.2, 0.08);
        server.sendParticles(ParticleTypes.CLOUD, muzzle.x, muzzle.y, muzzle.z, 4, 0.2, 0.2, 0.2, 0.02);
    }
}
