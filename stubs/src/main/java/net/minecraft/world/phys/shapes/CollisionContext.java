// Stand-in of Minecraft: who a block shape is asked for (shapes here do not depend on it).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    /** A context for no particular entity. */
    static CollisionContext empty() {
        return EMPTY;
    }
}
