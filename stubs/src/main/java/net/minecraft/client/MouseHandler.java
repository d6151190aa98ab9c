// Stand-in of Minecraft's client: the mouse buttons and whether the game holds the pointer (headless state).
package net.minecraft.client;

public class MouseHandler {
    private boolean leftPressed;
    private boolean middlePressed;
    private boolean rightPressed;
    private boolean mouseGrabbed;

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

    /** Headless input: a button (0 left, 1 right, 2 middle) went down or up (the window's button callback in the game). */
    public void onButton(int button, boolean down) {
        switch (button) {
            case 0 -> leftPressed = down;
            case 1 -> rightPressed = down;
            case 2 -> middlePressed = down;
            default -> {
            }
        }
    }
}
