/*
 * Declares the client-side settings in one static initializer, grouped into effects, vehicles and
 * corrupted sections, and builds them into SPEC. Callers read them through quality(), number() and
 * flag(), which give each value's default until SPEC reports it is loaded, so settings can be read
 * before the config is loaded. quality() also maps the free-text quality setting back to a Quality
 * constant.
 */
package com.alletia;

import com.alletia.config.ConfigSpec;

/**
 * Client-only knobs: effect quality, vehicle handling and the corrupted
 * missile camera and HUD.
 */
public final class NuclearClientConfig {

    public static final ConfigSpec SPEC;

    public static final ConfigSpec.StringValue FX_QUALITY;
    public static final ConfigSpec.IntValue MAX_FX_PARTICLES;
    public static final ConfigSpec.BooleanValue VOLUMETRIC_CLOUD;
    public static final ConfigSpec.IntValue TARGET_FPS;
    public static final ConfigSpec.StringValue HANDLING_MODE;

    public static final ConfigSpec.BooleanValue CINEMATIC_CAMERA;
    public static final ConfigSpec.BooleanValue CRATER_PROGRESS_HUD;

    public enum Quality {
        /**
         * Density rises with each level, from 0.3 at LOW to 2.2 at EPIC; HIGH, which is both the
         * default and the fallback in quality(), is exactly 1.0.
         */
        LOW(0.3), MEDIUM(0.6), HIGH(1.0), ULTRA(1.5), EPIC(2.2);
        public final double density;

        Quality(double density) {
            this.density = density;
        }
    }

    static {
        // Each final field is assigned exactly once in this block, and SPEC is built last, after
        // every value has been defined.
        ConfigSpec.Builder b = new ConfigSpec.Builder();

        b.push("effects");
        // Kept as the enum constant's name in text form rather than as an enum; quality() turns it
        // back into a constant and handles names that match none.
        FX_QUALITY = b
                .comment("How much the mod's explosions, tsunamis and plumes draw: LOW, MEDIUM, HIGH, ULTRA or EPIC.")
                .define("fxQuality", Quality.HIGH.name());
        MAX_FX_PARTICLES = b
                .comment("Most of the mod's own particles alive at once; the rest are simply not spawned.")
                .defineInRange("maxFxParticles", 4000, 200, 30000);
        VOLUMETRIC_CLOUD = b
                .comment("Draw the mushroom cloud as a lit volumetric mesh, not just particles.")
                .define("volumetricCloud", true);
        TARGET_FPS = b
                .comment("Below this frame rate the effects thin themselves out automatically (0 = never).")
                .defineInRange("targetFps", 40, 0, 240);
        b.pop();

        b.push("vehicles");
        // Only text is stored, defaulting to NORMAL; nothing in this class checks it against the
        // three modes named in its comment.
        HANDLING_MODE = b
                .comment("How the bomber, tank, howitzer and TEL truck handle when you drive them:",
                        "EASY, NORMAL or REALISTIC. Also changed in game from the Handling screen.")
                .define("handlingMode", "NORMAL");
        b.pop();

        b.push("corrupted");
        CINEMATIC_CAMERA = b
                .comment("Allow the cinematic key (default C) to follow a corrupted missile and replay its impact in slow motion.")
                .define("cinematicCamera", true);
        CRATER_PROGRESS_HUD = b
                .comment("Show the progress bar of corrupted craters being carved on the HUD.")
                .define("craterProgressHud", true);
        b.pop();

        SPEC = b.build();
    }

    private NuclearClientConfig() {
    }

    public static Quality quality() {
        // Before loading, the default name goes through the same matching, so both paths share one
        // parser.
        String name = SPEC.isLoaded() ? FX_QUALITY.get() : FX_QUALITY.getDefault();
        for (Quality q : Quality.values()) {
            // Matching trims and ignores case: " ultra " gives ULTRA, while a name matching no
            // constant, such as "max", falls through to HIGH instead of failing.
            if (q.name().equalsIgnoreCase(name.trim())) {
                return q;
            }
        }
        return Quality.HIGH;
    }

    public static int number(ConfigSpec.IntValue value) {
        // Both number() and flag() return the declared default while SPEC is not loaded and the
        // stored value afterwards.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static boolean flag(ConfigSpec.BooleanValue value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }
}
