package com.alletia.client.vehicle;

import com.alletia.client.ClientHooks;
import com.alletia.network.VehicleActionPayload;
import com.alletia.platform.Platform;
import com.alletia.vehicle.AbstractVehicle;
import com.alletia.vehicle.Airframe;
import com.alletia.vehicle.ArtilleryEntity;
import com.alletia.vehicle.BomberEntity;
import com.alletia.vehicle.TelTruckEntity;
import com.alletia.vehicle.VehicleControls;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side vehicle steering.
 *
 * <p>Movement is read from {@code LocalPlayer.input}. The bomber additionally
 * gets an analogue stick steered by the mouse, which eases back toward centre
 * on any axis that receives no mouse movement.
 */
public final class VehicleInput {

    private VehicleInput() {
    }

    /**
     * Mouse units to stick deflection: 100 units of movement moves the stick by 0.32, so about 313
     * units take it from centre to full deflection.
     */
    private static final double MOUSE_TO_STICK = 0.0032;

    private static final float CENTERING = 0.12F;

    private static float stickPitch;

    private static float stickRoll;

    /**
     * Mouse movement gathered between ticks by captureMouse. onClientTick consumes it once per
     * tick and then zeroes it.
     */
    private static double pendingX;

    private static double pendingY;

    /** Wires {@link AbstractVehicle#input} to this client's controls. */
    public static void install() {
        AbstractVehicle.input = VehicleInput::controls;
    }

