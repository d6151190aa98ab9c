/*
 * Rewrites world columns around a corruption field's epicentre. `column` handles ordinary columns
 * and `abyss` handles the bore inside `shaftRadius`; each builds a per-column `Col` that finds the
 * ground and routes every write through one guarded `set`. An ordinary column first finds its
 * ground. A column inside `field.core` then gets a crater, nearby glass is broken, and a surface
 * pattern chosen by the effect is laid down. Every random-looking choice comes from `hash`,
 * `valueNoise`, `voronoi` or `hexEdge`, which depend only on coordinates and salts, and both entry
 * points return the number of blocks actually changed.
 */
package com.alletia.system;

import com.alletia.Compat;
import com.alletia.registry.ModBlocks;
import com.alletia.warhead.CorruptArsenal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Rewrites the terrain inside a corruption field column by column, shaped by the effect of the
 * warhead family that created the field.
 */
public final class CorruptTerrain {

    private CorruptTerrain() {}

    /** One surface column at block x/z. Returns field blocks written. */
    public static int column(ServerLevel level, LevelChunk chunk, CorruptionData.Field field, int lx, int lz) {
        CorruptArsenal.Spec spec = CorruptArsenal.byIndex(field.spec);
        // lx and lz are block coordinates on the same axes as field.x and field.z, and the +0.5
        // measures from the block centre. Only their low four bits are used when the heightmap is
        // read. Columns beyond field.radius return 0 without touching anything.
        double dx = lx + 0.5 - field.x;
        double dz = lz + 0.5 - field.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > field.radius) return 0;
        // atan2 gives the bearing from the epicentre in the range -π to π, which the sector and
        // ray patterns map onto whole turns.
        double angle = Math.atan2(dz, dx);

        Col c = new Col(level, chunk, lx, lz, dist, angle, field);
        // False means the scan used its 64 steps or reached minY without meeting solid or fluid
        // ground; anything it cleared or charred on the way is still counted.
        if (!c.findGround()) return c.writes; // voided column

        CorruptArsenal.Effect effect = spec.effect();
        if (effect == CorruptArsenal.Effect.WORLDSCAR) {
            // 12 sectors with jittered boundaries, each borrowing another family's effect; columns
            // inside the scar corridor are finished by the scar alone.
            double wobble = c.noise(900, 0.6) * 2.0;
            // Worked example: a column due +x (angle 0) with no wobble gives (π / 2π) · 12 = 6, so
            // sector 6. Noise lies in [0, 1), so wobble moves sector boundaries by up to two
            // sectors.
            int sector = (int) Math.floor((angle + Math.PI) / (Math.PI * 2) * 12 + wobble);
            // Multiplying by 7 before wrapping into 24 scatters neighbouring sectors across the
            // family indices, so sector 6 maps to 42 mod 24 = 18. The borrowed effect feeds only
            // scorch(); core() still receives the field's own effect.
            effect = CorruptArsenal.byIndex(Math.floorMod(sector * 7, 24)).effect();
            // The corridor has a base half-width of 6 that widens by 0.01 per block of distance,
            // and it sinks up to 40 blocks; a hit skips the bore, core and decoration steps.
            if (c.scar(0.0, 0.010, 6, 40)) return c.writes;
        }

        double shaft = shaftRadius(field);
        // shaftRadius is at least 24, so columns within 24 blocks of the centre stop here with
        // only ground-finding writes.
        if (dist < shaft) return c.writes; // left to abyss()

        if (dist < field.core) {
            // The core uses spec.effect(), not the sector effect chosen for WORLDSCAR, so a
            // WORLDSCAR core is one matter bowl.
            c.core(spec.effect());
            // core shaping moved the ground; rescan before decorating
            if (!c.findGround()) return c.writes;
        }

