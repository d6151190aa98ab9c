// Stand-in of Minecraft's client: a client-side particle with simple motion (nothing is drawn).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/**
 * Moves and ages like the game's particle but has no bounding box, colour or ground damping, and
 * draws nothing.
 */
public abstract class Particle {
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected final RandomSource random = RandomSource.create();

    protected Particle(ClientLevel level, double x, double y, double z) {
        setPos(x, y, z);
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        // The speeds are kept exactly as given, whereas the game's constructor adds random jitter
        // to them.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void tick() {
        if (age++ >= lifetime) {
            remove();
            return;
        }
        this.yd -= 0.04 * gravity;
        move(xd, yd, zd);
        this.xd *= friction;
        this.yd *= friction;
        this.zd *= friction;
    }

    /** Moves without block collision (particle physics is not simulated headless). */
    public void move(double dx, double dy, double dz) {
        setPos(x + dx, y + dy, z + dz);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Particle scale(float scale) {
        return this;
    }

    /**
     * A fixed value is returned instead of the light at the particle's position.
     */
    public int getLightCoords(float partialTick) {
        return 15728880;
    }

    public void remove() {
        this.removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public int getLifetime() {
        return lifetime;
    }
}
