/*
 * Wraps another sound instance and forwards every query to it unchanged except volume and pitch,
 * which are the original's values multiplied by this record's factors; position, looping,
 * attenuation and the rest therefore still follow the original.
 */
package com.alletia.client.fx;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * A sound played in place of {@code original} while deafened: everything is the original's, with
 * its volume and pitch scaled by the given factors.
 */
record MuffledSound(SoundInstance original, float volume, float pitch) implements SoundInstance {

    @Override
    public Identifier getIdentifier() {
        return original.getIdentifier();
    }

    @Override
    public WeighedSoundEvents resolve(SoundManager soundManager) {
        // Resolution is forwarded, so the original holds the chosen sound that getSound then reads
        // back.
        return original.resolve(soundManager);
    }

    @Override
    public Sound getSound() {
        return original.getSound();
    }

    @Override
    public SoundSource getSource() {
        return original.getSource();
    }

    @Override
    public boolean isLooping() {
        return original.isLooping();
    }

    @Override
    public boolean isRelative() {
        return original.isRelative();
    }

    @Override
    public int getDelay() {
        return original.getDelay();
    }

    @Override
    public float getVolume() {
        // Scales rather than replaces: an original volume of 0.8 with a factor of 0.25 plays at
        // 0.2.
        return original.getVolume() * volume;
    }

    @Override
    public float getPitch() {
        // Likewise multiplied: an original pitch of 1.2 with a factor of 0.5 gives 0.6.
        return original.getPitch() * pitch;
    }

    @Override
    public double getX() {
        return original.getX();
    }

    @Override
    public double getY() {
        return original.getY();
    }

    @Override
    public double getZ() {
        return original.getZ();
    }

    @Override
    public Attenuation getAttenuation() {
        return original.getAttenuation();
    }

    @Override
    public boolean canStartSilent() {
        return original.canStartSilent();
    }
}
