// Stand-in of Minecraft's client: the mouse buttons and whether the game holds the pointer (headless state).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class MouseHandler {
    private boolean leftPressed;
    private boolean middlePressed;
    private boolean rightPressed;
    private boolean mouseGrabbed;
    private double accumulatedDX;
    private double accumulatedDY;

    public boolean isLeftPressed() {
        return leftPressed;
    }

    public boolean isMiddlePressed() {
        return middlePressed;
    }

    public boolean isRightPressed() {
        return rightPressed;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    /** Headless input: the pointer moved by this much (the window's cursor callback in the game). */
    public void onMove(double dx, double dy) {
        accumulatedDX += dx;
        accumulatedDY += dy;
    }

    /** Each frame: the movement since the last one turns the player while the game holds the pointer. */
    public void handleAccumulatedMovement() {
        if (isMouseGrabbed()) turnPlayer(0.0);
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
    }

    private void turnPlayer(double movementTime) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) minecraft.player.turn(accumulatedDX, accumulatedDY);
    }

    /**
     * Headless input: a button (0 left, 1 right, 2 middle) went down or up (the window's button callback in the game);
     * with no screen open, the key mappings bound to it are held and clicked.
     */
    public void onButton(int button, boolean down) {
        if (Minecraft.getInstance().gui.screen() == null) {
            InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
            KeyMapping.set(key, down);
            if (down) KeyMapping.click(key);
        }
        switch (button) {
            case 0 -> leftPressed = down;
            case 1 -> rightPressed = down;
            case 2 -> middlePressed = down;
            default -> {
            }
        }
    }
}
