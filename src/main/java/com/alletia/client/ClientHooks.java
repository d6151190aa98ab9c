package com.alletia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.alletia.client.fx.BlastEffects;
import com.alletia.client.fx.CorruptEffects;
import com.alletia.client.fx.CorruptMissileFx;
import com.alletia.client.fx.TsunamiEffects;
import com.alletia.client.launcher.LauncherCamera;
import com.alletia.client.vehicle.VehicleHud;
import com.alletia.client.vehicle.VehicleInput;
import com.alletia.client.vehicle.VehicleKeys;
import com.alletia.client.vehicle.VehicleSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.phys.Vec3;

/**
 * Client entry points for the render/sound host hooks. Each method fans out to the per-system
 * client singletons.
 */
public final class ClientHooks {
    private ClientHooks() {}

    /** Client tick, head: drain cinematic key presses, then drive the vehicle input. */
    public static void clientTickStart() {
        Minecraft mc = Minecraft.getInstance();
        while (VehicleKeys.CINEMATIC.consumeClick()) CorruptMissileFx.toggleCinema(mc);
        // Runs after the key drain, so the vehicle input sees this tick's cinema state.
        VehicleInput.onClientTick();
    }

    /** Client tick, tail: every effect system advances. */
    public static void clientTickEnd() {
        BlastEffects.onClientTick();
        VehicleSounds.onClientTick();
        TsunamiEffects.onClientTick();
        CorruptEffects.onClientTick();
        DevDriver.onTick();
    }

    /** Disconnect: reset the client-side effects. */
    public static void logout() {
        BlastEffects.onLogout();
        LauncherCamera.onLogout();
        TsunamiEffects.onLogout();
        CorruptEffects.onLogout();
    }

    // --- world pass hooks ---------------------------------------------------------------------

    /** After the translucent pass: the tsunami effects. */
    public static void renderAfterTranslucent(PoseStack poseStack, Vec3 camera, float partialTick) {
        TsunamiEffects.onRenderLevel(poseStack, camera, partialTick);
    }

    /**
     * After the particle pass: the blast effects ({@link BlastEffects}), the corruption effects
     * ({@link CorruptEffects}), and the vehicle HUD's world pass ({@link VehicleHud}).
     */
    public static void renderAfterParticles(PoseStack poseStack, Vec3 camera, float partialTick) {
        BlastEffects.onRenderLevel(poseStack, camera, partialTick);
        CorruptEffects.onRenderLevel(poseStack, camera, partialTick);
        VehicleHud.onRenderLevel(poseStack, camera, partialTick);
    }

    // --- camera -------------------------------------------------------------------------------

    /** Lets the blast, corruption and vehicle systems adjust the camera yaw, pitch and roll. */
    public static void cameraAngles(Angles angles) {
        // The systems share one Angles object in this order, so each sees what the one before it
        // set, and the vehicle input has the last word.
        BlastEffects.onCameraAngles(angles);
        CorruptEffects.onCameraAngles(angles);
        VehicleInput.onCameraAngles(angles);
    }

    // --- sounds -------------------------------------------------------------------------------

    /** Lets the blast effects replace a sound at the moment it is played. */
    public static SoundInstance playSound(SoundInstance sound) {
        // Whatever the blast effects return is what gets played, whether the original sound or a
        // replacement.
        return BlastEffects.onPlaySound(sound);
    }

    // --- fog ----------------------------------------------------------------------------------

    public static float terrainFogEnd(Vec3 camera, float vanilla) {
        // The calls nest: the blast effects adjust the vanilla fog end first, and the corruption
        // effects then work on that result rather than on the vanilla value.
        return CorruptEffects.terrainFogEnd(camera, BlastEffects.terrainFogEnd(camera, vanilla));
    }

    /**
     * The rgba array is changed in place. The corruption effects run second, so they see the blast
     * colour and can override it.
     */
    public static void fogColor(Vec3 camera, float partialTick, float[] rgba) {
        BlastEffects.onFogColor(camera, partialTick, rgba);
        CorruptEffects.onFogColor(camera, partialTick, rgba);
    }

    /**
     * Only the launcher camera adjusts the field of view; the value it returns is used as is.
     */
    public static double fov(double fov) {
        return LauncherCamera.onComputeFov(fov);
    }

    // --- riding input -------------------------------------------------------------------------

    /** Mouse movement while riding, handed to the vehicle input. */
    public static boolean captureMouse(double dx, double dy) {
        return VehicleInput.captureMouse(dx, dy);
    }

    /** Attack button while riding, handed to the vehicle input. */
    public static boolean cancelAttack() {
        return VehicleInput.cancelAttack();
    }

    /** Third-person camera distance while riding. */
    public static float cameraDistance(float distance) {
        return VehicleInput.cameraDistance(distance);
    }

    // --- HUD ----------------------------------------------------------------------------------

    public static void drawHud(GuiGraphicsExtractor graphics, float partialTick) {
        // Later draws paint over earlier ones, so the blast flash covers the vehicle HUD and the
        // corruption HUD covers both.
        VehicleHud.draw(graphics, partialTick);
        BlastEffects.drawFlash(graphics, partialTick);
        CorruptEffects.drawHud(graphics, partialTick);
    }

    /** Mutable camera angles the hooks adjust. */
    public static final class Angles {
        /**
         * The partial tick is fixed for the frame; only the three angles are meant to change.
         */
        private final double partialTick;
        private float yaw;
        private float pitch;
        private float roll;

        public Angles(double partialTick, float yaw, float pitch, float roll) {
            this.partialTick = partialTick;
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public double getPartialTick() {
            return partialTick;
        }

        public float getYaw() {
            return yaw;
        }

        public void setYaw(float yaw) {
            this.yaw = yaw;
        }

        public float getPitch() {
            return pitch;
        }

        public void setPitch(float pitch) {
            this.pitch = pitch;
        }

        public float getRoll() {
            return roll;
        }

        public void setRoll(float roll) {
            this.roll = roll;
        }
    }
}
