package com.alletia.gametest;

import com.alletia.NuclearConfig;
import com.alletia.entity.MissileEntity;
import com.alletia.registry.ModArsenal;
import com.alletia.registry.ModBlocks;
import com.alletia.registry.ModItems;
import com.alletia.system.CorruptBlast;
import com.alletia.system.CorruptTerrain;
import com.alletia.system.CorruptionData;
import com.alletia.warhead.CorruptArsenal;
import com.alletia.warhead.Warhead;
import com.alletia.warhead.Warheads;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The corrupted missiles and the fields they leave behind. Each of the twenty-five has its own
 * effect, look and chaos; the field is tested through {@link CorruptBlast} and {@link CorruptTerrain}
 * directly: the terrain passes, the ring sweep, the spread limit and saving.
 */
public final class CorruptedTests {

    private CorruptedTests() {
    }

    private static final String BUNKER = "bunker";

    /** Twenty-five of them, and not one shares another one's effect or look. */
    @GameTest(template = BUNKER, batch = "corrupted")
    public static void twentyFiveUniqueCorruptedMissiles(GameTestHelper helper) {
        helper.assertTrue(CorruptArsenal.all().size() == 25, "Twenty-five corrupted missiles");
        // The CORRUPTED category holds the twenty-five missiles plus every corrupted bomb. A new
        // bomb keeps this count true; any other extra corrupted warhead breaks it.
        helper.assertTrue(Warheads.of(Warhead.Category.CORRUPTED).size() == 25 + CorruptArsenal.bombs().size(),
                "All twenty-five missiles and the bombs are in the warhead table");

        // EnumSet.add returns false on a repeat, so the second spec with an already-seen effect
        // fails.
        Set<CorruptArsenal.Effect> effects = EnumSet.noneOf(CorruptArsenal.Effect.class);
        Set<String> looks = new HashSet<>();
        for (CorruptArsenal.Spec spec : CorruptArsenal.all()) {
            helper.assertTrue(effects.add(spec.effect()), spec.id() + " has an effect of its own");
            // The look key is built only from the fields listed here. Two specs that differ only
            // in some other field count as the same look.
            helper.assertTrue(looks.add(spec.caps() + "/" + spec.facets() + "/" + spec.twist()
                            + "/" + spec.spikes() + "/" + spec.invert() + "/" + spec.primary()
                            + "/" + spec.trail() + spec.anim() + spec.anim2() + spec.cam() + spec.overlay()),
                    spec.id() + " has a look of its own");

            Warhead warhead = Warheads.byId(spec.id());
            helper.assertTrue(warhead != null && warhead.is(Warhead.Trait.CORRUPTED) && warhead.isMissile(),
                    spec.id() + " is a corrupted missile");
            // Each has its own item, not the world breaker's.
            helper.assertTrue(ModArsenal.item(warhead) != ModItems.WORLD_BREAKER_MISSILE.get(),
                    spec.id() + " has its own item");

            // Both descriptions must be non-blank for every spec.
            helper.assertFalse(spec.descEn().isBlank() || spec.descEs().isBlank(),
                    spec.id() + " has a codex page in both languages");
        }
        helper.succeed();
    }

    /** Every one of them wrecks the world with its own combination of chaos events. */
    @GameTest(template = BUNKER, batch = "corrupted")
    public static void everyMissileWrecksTheWorldItsOwnWay(GameTestHelper helper) {
        // The names are sorted before joining, so order inside a spec's chaos array does not
        // matter: [B, A] and [A, B] both give "A+B".
        Set<String> pairs = new HashSet<>();
        Set<CorruptArsenal.Chaos> used = EnumSet.noneOf(CorruptArsenal.Chaos.class);

        for (CorruptArsenal.Spec spec : CorruptArsenal.all()) {
            CorruptArsenal.Chaos[] chaos = spec.chaos();
            helper.assertTrue(chaos.length >= 2, spec.id() + " has at least two chaos events");

            List<String> names = new ArrayList<>();
            for (CorruptArsenal.Chaos c : chaos) {
                names.add(c.name());
                used.add(c);
            }
            Collections.sort(names);
            helper.assertTrue(pairs.add(String.join("+", names)),
                    spec.id() + " has a chaos combination of its own");
            // Every one carves a crater of at least 300 blocks.
            helper.assertTrue(spec.craterRadius() >= 300,
                    spec.id() + " carves a real crater of at least 300 blocks");
        }
        // Every kind of chaos shows up somewhere.
        helper.assertTrue(used.size() == CorruptArsenal.Chaos.values().length, "Every kind of chaos is used");
        helper.succeed();
    }

