// Stand-in of Minecraft's client: a fixed, one-shot (or looping) sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Copies each constructor argument into its field; forUI sets a non-looping, undelayed,
 * unattenuated UI sound relative to the listener.
 */
public class SimpleSoundInstance extends AbstractSoundInstance {

    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, SoundInstance.Attenuation attenuation,
                               double x, double y, double z, boolean relative) {
        super(location, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    /** A user-interface sound: heard at the listener, not attenuated. */
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event.location(), SoundSource.UI, volume, pitch, SoundInstance.createUnseededRandom(),
                false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }
}
