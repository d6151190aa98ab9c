package com.alletia.system;

/** Holder of an entity's accumulated rads. */
public interface RadsHolder {
    /**
     * This is the holder's current rads total, read and written through these two methods.
     */
    float alletia$rads();

    void alletia$setRads(float rads);
}
