// Stand-in of Minecraft's client: the player's settings (the few the game and the mod read).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.server.level.ParticleStatus;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYBOARD, 87, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYBOARD, 65, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYBOARD, 83, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYBOARD, 68, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYBOARD, 32, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYBOARD, 340, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYBOARD, 294, KeyMapping.Category.MISC);
    /** Every key mapping shown in the controls screen: the vanilla ones and those mods registered. */
    public KeyMapping[] keyMappings;
    private int modKeys;

    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("particles", ParticleStatus.ALL);
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("maxFps", 120);
    /** 0 = as large as the window allows. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("guiScale", 0);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        refreshKeyMappings();
    }

    /** Adds the key mappings mods registered since the last call to {@link #keyMappings}. */
    public void refreshKeyMappings() {
        if (keyMappings != null && KeyMappingHelper.registered().size() == modKeys) return;
        modKeys = KeyMappingHelper.registered().size();
        // Only nine vanilla mappings are listed here, whereas Minecraft's list holds every vanilla
        // binding (inventory, chat, hotbar slots and more).
        List<KeyMapping> all = new ArrayList<>(Arrays.asList(keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift,
                keyAttack, keyUse, keyTogglePerspective));
        for (KeyMapping k : KeyMappingHelper.registered()) if (!all.contains(k)) all.add(k);
        keyMappings = all.toArray(new KeyMapping[0]);
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    /**
     * This stub returns just the option's value, whereas Minecraft also caps it by the server's
     * view distance when the server has sent one.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