        // Glass breaks only within three core radii, and the scan runs around the ground left
        // after any core carving.
        c.shatterGlass(dist < field.core * 3);
        c.scorch(effect);
        return c.writes;
    }

    /**
     * Horizontal radius of the impact bore: at least 24 (or the core), capped by a limit that
     * grows with the warhead's index.
     */
    public static double shaftRadius(CorruptionData.Field field) {
        CorruptArsenal.Spec spec = CorruptArsenal.byIndex(field.spec);
        // Example: core 10 at index 0 gives max(24, 10) = 24, which is under the cap of 40. Core
        // 100 at index 2 gives 100, which is cut to the cap 40 + 12 = 52.
        return Math.min(Math.max(24, field.core), 40.0 + spec.index() * 6.0);
    }

    /**
     * Carve one column of impact bore open to the sky. Deliberately minimal: no glass shatter,
     * no scorch, no core shaping, no effect decoration. Returns blocks written.
     */
    public static int abyss(ServerLevel level, LevelChunk chunk, CorruptionData.Field field, int lx, int lz) {
        double dx = lx + 0.5 - field.x;
        double dz = lz + 0.5 - field.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double shaft = shaftRadius(field);
        // This uses >= where column() uses <, so the two entry points split the disc at the shaft
        // radius with no overlap.
        if (dist >= shaft) return 0;
        Col c = new Col(level, chunk, lx, lz, dist, Math.atan2(dz, dx), field);
        // The scan starts at the heightmap's top non-air block rather than at findGround, so trees
        // and other cover inside the bore are cleared along with the ground.
        int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx & 15, lz & 15);
        // clear down to just above the world floor; the outer 2.5 blocks become a matter wall
        for (int y = top; y > c.minY + 1; y--) {
            // With shaft 24, the wall band covers distances above 21.5. The loop stops at minY +
            // 2, and set() still refuses bedrock and any attempt to turn an obelisk into air.
            c.set(y, dist > shaft - 2.5 ? MATTER() : AIR());
        }
        return c.writes;
    }

    /** Per-column accessor that finds and rewrites the surface. */
    private static final class Col {
        final ServerLevel level;
        final LevelChunk chunk;
        final int lx, lz;
        final double dist, angle;
        final CorruptionData.Field field;
        final int minY, maxY;
        /**
         * ground is the y of the current surface block; bowl() and scar() lower it, and
         * decorations are placed relative to it. wet marks ground as a fluid block, and writes
         * counts the changes made through set().
         */
        int ground;
        boolean wet;
        int writes;

        Col(ServerLevel level, LevelChunk chunk, int lx, int lz, double dist, double angle, CorruptionData.Field field) {
            this.level = level;
            this.chunk = chunk;
            this.lx = lx;
            this.lz = lz;
            this.dist = dist;
            this.angle = angle;
            this.field = field;
            this.minY = Compat.minY(level);
            // set() skips y at or below minY and at or above this limit, two below
            // Compat.maxBuildHeight.
            this.maxY = Compat.maxBuildHeight(level) - 2;
        }

        BlockState get(int y) {
            return chunk.getBlockState(new BlockPos(lx, y, lz));
        }

        void set(int y, BlockState state) {
            if (y <= minY || y >= maxY) return;
            BlockPos p = new BlockPos(lx, y, lz);
            BlockState cur = chunk.getBlockState(p);
            // Block states are shared instances, so reference equality catches a no-op write and
            // keeps it out of the count.
            if (cur == state) return;
            // Bedrock is never replaced, so carving that reaches it leaves it standing.
            if (cur.is(Blocks.BEDROCK)) return;
            // obelisks are never cleared to air
            if (cur.is(ModBlocks.CORRUPT_OBELISK.get()) && state.isAir()) return;
            // writes rises only after every guard has passed, so it counts real changes rather
            // than requests.
            FastBlocks.set(level, chunk, p, state);
            writes++;
        }

        /** Top solid ground: hollows leafy cover, chars wood, stops at the first real solid or fluid. */
        boolean findGround() {
            // The 64-step guard bounds how much cover one call may strip before it gives up on the
            // column.
            int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, lx & 15, lz & 15);
            int guard = 0;
            while (guard++ < 64 && y > minY) {
                BlockPos p = new BlockPos(lx, y, lz);
                BlockState cur = chunk.getBlockState(p);
                if (cur.isAir()) { y--; continue; }
                // Any block holding fluid, waterlogged blocks included, stops the scan; that block
                // itself becomes ground, with wet set.
                if (!cur.getFluidState().isEmpty()) { ground = y; wet = true; return true; }
                if (cur.is(BlockTags.LEAVES)) { set(y, AIR()); y--; continue; }
                if (cur.is(BlockTags.LOGS)) { set(y, ModBlocks.CHARRED_LOG.get().defaultBlockState()); y--; continue; }
                // Blocks with a collision shape end the scan as dry ground, while those without
                // one fall through and are cleared.
                if (!cur.getCollisionShape(chunk, p).isEmpty()) { ground = y; wet = false; return true; }
                // exotic scenery: void it and keep digging
                set(y, AIR());
                y--;
            }
            return false;
        }

        /** Clears glass near the epicentre, except corrupt crystal. */
        void shatterGlass(boolean close) {
            if (!close) return;
            // The scan covers 24 blocks above ground down to 7 below. Any block with the glass
            // sound, corrupt crystal excepted, is removed.
            for (int y = ground + 24; y > ground - 8; y--) {
                BlockState cur = get(y);
                if (cur.isAir()) continue;
                if (cur.getSoundType() == SoundType.GLASS
                        && !cur.is(ModBlocks.CORRUPT_CRYSTAL.get())) {
                    set(y, AIR());
                }
            }
        }

        double hash(int salt) {
            return CorruptTerrain.hash(lx, lz, salt);
        }

        double noise(int salt, double scale) {
            // Dividing block coordinates by scale stretches each noise cell across scale blocks,
            // so a larger scale gives broader blotches.
            return CorruptTerrain.valueNoise(lx / scale, lz / scale, salt);
        }

        void core(CorruptArsenal.Effect effect) {
            // t is the fraction of the core radius, 0 at the centre and 1 at the rim, and Math.max
            // keeps a zero core from dividing by zero. depth caps crater depth at 48; for example,
            // core 100 gives 35.
            double t = dist / Math.max(1, field.core);
            double depth = Math.min(48, field.core * 0.35);
            switch (effect) {
                // Example: core 40, dist 20 and t 0.5 give 36 · (1 - 0.125) = 31.5, which bowl()
                // rounds to 32.
                case SINGULARITY -> bowl(field.core * 0.9 * (1 - t * t * t), MATTER());
                case MIRROR_COLLAPSE -> raise(field.core * 0.7 * Math.pow(1 - t, 1.6),
                        Blocks.BLACKSTONE.defaultBlockState(), ModBlocks.CORRUPT_OBELISK.get().defaultBlockState());
                case ECLIPSE_MAW -> {
                    if (t > 0.55 && t < 0.85) {
                        // The ring between t 0.55 and 0.85 follows half a sine wave and is deepest
                        // at t 0.70, where it reaches core · 0.5. Columns past 0.85 are left
                        // unshaped.
                        bowl(field.core * 0.5 * Math.sin((t - 0.55) / 0.30 * Math.PI), Blocks.OBSIDIAN.defaultBlockState());
                    } else if (t <= 0.55) {
                        // the starved eye: a sealed black pit
                        bowl(3, Blocks.CRYING_OBSIDIAN.defaultBlockState());
                        if (t > 0.5 && hash(11) < 0.3) spike(6 + (int) (hash(12) * 10), Blocks.OBSIDIAN.defaultBlockState());
                    }
                }
                case HOLLOW_CROWN -> {
                    bowl(depth * (1 - t * t), Blocks.BLACKSTONE.defaultBlockState());
                    // seg maps the bearing onto 0..24, and a fractional part under 0.35 picks the
                    // first 35% of each sector. The spike height hashes only the sector number, so
                    // every column of one ray rises 20 to 41 blocks.
                    double seg = (angle + Math.PI) / (Math.PI * 2) * 24; // 24 rays
                    if (t > 0.88 && t < 0.97 && (seg - Math.floor(seg)) < 0.35) {
                        spike(20 + (int) (CorruptTerrain.hash((int) Math.floor(seg), 0, 13) * 22), OBELISK());
                    }
                }
                case PALE_MONOLITH -> {
                    bowl(depth * 0.5 * (1 - t * t), Blocks.CALCITE.defaultBlockState());
                    double ax = lx + 0.5 - field.x;
                    double az = lz + 0.5 - field.z;
                    // ax and az are signed offsets from the epicentre. Within half-width 3.5,
                    // offsets beyond 2.5 on either axis take quartz and the inner part takes
                    // obelisk, each 90 blocks tall.
                    if (Math.abs(ax) <= 3.5 && Math.abs(az) <= 3.5) {
                        spike(90, Math.abs(ax) > 2.5 || Math.abs(az) > 2.5 ? Blocks.QUARTZ_BLOCK.defaultBlockState() : OBELISK());
                    }
                }
                case ECHO_BOMB -> {
                    // stepped tiers
                    double factor = t < 0.33 ? 1.0 : t < 0.66 ? 0.6 : 0.3;
                    bowl(depth * factor, Blocks.COARSE_DIRT.defaultBlockState());
                }
                case WORLDSCAR -> bowl(depth * 1.3 * (1 - t * t), MATTER());
                case GRAVITY_WOUND -> {
                    // island() runs first, so it lifts blocks from the untouched surface; it
                    // leaves ground unchanged, and bowl() then carves from that same level.
                    if (noise(21, 9) > 0.35) island(14 + (int) (hash(22) * 20));
                    bowl(depth * (1 - t * t), MATTER());
                }
                case RIFT_SPEAR -> bowl(depth * (1 - t * t), Blocks.DEEPSLATE.defaultBlockState());
                default -> bowl(depth * (1 - t * t), lining(effect));
            }
        }

        /** Carve a bowl: drop the ground and lay down a floor of the given material. */
        void bowl(double depth, BlockState floor) {
            // Example: ground 70 and depth 9.6 give d = 10 and floorY 60. y 70 down to 61 become
            // air, 60 takes the floor and becomes ground. Depths under 0.5 do nothing, and the
            // floor never drops below minY + 4.
            int d = (int) Math.round(depth);
            if (d <= 0) return;
            int floorY = Math.max(minY + 4, ground - d);
            for (int y = ground; y > floorY; y--) set(y, AIR());
            set(floorY, floor);
            ground = floorY;
        }

        /** Raise a plinth on the ground, capped. */
        void raise(double height, BlockState body, BlockState cap) {
            int h = (int) Math.round(height);
            // The top block takes cap; a height that rounds to 0 or less writes nothing, and
            // ground is not moved.
            for (int y = 1; y <= h; y++) set(ground + y, y == h ? cap : body);
        }

        /** A material column reaching out of the crater bowl. */
        void spike(int height, BlockState state) {
            for (int y = 1; y <= height; y++) set(ground + y, state);
        }

        /** A plucked-up slab hanging above the bowl. */
        void island(int lift) {
            // Copies up to the three top blocks lift blocks higher and then turns the originals to
            // air, skipping air and fluid; ground keeps its old value.
            for (int i = 0; i < 3; i++) {
                BlockState s = get(ground - i);
                if (s.isAir() || !s.getFluidState().isEmpty()) continue;
                set(ground + lift - i, s);
                set(ground - i, AIR());
            }
        }

        /**
         * A straight corridor through the epicentre at a per-field angle, widening with range.
         * Returns true when this column lies inside it.
         */
        boolean scar(double angleOffset, double widthPerDist, int baseWidth, int carve) {
            // The corridor angle depends only on field id and spec, so every column of a field
            // sees the same line. cross is the column's perpendicular distance from that line
            // through the epicentre.
            double scarAngle = Math.PI * 2 * CorruptTerrain.hash(field.id, field.spec, 77) + angleOffset;
            double rx = lx + 0.5 - field.x;
            double rz = lz + 0.5 - field.z;
            double cross = Math.abs(-Math.sin(scarAngle) * rx + Math.cos(scarAngle) * rz);
            double width = baseWidth + (dist * widthPerDist);
            if (cross > width) return false;
            // Sinking falls from the full carve on the centre line to 40% at the edge. For
            // example, carve 40 sinks 40 at cross 0 and 16 where cross equals width, never below
            // minY + 6.
            int sink = (int) (carve * (1 - cross / width * 0.6));
            int floorY = Math.max(minY + 6, ground - sink);
            for (int y = ground; y > floorY; y--) set(y, AIR());
            set(floorY, MATTER());
            ground = floorY;
            return true;
        }

        void scorch(CorruptArsenal.Effect effect) {
            // Here t is measured against the whole field radius rather than the core, so patterns
            // grade across the full field.
            double t = dist / Math.max(1, field.radius);
            double n = hash(1); // per-column surface mottle, stable

            // Submerged columns take a separate path and so never reach the seed roll at the end.
            if (wet) { wetScorch(effect, n); return; }

            switch (effect) {
                case SINGULARITY -> {
                    // burnt-out spiral galaxy
                    double arm = Math.sin(angle * 3 + Math.log(dist + 1) * 6);
                    top(arm > 0.2 ? MATTER() : Blocks.CONCRETE.pick(DyeColor.BLACK).defaultBlockState());
                }
                case MIRROR_COLLAPSE -> {
                    double ring = Math.sin(dist / 12.0);
                    top(ring > 0.6 ? Blocks.CALCITE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState());
                    if (ring > 0.85) set(ground + 1, Blocks.CALCITE.defaultBlockState());
                }
                case ECLIPSE_MAW -> {
                    double vein = Math.abs(noise(71, 25) - 0.5);
                    top(vein < 0.04
                            ? Blocks.CRIMSON_NYLIUM.defaultBlockState()
                            : Blocks.CONCRETE.pick(DyeColor.BLACK).defaultBlockState());
                }
                case HOLLOW_CROWN -> {
                    top(n < 0.6 ? Blocks.DYED_TERRACOTTA.pick(DyeColor.YELLOW).defaultBlockState()
                            : Blocks.BLACKSTONE.defaultBlockState());
                    if (hash(3) < 0.0006) spike(6 + (int) (hash(4) * 10), OBELISK());
                }
                case PALE_MONOLITH -> top(n < 0.5 ? Blocks.CALCITE.defaultBlockState()
                        : n < 0.8 ? Blocks.CONCRETE.pick(DyeColor.WHITE).defaultBlockState()
                        : Blocks.BONE_BLOCK.defaultBlockState());
                case ECHO_BOMB -> {
                    // stepped rings across the whole field
                    int strata = t < 0.33 ? 3 : t < 0.66 ? 2 : 1;
                    bowl(strata, Blocks.COARSE_DIRT.defaultBlockState());
                }
                case WORLDSCAR -> top(MATTER());
                case GRAVITY_WOUND -> {
                    top(MATTER());
                    // Islands hover 20 to 39 blocks up, and only over the inner 60% of the field
                    // where the noise is high.
                    if (noise(21, 9) > 0.55 && t < 0.6) island(10 + (int) (noise(23, 20) * 20 + 10));
                }
                case RIFT_SPEAR -> {
                    // A narrow rift with half-width 3 that widens by 0.004 per block and sinks up
                    // to 70. Columns outside it take deepslate or ash.
                    if (!scar(0, 0.004, 3, 70)) {
                        top(t < 0.5 && n < 0.4 ? Blocks.DEEPSLATE.defaultBlockState() : ASH());
                    }
                }
                case VOID_BLOOM -> {
                    // Six petals are turned by a per-field hash. The threshold rises from 0.6 to
                    // 0.95 with t, so petals narrow toward the rim, and their cores sink 4 to 14
                    // blocks.
                    double petal = Math.cos(angle * 6 + CorruptTerrain.hash(field.id, 0, 3) * 6.28);
                    if (petal > 0.6 + t * 0.35) bowl(4 + (1 - t) * 10, MATTER());
                    else top(petal > 0.3
                            ? Blocks.CONCRETE_POWDER.pick(DyeColor.MAGENTA).defaultBlockState()
                            : ASH());
                }
                case GLITCH_NOVA -> {
                    // square pixel soup, stable per 4x4 cell
                    int cx = Math.floorDiv(lx, 4);
                    int cz = Math.floorDiv(lz, 4);
                    double cn = CorruptTerrain.hash(cx, cz, 5);
                    BlockState px = PIXELS[(int) (cn * PIXELS.length)];
                    top(px);
                    if (CorruptTerrain.hash(cx, cz, 6) > 0.8) set(ground + 1, px);
                }
                case PLAGUE_CORE -> {
                    // concentric rings warped by noise
                    double ring = Math.sin(dist / 24.0 - noise(31, 40) * 3);
                    top(ring > 0.3 ? MATTER() : ring > -0.2 ? Blocks.MYCELIUM.defaultBlockState() : Blocks.PODZOL.defaultBlockState());
                }
                case INVERTED_SUN -> top(n < 0.5 ? Blocks.BLACKSTONE.defaultBlockState()
                        : n < 0.8 ? Blocks.BASALT.defaultBlockState() : Blocks.TINTED_GLASS.defaultBlockState());
                case SHATTER_PRISM -> {
                    if (n < 0.06) {
                        bowl(3 + hash(2) * 5, Blocks.AMETHYST_BLOCK.defaultBlockState());
                    } else {
                        top(n < 0.45 ? Blocks.AMETHYST_BLOCK.defaultBlockState()
                                : n < 0.75 ? Blocks.TINTED_GLASS.defaultBlockState() : CRYSTAL());
                    }
                }
                case STATIC_STORM -> {
                    // Forty streaks per turn, bent by noise; the narrow troughs where |sin| is
                    // below 0.12 become purple glass.
                    double streak = Math.abs(Math.sin(angle * 40 + noise(41, 30) * 4));
                    top(streak < 0.12
                            ? Blocks.STAINED_GLASS.pick(DyeColor.PURPLE).defaultBlockState()
                            : n < 0.3 ? Blocks.GLASS.defaultBlockState() : ASH());
                }
                case ASH_CHOIR -> top(n < 0.7 ? ASH()
                        : Blocks.CONCRETE_POWDER.pick(DyeColor.GRAY).defaultBlockState());
                case NULL_TIDE -> {
                    // ground near sea level floods over soul sand
                    int sea = level.getSeaLevel();
                    // With sea level 63, ground from 52 to 65 floods. That block becomes soul
                    // sand, and water fills y ground + 1 through 64.
                    if (ground < sea + 3 && ground > sea - 12) {
                        set(ground, Blocks.SOUL_SAND.defaultBlockState());
                        for (int y = ground + 1; y <= sea + 1; y++) set(y, Blocks.WATER.defaultBlockState());
                    } else {
                        top(n < 0.5 ? Blocks.SOUL_SOIL.defaultBlockState() : MATTER());
                    }
                }
                case BONE_GARDEN -> {
                    top(n < 0.3 ? Blocks.BONE_BLOCK.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState());
                    double rib = Math.abs(Math.sin(dist / 9.0 + angle * 2));
                    // Ribs lie where |sin| is under 0.05 and are thinned further by noise; their
                    // spikes are 3 to 8 bone blocks.
                    if (rib < 0.05 && noise(51, 18) > 0.5) spike(3 + (int) (noise(52, 6) * 6), Blocks.BONE_BLOCK.defaultBlockState());
                }
                case FRACTURE_ENGINE -> {
                    // Where the two nearest cell points are under 2.5 blocks apart in distance, an
                    // 18-deep magma trench follows the border. Cell interiors sink 1 to 11 blocks
                    // by cell hash.
                    double[] cells = voronoi(lx, lz, 48, 61);
                    if (cells[1] - cells[0] < 2.5) bowl(18, Blocks.MAGMA_BLOCK.defaultBlockState());
                    else bowl(1 + cells[2] * 10, Blocks.COARSE_DIRT.defaultBlockState());
                }
                case CHRONO_ROT -> {
                    top(n < 0.4 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                            : n < 0.75 ? Blocks.SOUL_SOIL.defaultBlockState() : Blocks.PODZOL.defaultBlockState());
                    if (hash(7) < 0.02) set(ground + 1, Blocks.COBWEB.defaultBlockState());
                    else if (hash(7) < 0.05) set(ground + 1, Blocks.DEAD_BUSH.defaultBlockState());
                }
                case RUST_HALO -> {
                    // dist / 32 plus up to 2 of noise is truncated and masked to 0..3, stepping
                    // through the four colours every 32 blocks.
                    int band = (int) (dist / 32.0 + noise(81, 50) * 2) & 3;
                    top(new BlockState[]{
                            Blocks.DYED_TERRACOTTA.pick(DyeColor.RED).defaultBlockState(),
                            Blocks.DYED_TERRACOTTA.pick(DyeColor.ORANGE).defaultBlockState(),
                            Blocks.DYED_TERRACOTTA.pick(DyeColor.CYAN).defaultBlockState(),
                            Blocks.DYED_TERRACOTTA.pick(DyeColor.BROWN).defaultBlockState()
                    }[band]);
                }
                case CINDER_PSALM -> {
                    double[] cells = voronoi(lx, lz, 36, 91);
                    // An edge under 1 lies on a cell border and becomes lava over magma, under 3
                    // becomes magma, and interiors become netherrack.
                    double edge = cells[1] - cells[0];
                    if (edge < 1.0) {
                        set(ground, Blocks.LAVA.defaultBlockState());
                        set(ground - 1, Blocks.MAGMA_BLOCK.defaultBlockState());
                    } else top(edge < 3.0 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.NETHERRACK.defaultBlockState());
                }
                case THORN_REQUIEM -> {
                    top(Blocks.PODZOL.defaultBlockState());
                    // The spire chance falls from 1.4% at the centre to 0.4% at the rim. A spire
                    // is 4 to 12 crystal blocks topped by an end rod.
                    if (hash(8) < 0.004 + (1 - t) * 0.01) {
                        int spires = 4 + (int) (hash(9) * 9);
                        spike(spires, CRYSTAL());
                        set(ground + spires + 1, Blocks.END_ROD.defaultBlockState());
                    }
                }
                case HEX_LATTICE -> {
                    // Columns within 1.1 of an edge of a size-40 hex lattice grow crystal walls 6
                    // to 10 high. Elsewhere, 5% become matter and the rest keep their surface.
                    double edge = hexEdge(lx, lz, 40);
                    if (edge < 1.1) {
                        spike(6 + (int) (noise(101, 30) * 5), CRYSTAL());
                    } else if (n < 0.05) top(MATTER());
                }
                case SPIRAL_SCHISM -> {
                    // Five spiral arms wind with log(dist + 8). arm is the fractional phase to
                    // three decimals, and floorMod keeps negative phases in 0..1. The first 8% of
                    // each arm sinks 8 to 18 blocks.
                    double spiralPhase = (angle - Math.log(dist + 8) * 2.2) / (Math.PI * 2 / 5);
                    double arm = Math.floorMod((long) Math.floor(spiralPhase * 1000), 1000) / 1000.0;
                    if (arm < 0.08) bowl(8 + (1 - t) * 10, MATTER());
                    else top(arm < 0.2 ? Blocks.CONCRETE.pick(DyeColor.PURPLE).defaultBlockState() : ASH());
                }
                default -> {
                }
            }

            // About one column in 500 becomes a seed: its ground turns to matter and the packed
            // position goes to the level's corruption data.
            if (hash(99) < 0.002) {
                // rare seed point recorded in the corruption data
                set(ground, MATTER());
                CorruptionData data = CorruptionData.get(level);
                data.seed(new BlockPos(lx, ground, lz).asLong());
            }
        }

        void wetScorch(CorruptArsenal.Effect effect, double n) {
            // submerged columns: glassy families mark the surface block, the rest convert the
            // first solid block below the water
            switch (effect) {
                // ground here is the fluid block itself. These three families replace it with
                // glass or crystal: HEX_LATTICE on lattice edges, the others where n is below
                // 0.25.
                case INVERTED_SUN, SHATTER_PRISM, HEX_LATTICE -> {
                    double edge = effect == CorruptArsenal.Effect.HEX_LATTICE
                            ? hexEdge(lx, lz, 40) : n;
                    boolean cell = effect == CorruptArsenal.Effect.HEX_LATTICE ? edge < 1.1 : n < 0.25;
                    if (cell) set(ground, effect == CorruptArsenal.Effect.INVERTED_SUN
                            ? Blocks.TINTED_GLASS.defaultBlockState() : CRYSTAL());
                }
                default -> {
                    // Cinder columns have a 15% chance of magma replacing the fluid surface, and
                    // then stop.
                    if (effect == CorruptArsenal.Effect.CINDER_PSALM && n < 0.15) {
                        set(ground, Blocks.MAGMA_BLOCK.defaultBlockState());
                        return;
                    }
                    // Searches up to 11 blocks below the surface, staying above minY, for the
                    // first block that is neither fluid nor air, and converts only that block.
                    for (int y = ground - 1; y > ground - 12 && y > minY; y--) {
                        BlockState s = get(y);
                        if (!s.getFluidState().isEmpty() || s.isAir()) continue;
                        set(y, n < 0.5 ? MATTER() : Blocks.SOUL_SAND.defaultBlockState());
                        break;
                    }
                }
            }
        }

        void top(BlockState state) {
            set(ground, state);
        }
    }

    private static final BlockState[] PIXELS = {
            Blocks.WOOL.pick(DyeColor.MAGENTA).defaultBlockState(),
            Blocks.WOOL.pick(DyeColor.LIME).defaultBlockState(),
            Blocks.WOOL.pick(DyeColor.CYAN).defaultBlockState(),
            Blocks.CONCRETE.pick(DyeColor.BLACK).defaultBlockState(),
            Blocks.CONCRETE.pick(DyeColor.WHITE).defaultBlockState(),
            Blocks.CONCRETE.pick(DyeColor.RED).defaultBlockState(),
            Blocks.CONCRETE.pick(DyeColor.BLUE).defaultBlockState(),
            Blocks.CONCRETE.pick(DyeColor.YELLOW).defaultBlockState()
    };

    /**
     * Each helper builds the default state on every call, reading registered blocks through get()
     * then instead of holding them in static fields like PIXELS.
     */
    static BlockState AIR() { return Blocks.AIR.defaultBlockState(); }
    static BlockState MATTER() { return ModBlocks.CORRUPTED_MATTER.get().defaultBlockState(); }
    static BlockState ASH() { return ModBlocks.CORRUPTED_ASH.get().defaultBlockState(); }
    static BlockState CRYSTAL() { return ModBlocks.CORRUPT_CRYSTAL.get().defaultBlockState(); }
    static BlockState OBELISK() { return ModBlocks.CORRUPT_OBELISK.get().defaultBlockState(); }

    /** Floor material of a core bowl for the given effect. */
    static BlockState lining(CorruptArsenal.Effect effect) {
        // Families not listed fall to corrupted matter; core() reaches this only through its
        // default branch.
        Block floor = switch (effect) {
            case ECLIPSE_MAW, INVERTED_SUN -> Blocks.OBSIDIAN;
            case PALE_MONOLITH, BONE_GARDEN -> Blocks.BONE_BLOCK;
            case GLITCH_NOVA, STATIC_STORM -> Blocks.STAINED_GLASS.pick(DyeColor.PURPLE);
            case SHATTER_PRISM, THORN_REQUIEM, HEX_LATTICE -> ModBlocks.CORRUPT_CRYSTAL.get();
            case ASH_CHOIR -> ModBlocks.CORRUPTED_ASH.get();
            case NULL_TIDE -> Blocks.SOUL_SAND;
            case FRACTURE_ENGINE, CINDER_PSALM -> Blocks.MAGMA_BLOCK;
            case CHRONO_ROT -> Blocks.MOSSY_COBBLESTONE;
            case RUST_HALO -> Blocks.DYED_TERRACOTTA.pick(DyeColor.RED);
            default -> ModBlocks.CORRUPTED_MATTER.get();
        };
        return floor.defaultBlockState();
    }

    // ---- hash noise: stable across restarts --------------------------------------------

    public static double hash(int x, int z, int salt) {
        // Each input is multiplied by its own 64-bit constant and the results are XORed together,
        // then mixed by three shift-xor and multiply rounds. The top 53 bits become a double in
        // [0, 1), so equal inputs give equal results.
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F1L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53);
    }

    public static double valueNoise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double tx = x - x0;
        double tz = z - z0;
        // Smoothstep 3t² - 2t³ flattens the weights near lattice points so blotches join without
        // creases; t 0.25 becomes 0.15625, and 0.5 stays 0.5.
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = hash(x0, z0, salt);
        double b = hash(x0 + 1, z0, salt);
        double c = hash(x0, z0 + 1, salt);
        double d = hash(x0 + 1, z0 + 1, salt);
        // Bilinear blend, first along x on both rows and then between the rows by tz; corner
        // values in [0, 1) keep the result in [0, 1).
        return a + (b - a) * tx + (c + (d - c) * tx - (a + (b - a) * tx)) * tz;
    }

    /** Worley: {nearestDist, secondDist, cellHash} at cell scale. */
    public static double[] voronoi(int x, int z, int cellSize, int salt) {
        // Each cell holds one point, jittered inside it by two hashes, and the points of the 3 by
        // 3 cells around the column's own cell are compared. hv is the hash of the nearest point's
        // cell.
        int cx = Math.floorDiv(x, cellSize);
        int cz = Math.floorDiv(z, cellSize);
        double best = Double.MAX_VALUE, second = Double.MAX_VALUE, hv = 0;
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                double px = (cx + i + hash(cx + i, cz + j, salt)) * cellSize;
                double pz = (cz + j + hash(cx + i, cz + j, salt + 1)) * cellSize;
                double d = Math.sqrt((px - x) * (px - x) + (pz - z) * (pz - z));
                // A new nearest pushes the old nearest into second, so second never falls below
                // best.
                if (d < best) { second = best; best = d; hv = hash(cx + i, cz + j, salt + 2); }
                else if (d < second) second = d;
            }
        }
        return new double[]{best, second, hv};
    }

    /** Distance (block-ish units) to the hex lattice's nearest edge; small = on an edge. */
    public static double hexEdge(int x, int z, double size) {
        // pointy-top axial coords
        double q = (x * Math.sqrt(3) / 3 - z / 3.0) / size;
        double r = (z * 2.0 / 3) / size;
        // cube round
        double cx = q, cz = r, cy = -cx - cz;
        // Cube coordinates must sum to zero, and rounding each one separately can break that, so
        // the component that moved most is recomputed from the other two.
        double rx = Math.round(cx), ry = Math.round(cy), rz = Math.round(cz);
        double dx = Math.abs(rx - cx), dy = Math.abs(ry - cy), dz = Math.abs(rz - cz);
        if (dx > dy && dx > dz) rx = -ry - rz;
        else if (dy > dz) ry = -rx - rz;
        else rz = -rx - ry;
        // local coords inside the cell, then fractional distance to the cell's flat edge
        double px = cx - rx, py = cy - ry, pz = cz - rz;
        // m is the largest cube offset from the chosen centre. The result is 0.75 · size at the
        // centre (30 for size 40) and falls toward 0 as m nears 0.5.
        double m = Math.max(Math.abs(px), Math.max(Math.abs(py), Math.abs(pz)));
        return (0.5 - m) * size * 1.5;
    }
}