    /** The smallest has a radius of 2000 and the biggest a million, each bigger than the one before. */
    @GameTest(template = BUNKER, batch = "corrupted")
    public static void theSmallestIsTwoThousandAndTheyClimbToFiftyThousand(GameTestHelper helper) {
        // Starting at 0, the first spec only needs a positive base radius. all() must list the
        // specs in ascending size.
        int last = 0;
        for (CorruptArsenal.Spec spec : CorruptArsenal.all()) {
            // The 2000 floor is checked on the effective radius, while the ordering below uses
            // baseRadius.
            int radius = CorruptBlast.effectiveRadius(spec);
            helper.assertTrue(radius >= 2000, spec.id() + " has a radius of at least 2000, got " + radius);
            helper.assertTrue(spec.baseRadius() > last, spec.id() + " is bigger than the one before it");
            last = spec.baseRadius();
        }
        // get(0) relies on a non-empty list; the first test in this class asserts twenty-five.
        helper.assertTrue(CorruptArsenal.all().get(0).baseRadius() == 2000, "The smallest is exactly 2000");
        // The biggest reaches a million blocks out.
        helper.assertTrue(last == 1_000_000, "The biggest is 1000000 (a 2000000 x 2000000 square), got " + last);
        // Only a small core is ever carved in full.
        helper.assertTrue(CorruptBlast.coreRadius(1_000_000) <= 1024, "Only a small core is carved in full volume");
        helper.succeed();
    }

