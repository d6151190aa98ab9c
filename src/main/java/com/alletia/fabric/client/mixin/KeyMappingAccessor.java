package com.alletia.fabric.client.mixin;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read and write access to a key mapping's pending click count. */
@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {
    /**
     * Both accessors bind the same private field, so a set is seen by the next get.
     */
    @Accessor("clickCount") int alletia$getClickCount();
    @Accessor("clickCount") void alletia$setClickCount(int clicks);
}