    /**
     * The vehicle the local player is controlling, if any.
     */
    @Nullable
    public static AbstractVehicle driven() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null
            && player.getVehicle() instanceof AbstractVehicle vehicle
            && vehicle.getControllingPassenger() == player)
            return vehicle;
        return null;
    }

    /**
     * The vehicle the local player is in, whichever seat.
     */
    @Nullable
    public static AbstractVehicle riding() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getVehicle() instanceof AbstractVehicle vehicle ?
            vehicle : null;
    }

    /**
     * The stick deflections.
     */
    public static float stickPitch() {
        return stickPitch;
    }

    public static float stickRoll() {
        return stickRoll;
    }

    private static VehicleControls controls(AbstractVehicle vehicle) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // With no player, another seat in control or a screen open, throttle and strafe are zero.
        // The bomber still receives its current stick, so the stick keeps easing back rather than
        // snapping to zero.
        if (player == null
            || vehicle.getControllingPassenger() != player
            || minecraft.gui.screen() != null)
            return new VehicleControls(
                0.0F,
                0.0F,
                vehicle instanceof BomberEntity ? stickPitch : 0.0F,
                vehicle instanceof BomberEntity ? stickRoll : 0.0F,
                player == null ? 0.0F : player.getYRot(),
                player == null ? 0.0F : player.getXRot()
            );
        // The bomber steers with the mouse-driven stick; other vehicles follow the head yaw.
        float drive = player.input.getMoveVector().y;
        float strafe = player.input.getMoveVector().x;
        if (vehicle instanceof BomberEntity)
            return new VehicleControls(
                drive,
                strafe,
                stickPitch,
                stickRoll,
                player.getYRot(),
                player.getXRot()
            );
        // Non-bomber vehicles steer by head yaw, not body yaw, and take no stick input.
        return new VehicleControls(
            drive,
            strafe,
            0,
            0,
            player.getYHeadRot(),
            player.getXRot()
        );
    }

    /**
     * Per-tick: vehicle keys to the vehicle's payloads, and the mouse turning
     * the stick.
     */
    public static void onClientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Checked before the driving test so the handling screen also opens on foot. It never
        // replaces a screen that is already open.
        while (VehicleKeys.HANDLING.consumeClick()) {
            if (minecraft.gui.screen() == null)
                minecraft.gui.setScreen(new HandlingScreen(null));
        }

        AbstractVehicle vehicle = driven();
        if (vehicle == null) {
            // Not driving: reset the stick and discard queued key presses.
            stickPitch = 0;
            stickRoll = 0;
            pendingX = 0.0;
            pendingY = 0.0;
            // Presses made while not driving are dropped here so they cannot fire the moment the
            // player takes the controls.
            for (KeyMapping key : VehicleKeys.ALL)
                while (key.consumeClick()) {
                }
            return;
        }

        while (VehicleKeys.FIRE.consumeClick())
            send(VehicleActionPayload.Action.FIRE);
        while (VehicleKeys.PRIMARY.consumeClick())
            send(VehicleActionPayload.Action.PRIMARY);
        while (VehicleKeys.SECONDARY.consumeClick())
            send(VehicleActionPayload.Action.SECONDARY);
        // Bombers release a salvo; launchers and artillery open the targeting screen.
        while (VehicleKeys.PANEL.consumeClick()) {
            if (vehicle instanceof BomberEntity)
                send(VehicleActionPayload.Action.SALVO);
            else if (vehicle instanceof TelTruckEntity || vehicle instanceof ArtilleryEntity)
                minecraft.gui.setScreen(new VehicleTargetScreen(vehicle));
        }

        // Runs after the vehicle keys have been read, so a vanilla binding on the same key does
        // not also act on that press.
        VehicleKeys.drainVanillaClicks(minecraft);

        if (vehicle instanceof BomberEntity bomber) {
            boolean inGame = minecraft.gui.screen() == null;
            double dx = inGame ? pendingX * MOUSE_TO_STICK : 0.0;
            double dy = inGame ? pendingY * MOUSE_TO_STICK : 0.0;
            // Cleared even while a screen is open, so movement from before the screen opened
            // cannot jolt the stick when it closes.
            pendingX = 0.0;
            pendingY = 0.0;
            // Horizontal mouse movement rolls, vertical movement pitches.
            stickRoll = Mth.clamp(stickRoll + (float) dx, -1.0F, 1.0F);
            // Pitch subtracts the vertical delta while roll adds the horizontal one.
            stickPitch = Mth.clamp(stickPitch - (float) dy, -1.0F, 1.0F);
            // Without mouse input on an axis, the stick eases back toward centre.
            if (Math.abs(dx) < 1.0e-4)
                stickRoll *= 0.88F;
            if (Math.abs(dy) < 1.0e-4)
                stickPitch *= 0.88F;
            LocalPlayer player = minecraft.player;
            if (player != null) {
                // The body points where the aircraft points.
                player.setYRot(bomber.getYRot());
                player.setYHeadRot(bomber.getYRot());
                player.setXRot(Mth.clamp(bomber.getXRot(), -90.0F, 90.0F));
                // Previous-tick angles are set to the current ones so frame interpolation does not
                // sweep between the old and new heading.
                player.yRotO = player.getYRot();
                player.xRotO = player.getXRot();
            }
        }
    }

    private static void send(VehicleActionPayload.Action action) {
        Platform.sendToServer(new VehicleActionPayload(action));
    }

    /**
     * Feeds mouse movement into the bomber's stick instead of turning the view.
     * Returns true when the movement is taken over.
     */
    public static boolean captureMouse(double deltaX, double deltaY) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(driven() instanceof BomberEntity))
            return false;
        if (minecraft.gui.screen() == null && minecraft.mouseHandler.isMouseGrabbed()) {
            pendingX += deltaX;
            pendingY += deltaY;
        }
        // Returns true even with a screen open or the mouse released, so the view never turns
        // while flying the bomber. That movement is simply not added to the stick.
        return true;
    }

    /**
     * Suppresses attacking while driving a vehicle.
     */
    public static boolean cancelAttack() {
        return driven() != null;
    }

    /**
     * Keeps the camera at least a per-vehicle distance away while riding.
     */
    public static float cameraDistance(float distance) {
        AbstractVehicle vehicle = riding();
        if (vehicle == null)
            return distance;
        float wanted = vehicle instanceof BomberEntity ? 24.0F :
            vehicle instanceof TelTruckEntity ? 13.0F : 11.0F;
        // Only raises the distance. For example, 4 becomes 24 in a bomber, while a larger value is
        // left as it is.
        return Math.max(distance, wanted);
    }

    /**
     * Banks the first-person view with the bomber; only the roll is changed.
     */
    public static void onCameraAngles(ClientHooks.Angles event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (riding() instanceof BomberEntity bomber
            && minecraft.options.getCameraType() == CameraType.FIRST_PERSON)
            event.setRoll(event.getRoll() - (float) Math.toDegrees(Airframe.bankRadians(bomber.orientation())));
    }
}
