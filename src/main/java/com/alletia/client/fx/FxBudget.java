package com.alletia.client.fx;

import com.alletia.NuclearClientConfig;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Client-side governor for the custom effect system. Impact bursts and the mushroom cloud take
 * their particle count and segment density from here.
 *
 * <p>The budget degrades smoothly under load:
 * <ul>
 *   <li><b>Frame budget:</b> a smoothed FPS estimate is compared against {@code fx.target_fps};
 *       when the frame rate sags, density and tessellation segments fall off proportionally instead
 *       of stuttering, and ramp back up when it recovers.</li>
 *   <li><b>Live-particle cap:</b> {@link #take(int)} refuses once {@code fx.max_fx_particles} live
 *       custom particles exist. Each particle is counted out after its own lifetime via a small
 *       expiry ring.</li>
 *   <li><b>Honours vanilla:</b> the player's particle setting ({@code options.particles}) scales the
 *       counts on top of everything above.</li>
 * </ul>
 *
 * <p>{@link #tick()} is meant to be called once per client tick.
 */
public final class FxBudget {

    /**
     * Must stay a power of two, since slots are picked with & (RING - 1) instead of a modulo.
     */
    private static final int RING = 2048; // power of two

    private static final int[] EXPIRING = new int[RING];
    private static final RandomSource RANDOM = RandomSource.create();

    private static int alive;
    private static long tick;
    private static double fps = 60.0;
    private static double frameFactor = 1.0;

    private FxBudget() {
    }

    /** Called once per client tick: expires due particles and refreshes the frame-budget factor. */
    public static void tick() {
        tick++;
        // A particle taken with lifetime L was booked into slot (tick + L), so it is subtracted
        // here exactly L ticks later.
        int slot = (int) (tick & (RING - 1));
        // Floored at zero so the live count can never go negative.
        alive = Math.max(0, alive - EXPIRING[slot]);
        EXPIRING[slot] = 0;

        Minecraft mc = Minecraft.getInstance();
        // Exponential moving average at 10% per tick: with 60 smoothed and 30 reported, the
        // estimate becomes 57.
        fps = fps * 0.9 + mc.getFps() * 0.1;
        int target = NuclearClientConfig.number(NuclearClientConfig.TARGET_FPS);
        // With a target of 60, 30 FPS or less gives the 0.15 floor, 45 gives 0.5, and 60 or more
        // gives 1.0. A target of zero or less turns the frame budget off.
        double wanted = target <= 0 ? 1.0 : Mth.clamp((fps - target * 0.5) / (target * 0.5), 0.15, 1.0);
        frameFactor += (wanted - frameFactor) * 0.2; // ramp instead of step, so transitions never pop
    }

    /** Forgets all live-particle accounting so counting starts from zero. */
    public static void reset() {
        Arrays.fill(EXPIRING, 0);
        alive = 0;
    }

    /** Overall density 0..1: vanilla particle setting x quality profile x frame budget, floored. */
    public static double density() {
        double vanilla = switch (Minecraft.getInstance().options.particles().get()) {
            case ALL -> 1.0;
            case DECREASED -> 0.5;
            case MINIMAL -> 0.2;
        };
        // Occupancy headroom: past 60% of the live-particle cap, new bursts thin out linearly so the
        // cap becomes a taper instead of a cliff where spawns stop and restart.
        int max = NuclearClientConfig.number(NuclearClientConfig.MAX_FX_PARTICLES);
        // With a cap of 1000, 600 live particles give 1.0, 800 give 0.5, and 1000 or more give 0.
        double headroom = Mth.clamp(1.0 - (alive - max * 0.6) / (max * 0.4), 0.0, 1.0);
        // The 0.05 floor keeps bursts from vanishing entirely under load.
        return Math.max(0.05, vanilla * NuclearClientConfig.quality().density * frameFactor * headroom);
    }

    /** A stochastically-rounded particle count for an impact expecting {@code expected} particles. */
    public static int count(double expected) {
        double scaled = expected * density();
        int whole = (int) scaled;
        // Rounds up with probability equal to the fraction, so 2.3 yields 3 about 30% of the time
        // and the mean stays 2.3.
        return whole + (RANDOM.nextDouble() < scaled - whole ? 1 : 0);
    }

    /** Takes one live-particle slot; {@code lifetime} is the particle's real (scaled) tick lifetime. */
    public static boolean take(int lifetime) {
        if (alive >= NuclearClientConfig.number(NuclearClientConfig.MAX_FX_PARTICLES)) {
            return false;
        }
        // A lifetime of 0 would land in the slot already cleared this tick and linger a full ring.
        // RING or more would wrap onto a nearer slot.
        int life = Mth.clamp(lifetime, 1, RING - 1);
        EXPIRING[(int) ((tick + life) & (RING - 1))]++;
        alive++;
        return true;
    }

    /** Live custom particles after expiry accounting — for diagnostics and dev overlays. */
    public static int alive() {
        return alive;
    }

    /**
     * Tessellation segments for deforming geometry (the mushroom cloud). Scales with the quality
     * profile and frame budget, plus a soft falloff with camera distance so far-away structures
     * cost a fraction of what close ones do.
     */
    public static int segments(int base, double distance) {
        double quality = NuclearClientConfig.quality().density;
        double far = Mth.clamp(1.0 - distance / 1200.0, 0.35, 1.0);
        // Distance falloff hits its 0.35 floor at 780 blocks. Base 48 at 600 blocks, with quality
        // and frame factor 1, gives 24. Quality above 1.25 is ignored, and the result is never
        // below 8.
        return Math.max(8, (int) Math.round(base * Math.min(1.25, quality) * far * frameFactor));
    }

    /** True when the player asked vanilla for minimal particles. */
    public static boolean minimal() {
        return Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL;
    }
}