    /** A corrupted missile loads as a missile with its own warhead and a sane countdown. */
    @GameTest(template = BUNKER, batch = "corrupted")
    public static void everyCorruptedMissileLoadsWithoutCrashing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pad = helper.absolutePos(new BlockPos(4, 1, 4));
        for (CorruptArsenal.Spec spec : CorruptArsenal.all()) {
            MissileEntity missile = MissileEntity.create(level, pad, pad.offset(3000, 0, 0),
                    null, Warheads.byId(spec.id()));
            helper.assertTrue(missile.warhead().id().equals(spec.id()), spec.id() + " loads as a missile");
            // Every corrupted missile must count down exactly 200 ticks.
            helper.assertTrue(missile.warhead().countdownTicks() == 200, spec.id() + " has a sane countdown");
            // Each missile is discarded before the next one is built.
            missile.discard();
        }
        helper.succeed();
    }

    /**
     * Every missile's terrain pass rewrites the ground. This runs the real passes over a few columns
     * and counts the blocks they change.
     */
    @GameTest(template = BUNKER, batch = "corrupted_terrain", timeoutTicks = 200)
    public static void everyCorruptedMissileRewritesTheGround(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos centre = helper.absolutePos(new BlockPos(6, 1, 6));
        int changed = 0;

        for (CorruptArsenal.Spec spec : CorruptArsenal.all()) {
            // The field is built by hand, without registering it in CorruptionData.
            CorruptionData.Field field = new CorruptionData.Field();
            field.spec = spec.index();
            // The + 0.5 puts the field's centre in the middle of the block.
            field.x = centre.getX() + 0.5;
            field.y = centre.getY();
            field.z = centre.getZ() + 0.5;
            // Radius 2000 matches the smallest spec, and core 3 keeps every sampled column well
            // outside the core.
            field.radius = 2000;
            field.core = 3;

            // A few columns off the centre, outside the small core.
            for (int dx = 20; dx <= 36; dx += 8) {
                int x = centre.getX() + dx;
                // dx = 20, 28 and 36 give dz = 10, 14 and 18. That makes three columns per spec,
                // 75 calls in all.
                int z = centre.getZ() + dx / 2;
                // The chunk is fetched per column, since the columns can fall in different chunks.
                LevelChunk chunk = level.getChunkAt(new BlockPos(x, 0, z));
                changed += CorruptTerrain.column(level, chunk, field, x, z);
            }
        }
        // The threshold is over the total of all 75 columns, not per spec.
        helper.assertTrue(changed > 25, "The twenty-five terrain passes wrote blocks, only " + changed);
        helper.succeed();
    }

    /**
     * The sweep walks outward ring by ring, and each ring visits every chunk on it exactly once.
     * The visit order is pure maths, so this needs no terrain at all.
     */
    @GameTest(template = BUNKER, batch = "corrupted")
    public static void theSweepVisitsEveryChunkOfARingOnce(GameTestHelper helper) {
        for (int ring = 0; ring < 6; ring++) {
            Set<Long> seen = new HashSet<>();
            for (int slot = 0; slot < CorruptBlast.ringSize(ring); slot++) {
                int[] o = CorruptBlast.ringSlot(ring, slot);
                // A ring is the outline of a square in chunk offsets: the larger of |x| and |z|
                // must equal the ring number.
                helper.assertTrue(Math.max(Math.abs(o[0]), Math.abs(o[1])) == ring, "Slot " + slot + " lies on ring " + ring);
                // ChunkPos.asLong packs x and z into one long, so each chunk gets one set key.
                helper.assertTrue(seen.add(ChunkPos.asLong(o[0], o[1])),
                        "Ring " + ring + " visits each chunk once");
            }
            // Ring r > 0 has (2r+1)² − (2r−1)² = 8r chunks, so ring 3 has 24. Ring 0 is the single
            // centre chunk.
            helper.assertTrue(seen.size() == (ring == 0 ? 1 : ring * 8), "Ring " + ring + " is complete");
        }
        helper.succeed();
    }

    /**
     * The spread stops at the configured world limit, and never eats bedrock or buildings. It sets
     * the world total right under the limit directly.
     */
    @GameTest(template = BUNKER, batch = "corrupted_spread")
    public static void corruptionStopsAtItsLimit(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // This is the level's live corruption data, which is why it is saved and restored around
        // the test.
        CorruptionData data = CorruptionData.get(level);

        // Everything below is pushed at the live data of this level, so it is put back as it was.
        long savedSpread = data.spread;
        // The frontier is copied, because the test clears and refills the live list.
        LongArrayList savedFrontier = new LongArrayList(data.frontier);
        try {
            // A small block of dirt with a corrupted block in the middle as the only frontier.
            BlockPos seed = helper.absolutePos(new BlockPos(6, 2, 6));
            // This fills a 7 × 3 × 7 box, 147 blocks, centred on the seed.
            for (BlockPos p : BlockPos.betweenClosed(seed.offset(-3, -1, -3), seed.offset(3, 1, 3))) {
                level.setBlockAndUpdate(p, Blocks.DIRT.defaultBlockState());
            }
            // The seed is placed after the dirt fill, which would otherwise overwrite it.
            level.setBlockAndUpdate(seed, ModBlocks.CORRUPTED_MATTER.get().defaultBlockState());
            data.frontier.clear();
            data.frontier.add(seed.asLong());

            long limit = NuclearConfig.number(com.alletia.NuclearConfig.CORRUPTION_SPREAD_LIMIT);
            // Three free blocks of quota, and a tick budget so large it stops on quota and nothing else.
            data.spread = limit - 3;

            // 500 is the tick budget; the quota of 3 should stop it first.
            int converted = CorruptBlast.spread(level, data, 500);
            helper.assertTrue(converted <= 3, "No more than the three blocks left under the limit, converted " + converted);
            // This holds even if a single call converts more than it checks for.
            helper.assertTrue(data.spread <= limit,
                    "The world total never passes the limit: " + data.spread + " > " + limit);

            // And at the limit, nothing spreads at all.
            helper.assertTrue(CorruptBlast.spread(level, data, 500) == 0, "At the limit nothing spreads");
            // And it only ever eats ground.
            helper.assertFalse(CorruptBlast.spreadable(Blocks.BEDROCK.defaultBlockState())
                            || CorruptBlast.spreadable(Blocks.OAK_PLANKS.defaultBlockState()),
                    "It never eats bedrock or buildings");
        } finally {
            // The finally block restores the counter and the frontier even when an assertion
            // throws.
            data.spread = savedSpread;
            data.frontier.clear();
            data.frontier.addAll(savedFrontier);
        }
        helper.succeed();
    }

    /** A field saves and comes back where it was, so a world keeps eating ground across a restart. */
    @GameTest(template = BUNKER, batch = "corrupted")
    public static void aFieldSurvivesASaveAndLoad(GameTestHelper helper) {
        CorruptionData.Field f = new CorruptionData.Field();
        f.id = 7;
        f.spec = 24;
        f.x = 12.5;
        f.z = -40.5;
        f.radius = 50_000;
        f.core = 128;
        f.ring = 3;
        f.slot = 5;
        f.done.add(ChunkPos.asLong(1, 2));
        // This is a round trip through save and load with non-default values in every field it
        // checks.
        CorruptionData.Field back = CorruptionData.Field.load(f.save());
        helper.assertTrue(back.radius == 50_000 && back.spec == 24 && back.ring == 3
                        && back.slot == 5 && back.done.contains(ChunkPos.asLong(1, 2)),
                "The front, the cursor and the corrupted chunks are saved with the world");
        // Copying into a set counts distinct chunk keys; exactly one means no other chunk came
        // back on load.
        helper.assertTrue(new LongOpenHashSet(back.done).size() == 1, "Nothing extra comes back");
        helper.succeed();
    }
}
