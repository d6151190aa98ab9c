package com.alletia.client.vehicle;

import com.alletia.registry.ModSounds;
import com.alletia.vehicle.AbstractVehicle;
import com.alletia.vehicle.BomberEntity;
import com.alletia.vehicle.GroundVehicleEntity;
import com.alletia.vehicle.TankEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * Engine sounds for vehicles, played as their own looping sound instances.
 * <p>
 * One looping instance per engine, started within earshot and left to retune itself: the volume
 * tracks the throttle, louder for bombers than for ground vehicles, and the pitch climbs with it.
 * EMP'd vehicles drop to a near-silent idle.
 */
public final class VehicleSounds {

    /**
     * One looping sound per vehicle, keyed by entity id; an id stays here until its sound stops,
     * so a vehicle never gets a second instance while one is still playing.
     */
    private static final Map<Integer, EngineSound> PLAYING = new HashMap<>();
    private static final double EARSHOT = 96;

    private VehicleSounds() {}

    public static void onClientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            // Ids only mean something within one level, so the map is emptied when there is no
            // level or player. Otherwise an old id could block a new vehicle's sound.
            PLAYING.clear();
            return;
        }
        // Dropping stopped sounds, and sounds the sound manager no longer plays, lets a vehicle
        // that comes back within earshot get a fresh instance on a later scan.
        PLAYING.values().removeIf(sound -> sound.isStopped()
                || !minecraft.getSoundManager().isActive(sound));
        // New vehicles are only looked for every 10 game ticks. Sounds already playing still
        // update every tick through their own tick().
        if (minecraft.level.getGameTime() % 10 != 0) return;

        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof AbstractVehicle vehicle) || PLAYING.containsKey(vehicle.getId()))
                continue;
            if (vehicle.distanceToSqr(minecraft.player) >= EARSHOT * EARSHOT) continue;
            EngineSound sound = new EngineSound(vehicle);
            PLAYING.put(vehicle.getId(), sound);
            minecraft.getSoundManager().play(sound);
        }
    }

    private static final class EngineSound extends AbstractTickableSoundInstance {

        private final AbstractVehicle vehicle;

        EngineSound(AbstractVehicle vehicle) {
            super(soundOf(vehicle), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.vehicle = vehicle;
            this.looping = true;
            this.delay = 0;
            // Starts almost silent and is faded up by tick(); canStartSilent lets it begin playing
            // at this volume.
            this.volume = 0.01f;
            this.x = vehicle.getX();
            this.y = vehicle.getY();
            this.z = vehicle.getZ();
        }

        private static SoundEvent soundOf(AbstractVehicle vehicle) {
            if (vehicle instanceof BomberEntity) return ModSounds.BOMBER_ENGINE.get();
            if (vehicle instanceof TankEntity) return ModSounds.TURBINE_ENGINE.get();
            return ModSounds.DIESEL_ENGINE.get();
        }

        @Override
        public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            if (vehicle.isRemoved() || minecraft.player == null
                    || vehicle.distanceToSqr(minecraft.player) > EARSHOT * EARSHOT * 1.2) {
                stop();
                return;
            }
            x = vehicle.getX();
            y = vehicle.getY() + 1;
            z = vehicle.getZ();

            // Bombers follow their throttle; ground vehicles follow their speed and fall
            // silent without a crew.
            float loudness;
            float pitch;
            if (vehicle instanceof BomberEntity bomber) {
                loudness = 0.25f + bomber.throttle() * 0.75f;
                pitch = 0.60f + bomber.throttle() * 0.55f;
            } else if (vehicle instanceof GroundVehicleEntity ground) {
                // A speed of 0.5 or more counts as full throttle. A speed of 0.25 gives 0.5, which
                // means loudness 0.675 and pitch 1.05.
                float throttle = Math.min(1f, Math.abs(ground.speed()) / 0.5f);
                boolean running = !vehicle.getPassengers().isEmpty();
                loudness = running ? 0.35f + throttle * 0.65f : 0;
                pitch = 0.75f + throttle * 0.60f;
            } else {
                loudness = 0;
                pitch = 1f;
            }
            // An EMP cuts loudness to a tenth but does not stop the loop.
            if (vehicle.empTicks() > 0) loudness *= 0.1f;
            // Each tick moves a fifth of the way to the target, so changes fade in and out. The
            // 0.001 floor keeps the volume above zero. A bomber at full throttle aims for 1.0 × 3
            // = 3.0.
            volume = Mth.lerp(0.2f, volume,
                    Math.max(0.001f, loudness * (vehicle instanceof BomberEntity ? 3f : 1.4f)));
            this.pitch = Mth.lerp(0.2f, this.pitch, pitch);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
