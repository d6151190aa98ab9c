/*
 * Turns the drifting-ash particle into short, fast-falling, near-black rain. The inherited tick
 * still adds the ash's random sideways drift, and because lifetimes are only 24–35 ticks, its
 * last-40-tick fade applies from the first tick.
 */
package com.alletia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;

/** Heavy, fast-falling dark droplet. */
public class BlackRainParticle extends FalloutAshParticle {

    public BlackRainParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z, sprites);
        this.lifetime = 24 + this.random.nextInt(12);
        this.quadSize = 0.05F + this.random.nextFloat() * 0.03F;
        this.gravity = 1.4F;
        this.friction = 1.0F;
        this.xd = 0;
        this.yd = -0.9;
        this.zd = 0;
        float c = 0.05F + this.random.nextFloat() * 0.06F;
        setColor(c, c, c * 1.1F);
    }
}
