/*
 * Keeps a temporary glow of light blocks for each detonation, held per dimension in one static map
 * that every method here shares. fireball queues a glow, and tick, called once per level tick,
 * advances each glow and drops the finished ones. A glow waits out its delay, then places
 * full-brightness light blocks as a column above the blast and rings on the surrounding ground.
 * Every STEP ticks it dims them along a curve, and it removes them at the end. forget and
 * onServerStopping take out any blocks still standing.
 */
package com.alletia.system;

import com.alletia.Compat;
import com.alletia.NuclearConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The light cast by a detonation.
 *
 * Places light blocks at and around the blast, then dims them step by step and removes them when the glow is over.
 */
public final class FlashLights {

    /** Active glows per dimension. */
    private static final Map<ResourceKey<Level>, List<Glow>> ACTIVE = new HashMap<>();

    /** Ticks between brightness updates while a glow fades. */
    private static final int STEP = 6;

    private FlashLights() {}

    /**
     * Takes the light blocks out of every level before the server stops.
     */
    public static void onServerStopping(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) forget(level);
    }

    /**
     * Start a glow at {@code center} after {@code delay} ticks; bigger blasts glow longer.
     */
    public static void fireball(ServerLevel level, Vec3 center, int radius, int delay) {
        if (!NuclearConfig.flag(NuclearConfig.DYNAMIC_LIGHT)) return;
        // Fade length grows with radius but is capped. Radius 30 gives 80 ticks, and any radius of
        // 110 or more gives 160.
        int fade = 50 + Math.min(radius, 110);
        ACTIVE.computeIfAbsent(level.dimension(), k -> new ArrayList<>())
            .add(new Glow(center, radius, delay, fade));
    }

    /**
     * Removing through the iterator lets a glow that reports itself finished leave the list during
     * the loop.
     */
    public static void tick(ServerLevel level) {
        List<Glow> glows = ACTIVE.get(level.dimension());
        if (glows == null || glows.isEmpty()) return;
        for (Iterator<Glow> it = glows.iterator(); it.hasNext(); ) {
            if (it.next().tick(level)) it.remove();
        }
    }

    /**
     * The dimension's list leaves the map before its blocks are cleared, so a later tick or
     * positions call finds nothing.
     */
    public static void forget(ServerLevel level) {
        List<Glow> glows = ACTIVE.remove(level.dimension());
        if (glows == null) return;
        for (Glow glow : glows) glow.clear(level);
    }

    /**
     * Returns a new list of every light position still tracked across this dimension's glows, or
     * an empty list.
     */
    public static List<BlockPos> positions(ServerLevel level) {
        List<Glow> glows = ACTIVE.get(level.dimension());
        List<BlockPos> out = new ArrayList<>();
        if (glows != null) {
            glows.forEach(g -> out.addAll(g.placed));
          }
        return out;
    }

    /**
     * Matches glows whose centre equals the given vector exactly, so only a glow started from
     * equal coordinates is found.
     */
    public static List<BlockPos> positions(ServerLevel level, Vec3 center) {
        List<Glow> glows = ACTIVE.get(level.dimension());
        List<BlockPos> out = new ArrayList<>();
        if (glows != null) {
            glows.stream()
                .filter(g -> g.center.equals(center))
                .forEach(g -> out.addAll(g.placed));
          }
        return out;
    }

    /**
     * Counts tracked light positions rather than glows, and gives 0 for a dimension that has none.
     */
    public static int lit(ServerLevel level) {
        List<Glow> glows = ACTIVE.get(level.dimension());
        return glows == null ? 0 : glows.stream().mapToInt(g -> g.placed.size()).sum();
    }


    private static final class Glow {

        private final Vec3 center;
        private final int radius;
        private final int duration;

        private int delay;
        private int age;
        /**
         * Stays 0 until the first lit tick, where light() sets it to 15.
         */
        private int brightness;
        private final List<BlockPos> placed = new ArrayList<>();

        Glow(Vec3 center, int yield, int arrival, int duration) {
            this.center = center;
            this.radius = yield;
            this.delay = arrival;
            this.duration = duration;
        }

        /**
         * Returns true once the glow is finished and cleared. With delay 3, the first three calls
         * only count down, and the fourth places the lights.
         */
        boolean tick(ServerLevel level) {
            if (delay > 0) {
                delay--;
                return false;
            }

            // Age is 0 only on the first tick after the delay, so the lights are placed once.
            if (age == 0) light(level);
            age++;

            if (age % STEP == 0) {
                double t = 1.0 - (double) age / duration;
                // The power 0.7 keeps the light bright for longer before it drops. With duration
                // 80, age 6 gives t 0.925 and brightness 14, and age 78 gives t 0.025, which
                // rounds to 1. The clamp holds it at 1 until t reaches 0.
                int wanted = t <= 0.0 ? 0 : Mth.clamp((int) Math.round(15.0 * Math.pow(t, 0.7)), 1, 15);
                // Blocks are rewritten only when the level actually changes.
                if (wanted != brightness) {
                    brightness = wanted;
                    if (wanted == 0) clear(level);
                    else setAll(level, wanted);
                }
            }

            // The age limit catches durations that are not a multiple of STEP. Duration 80 ends
            // here at age 80.
            if (age >= duration) {
                clear(level);
                return true;
            }
            return false;
        }

        private void light(ServerLevel level) {
            brightness = 15;

            // A column of lights above the blast centre
            int ground = surface(level, center.x, center.z, (int) center.y);
            // With radius 40, mid is 12, so lights go at ground+6, ground+12 and ground+2. If the
            // centre's chunk is not loaded, ground falls back to the centre's own y.
            double mid = Math.min(radius * 0.30, 28.0);
            put(level, center.x, ground + mid * 0.5, center.z);
            put(level, center.x, ground + mid, center.z);
            put(level, center.x, ground + 2.0, center.z);

            // Rings of lights on the surrounding ground, more of them for bigger blasts.
            double reach = Math.min(radius * 0.55, 36.0) + 6.0;
            // With radius 40, reach is 28: 8 lights at 28 blocks, then, because the radius is over
            // 24, 12 more at about 53 blocks. A radius over 70 adds a third ring at 2.8 times
            // reach.
            ring(level, reach, 8, 2.0);

            if (radius > 24) ring(level, reach * 1.9, 12, 2.5);
            if (radius > 70) ring(level, reach * 2.8, 16, 3.0);
        }

        /**
         * Points sit at equal angles around the centre. Columns in unloaded chunks return the
         * MIN_VALUE sentinel and get no light.
         */
        private void ring(ServerLevel level, double distance, int points, double lift) {
            for (int i = 0; i < points; i++) {
                double a = i * Math.PI * 2.0 / points;
                double x = center.x + Math.cos(a) * distance;
                double z = center.z + Math.sin(a) * distance;
                int top = surface(level, x, z, Integer.MIN_VALUE);
                if (top == Integer.MIN_VALUE) continue;
                put(level, x, top + lift, z);
            }
        }

        private static int surface(ServerLevel level, double x, double z, int fallback) {
            int bx = Mth.floor(x);
            int bz = Mth.floor(z);
            LevelChunk chunk = FastBlocks.loadedChunk(level, bx, bz);
            if (chunk == null) return fallback;
            // Height of the top motion-blocking block plus one, the first block above it.
            return chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, bx & 15, bz & 15) + 1;
        }

        /**
         * Place a light where {@code y} asked, or in the first air up to three blocks above it. Unloaded chunks and
         * the bottom and top of the world are skipped.
         */
        private void put(ServerLevel level, double x, double y, double z) {
            // Flooring, rather than casting, keeps negative coordinates in the correct block.
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
            LevelChunk chunk = FastBlocks.loadedChunk(level, at.getX(), at.getZ());
            if (chunk == null) return;

            // Tries y, y+1, y+2 and y+3. The first air found gets the light, so existing blocks
            // are never replaced.
            for (int climb = 0; climb < 4; climb++) {
                if (at.getY() <= Compat.minY(level) || at.getY() >= Compat.maxBuildHeight(level) - 1) return;
                if (chunk.getBlockState(at).isAir()) {
                    FastBlocks.set(level, chunk, at, lightOf(15));
                    // The copy matters because at is mutable and would otherwise change under the
                    // stored entry.
                    placed.add(at.immutable());
                    return;
                }
                at.move(0, 1, 0);
            }
        }

        /**
         * Lights in unloaded chunks are skipped but kept for later. A position that no longer
         * holds a light block is dropped, so a light placed there afterwards is never touched.
         */
        private void setAll(ServerLevel level, int value) {
            BlockState block = lightOf(value);
            for (Iterator<BlockPos> it = placed.iterator(); it.hasNext(); ) {
                BlockPos pos = it.next();
                LevelChunk chunk = FastBlocks.loadedChunk(level, pos.getX(), pos.getZ());
                if (chunk == null) continue;
                if (!chunk.getBlockState(pos).is(Blocks.LIGHT)) {
                    it.remove();
                    continue;
                }
                FastBlocks.set(level, chunk, pos, block);
            }
        }

        /**
         * Take the light back out.
         */
        void clear(ServerLevel level) {
            // Unlike setAll, an unloaded chunk is fetched through getChunkAt, so lights are not
            // left behind.
            for (BlockPos pos : placed) {
                LevelChunk chunk = FastBlocks.loadedChunk(level, pos.getX(), pos.getZ());
                if (chunk == null) chunk = level.getChunkAt(pos);
                if (chunk.getBlockState(pos).is(Blocks.LIGHT)) {
                    FastBlocks.set(level, chunk, pos, Blocks.AIR.defaultBlockState());
                }
            }
            // Emptying the list makes a second clear do nothing, as when brightness reaches 0 just
            // before the age limit.
            placed.clear();
        }

        /**
         * Callers pass only 1 to 15, within the range LightBlock.LEVEL accepts.
         */
        private static BlockState lightOf(int level) {
            return Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, level);
        }
    }
}
