package com.alletia.rocket;

import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import java.util.Locale;

/**
 * The vehicle classes, their geometry and their warhead.
 */
public enum RocketType {
    TITAN("titan", 30f, 1.5f, 2, 0, 16, "titan_iv", "NC-T30"),
    COLOSSUS("colossus", 60f, 2.6f, 3, 4, 16, "", "NC-C60"),
    SPEAR("spear", 15f, 0.75f, 1, 0, 12, "jericho_iii", "NC-S15");

    public final String id;
    public final float height;
    public final float radius;
    public final int stages;
    public final int boosters;
    public final int sides;
    private final String warheadId;
    /** The hull designation. */
    public final String serial;

    RocketType(String id, float height, float radius, int stages, int boosters, int sides, String warheadId,
               String serial) {
        this.id = id;
        this.height = height;
        this.radius = radius;
        this.stages = stages;
        this.boosters = boosters;
        this.sides = sides;
        this.warheadId = warheadId;
        this.serial = serial;
    }

    public Warhead warhead() {
        // An empty warhead id maps to the heavy-launch warhead, while a non-empty id that doesn't
        // resolve falls back to the world breaker. COLOSSUS is the only type with an empty id.
        return warheadId.isEmpty() ? Warheads.HEAVY_LAUNCH : Warheads.byIdOrDefault(warheadId, Warheads.WORLD_BREAKER);
    }

    /** The lowercase name. */
    public String lower() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Wraps any ordinal, including negative ones, onto a vehicle class. */
    public static RocketType byOrdinal(int ordinal) {
        RocketType[] all = values();
        return all[Math.floorMod(ordinal, all.length)];
    }

    public float noseLength() {
        // TITAN's nose is 30 * 0.14 = 4.2 blocks long. SPEAR's is longer in proportion: 15 * 0.18
        // = 2.7.
        return height * (this == SPEAR ? 0.18f : 0.14f);
    }

    /** Top of stage {@code i} along the body axis (stage 0 is the bottom). Lengths are weighted per stage. */
    public float stageTop(int i) {
        // The stages share the body below the nose. For TITAN the body is 25.8, the weights sum to
        // 2.6, and stageTop(0) = 25.8 * 1.6 / 2.6 ≈ 15.9. The top stage always ends at the body
        // length. An i past the last stage keeps adding weights and overshoots it.
        float body = height - noseLength();
        float total = 0f;
        float sum = 0f;
        for (int s = 0; s < stages; s++) total += weight(s);
        for (int s = 0; s <= i; s++) sum += weight(s);
        return body * sum / total;
    }

    public float stageBottom(int i) {
        return i == 0 ? 0f : stageTop(i - 1);
    }

    private static float weight(int stage) {
        return stage == 0 ? 1.6f : (stage == 1 ? 1.0f : 0.7f);
    }

    /** Per-stage hull radius - each stage tapers inward so the silhouette is not a cylinder. */
    public float stageRadius(int i) {
        return radius * (i == 0 ? 1f : (i == 1 ? 0.92f : 0.84f));
    }

    public float boosterRadius() {
        return radius * 0.42f;
    }

    public float boosterHeight() {
        return stageTop(0) * 0.9f;
    }

    /** Lateral offset of a booster from the core axis. */
    public float boosterOffset() {
        return radius + boosterRadius() * 0.95f;
    }

    public float span() {
        return boosters > 0 ? boosterOffset() + boosterRadius() : radius * 1.9f;
    }

    public int separations() {
        // TITAN has 1 separation and SPEAR has 0. COLOSSUS has 3: the boosters plus two stage
        // drops.
        return (boosters > 0 ? 1 : 0) + stages - 1;
    }

    /** Part id for the {@code n}-th separation (0-based): with boosters the first separation is part -1, then the upper stages follow. */
    public int separationPart(int n) {
        // This stays in step with separations(). The extra booster separation takes n = 0 and
        // becomes part -1.
        return boosters > 0 ? n - 1 : n;
    }

    public int separationTick(int n) {
        // Separations fire at ticks 70, 125, 180 and so on.
        return 70 + n * 55;
    }

    public int climbTicks() {
        // The max keeps a type with no separations valid. SPEAR climbs for 70 + 80 = 150 ticks and
        // COLOSSUS for 180 + 80 = 260.
        return separationTick(Math.max(0, separations() - 1)) + 80;
    }
}
