// Stand-in of Minecraft's client: the sounds a sound event can pick from; headless, one per event.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;

public class WeighedSoundEvents {
    private final Sound sound;

    public WeighedSoundEvents(Identifier location) {
        this.sound = new Sound(location);
    }

    public Sound getSound() {
        return sound;
    }
}
