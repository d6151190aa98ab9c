package com.alletia.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;

/**
 * The base of the mod's particles: one camera-facing quad from a sprite sheet, drawn translucent
 * so the subclasses can fade it by alpha.
 */
public abstract class SheetParticle extends SingleQuadParticle {

    protected SheetParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        // A first sprite from the set; subclasses may pick again or follow their age.
        pickSprite(sprites);
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }
}
