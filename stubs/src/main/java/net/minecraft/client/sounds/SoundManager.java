// Stand-in of Minecraft's client: the sound engine, headless: records what plays and ticks tickable sounds.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    /** Everything ever played, in order. */
    private final List<SoundInstance> played = new ArrayList<>();
    /** Tickable sounds still playing. */
    private final List<TickableSoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound == null) return;
        sound.resolve(this);
        played.add(sound);
        if (sound instanceof TickableSoundInstance tickable && !tickable.isStopped()) {
            tickable.tick();
            if (!tickable.isStopped()) playing.add(tickable);
        }
    }

    /** Whether a sound is still playing: a tickable sound until it stops. */
    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Each client tick: updates the tickable sounds and drops the stopped ones. */
    public void tick(boolean paused) {
        if (paused) return;
        for (TickableSoundInstance sound : new ArrayList<>(playing)) {
            if (!sound.isStopped()) sound.tick();
            if (sound.isStopped()) playing.remove(sound);
        }
    }

    /** What was played so far (headless record). */
    public List<SoundInstance> played() {
        return Collections.unmodifiableList(played);
    }
}
