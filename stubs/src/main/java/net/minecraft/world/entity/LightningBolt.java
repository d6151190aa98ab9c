// Stand-in of Minecraft: a lightning strike (damages and ignites what it hits, then vanishes).
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean struck;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    public void tick() {
        super.tick();
        // Strikes once and sets no blocks alight, unlike Minecraft, whose bolt also starts fires
        // and calls each entity's thunderHit.
        if (!struck && level() instanceof ServerLevel server) {
            struck = true;
            AABB area = new AABB(getX() - 3.0, getY() - 3.0, getZ() - 3.0, getX() + 3.0, getY() + 9.0, getZ() + 3.0);
            List<Entity> hit = server.getEntities(this, area, Entity::isAlive);
            for (Entity entity : hit) {
                entity.igniteForSeconds(8.0F);
                entity.hurtServer(server, damageSources().lightningBolt(), 5.0F);
            }
        }
        if (--life < 0) discard();
    }
}
