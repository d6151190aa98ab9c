// Stand-in of Minecraft's client: the local player's movement input (headless: set, not read from keys).
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec2;

public class ClientInput {
    private Vec2 moveVector = new Vec2(0.0F, 0.0F);

    /** x: strafe (left positive), y: forward. */
    public Vec2 getMoveVector() {
        return moveVector;
    }

    /** Headless input: the movement keys' result. */
    public void setMoveVector(Vec2 moveVector) {
        this.moveVector = moveVector;
    }
}
