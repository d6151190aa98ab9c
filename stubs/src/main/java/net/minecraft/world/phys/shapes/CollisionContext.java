// Stand-in of Minecraft: who a block shape is asked for (an entity, or nobody in particular).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
        @Override
        public Entity getEntity() {
            return null;
        }
    };

    /** A context for no particular entity. */
    static CollisionContext empty() {
        return EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return () -> entity;
    }

    /** The entity asking, or null. */
    Entity getEntity();
}
