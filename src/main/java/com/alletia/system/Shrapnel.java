package com.alletia.system;

import com.alletia.Compat;
import com.alletia.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shrapnel: steel fragments thrown outward from the blast. Each fragment is a ray that wounds the
 * nearest living target it crosses, and otherwise shatters fragile blocks or cracks stone it hits.
 */
public final class Shrapnel {
    private Shrapnel() {
    }

    /** Live bursts per dimension. */
    private static final Map<ResourceKey<Level>, List<Burst>> ACTIVE = new HashMap<>();

    /** Fragments launched per tick of burst life. */
    private static final int RAYS_PER_TICK = 160;

    /** Block → its cracked form. */
    private static final Map<Block, Block> CRACKED = new IdentityHashMap<>();

    static {
        // Identity lookup works because each block is a single registered instance. Some entries
        // map to a coarser block rather than a cracked one.
        CRACKED.put(Blocks.STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS);
        CRACKED.put(Blocks.DEEPSLATE_BRICKS, Blocks.CRACKED_DEEPSLATE_BRICKS);
        CRACKED.put(Blocks.DEEPSLATE_TILES, Blocks.CRACKED_DEEPSLATE_TILES);
        CRACKED.put(Blocks.NETHER_BRICKS, Blocks.CRACKED_NETHER_BRICKS);
        CRACKED.put(Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS);
        CRACKED.put(Blocks.STONE, Blocks.COBBLESTONE);
        CRACKED.put(Blocks.SMOOTH_STONE, Blocks.COBBLESTONE);
        CRACKED.put(Blocks.GRASS_BLOCK, Blocks.COARSE_DIRT);
        CRACKED.put(Blocks.BRICKS, Blocks.COBBLESTONE);
    }

    /** Starts a fragment burst; ray count and range grow with the blast radius. */
    public static void start(ServerLevel level, Vec3 center, int radius, @Nullable Entity source) {
        // Radius 20 gives 580 rays. From radius 79 upward the count is capped at 1400, and radius
        // 0 or less gives 300.
        int rays = Mth.clamp(300 + radius * 14, 300, 1400);
        // Range is three times the radius, so radius 20 reaches 60 blocks.
        ACTIVE.computeIfAbsent(level.dimension(), key -> new ArrayList<>())
                .add(new Burst(level, center, radius * 3.0, rays, source));
        level.playSound(null, center.x, center.y, center.z, ModSounds.SHRAPNEL.get(), SoundSource.BLOCKS, 8.0F, 1.0F);
    }

    public static void tick(ServerLevel level) {
        List<Burst> bursts = ACTIVE.get(level.dimension());
        if (bursts == null || bursts.isEmpty()) {
            return;
        }
        // At 160 rays per tick, a 580-ray burst is removed after its fourth tick.
        for (Iterator<Burst> it = bursts.iterator(); it.hasNext(); ) {
            if (it.next().tick(level)) {
                it.remove();
            }
        }
    }

    public static boolean active(ServerLevel level) {
        List<Burst> bursts = ACTIVE.get(level.dimension());
        return bursts != null && !bursts.isEmpty();
    }

    public static void forget(ServerLevel level) {
        ACTIVE.remove(level.dimension());
    }

    /** One charge's fragment volley, launched a share per tick until all rays are thrown. */
    private static final class Burst {
        private final Vec3 center;
        private final double range;
        private final int rays;
        @Nullable
        private final Entity source;
        private final List<Entity> defenders;
        private final RandomSource random;
        private int thrown;

        Burst(ServerLevel level, Vec3 center, double range, int rays, @Nullable Entity source) {
            // Rays start 1.2 above the center, but the target sweep uses the unraised center.
            this.center = center.add(0.0, 1.2, 0.0);
            this.range = range;
            this.rays = rays;
            this.source = source;
            // The seed comes from x and z only, so bursts at the same column throw identical
            // patterns.
            random = RandomSource.create(Double.doubleToLongBits(center.x) ^ Double.doubleToLongBits(center.z));
            AABB sweep = new AABB(center, center).inflate(range);
            // Targets are captured once. Anything entering range after the burst starts is never
            // hit.
            defenders = level.getEntities((Entity) null, sweep, target -> target instanceof LivingEntity
                    && target.isAlive() && !target.isSpectator());
        }

        /** Launch this tick's share of rays. Returns true once every ray has been thrown. */
        boolean tick(ServerLevel level) {
            DamageSource shot = level.damageSources().explosion(source, source);
            // Block damage follows the rule as it stands on each tick.
            boolean tearDown = NuclearBlastRules.griefing(level);
            int until = Math.min(rays, thrown + RAYS_PER_TICK);
            while (thrown < until) {
                double yaw = random.nextDouble() * Math.PI * 2.0;
                // pitch is biased downward, so most fragments head into the ground around the blast
                double pitch = (random.nextDouble() - 0.62) * Math.PI * 0.55;
                // Pitch spans about -61 to +38 degrees, and 62% of draws land below horizontal.
                // The direction is a unit vector.
                Vec3 direction = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
                        Math.sin(yaw) * Math.cos(pitch));
                fly(level, direction, shot, tearDown);
                thrown++;
            }
            return thrown >= rays;
        }

        /**
         * A ray is one fragment: it flies in a straight line until it wounds a target, misses,
         * runs out of range or stops in a solid block. Fragile blocks are broken and passed
         * through, up to three times, each costing part of the remaining range.
         */
        private void fly(ServerLevel level, Vec3 direction, DamageSource shot, boolean tearDown) {
            Vec3 at = center;
            double budget = range;
            int bounces = 0;
            // A fragment passes at most three fragile blocks, and needs more than one block of
            // range left.
            while (bounces < 3 && budget > 1.0) {
                Vec3 end = at.add(direction.scale(budget));
                if (!loaded(level, end)) {
                    // fall back to a shorter ray rather than touching unloaded chunks
                    end = at.add(direction.scale(Math.min(budget, 24.0)));
                    if (!loaded(level, end)) {
                        return;
                    }
                }
                BlockHitResult wall = level.clip(Compat.clip(level, at, end,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE));
                // The segment is cut at the wall, so only targets in front of the block can be
                // wounded.
                end = wall.getType() == HitResult.Type.MISS ? end : wall.getLocation();
                // Targets are checked before the block, so a hit target spends the fragment even
                // when a wall lies behind it.
                if (wound(level, at, end, shot)) {
                    return;
                }
                if (wall.getType() == HitResult.Type.MISS) {
                    return;
                }
                budget -= at.distanceTo(end);
                BlockPos struck = wall.getBlockPos();
                // Without griefing, every block stops the fragment unchanged.
                if (!tearDown) {
                    return;
                }
                LevelChunk column = FastBlocks.loadedChunk(level, struck.getX(), struck.getZ());
                if (column == null) {
                    return;
                }
                BlockState state = column.getBlockState(struck);
                if (fragile(state)) {
                    // Resuming 0.6 past the hit point continues beyond the cleared block. For
                    // example, with range 60 and glass at 20, the remaining budget goes from 40 to
                    // 28.
                    FastBlocks.set(level, column, struck, Blocks.AIR.defaultBlockState());
                    at = end.add(direction.scale(0.6));
                    budget *= 0.7;
                    bounces++;
                    continue;
                }
                // Solid blocks stop the fragment; some may crack, more likely the closer the hit.
                Block cracked = CRACKED.get(state.getBlock());
                // The crack chance is 0.6 * (remaining share + 0.2). That gives 0.72 with the full
                // range left, 0.42 at half, and 0.12 near the end.
                if (cracked != null && random.nextFloat() < 0.6F * (float) (budget / range + 0.2)) {
                    FastBlocks.set(level, column, struck, cracked.defaultBlockState());
                }
                return;
            }
        }

        /** Blocks a fragment breaks and flies through: leaves, glass, wool, ice and anything very weak. */
        private static boolean fragile(BlockState state) {
            // Resistance below 0.8 also counts as fragile, unless the block has a cracked form.
            return state.is(BlockTags.LEAVES) || state.getSoundType() == SoundType.GLASS || state.is(BlockTags.WOOL)
                    || state.is(Blocks.ICE) || (state.getBlock().getExplosionResistance() < 0.8F
                    && !CRACKED.containsKey(state.getBlock()));
        }

        /**
         * Hurts the nearest target this ray segment crosses, at most one: a fragment that has hit
         * something is spent. Invulnerability frames are cleared so every fragment lands.
         */
        private boolean wound(ServerLevel level, Vec3 from, Vec3 to, DamageSource shot) {
            Entity hit = null;
            double nearest = Double.MAX_VALUE;
            for (Entity candidate : defenders) {
                // The burst's own source is never wounded.
                if (!candidate.isAlive() || candidate == source) {
                    continue;
                }
                // The 0.2 padding lets a ray that grazes an entity still count as a hit.
                Optional<Vec3> cross = candidate.getBoundingBox().inflate(0.2).clip(from, to);
                if (cross.isPresent() && from.distanceToSqr(cross.get()) < nearest) {
                    nearest = from.distanceToSqr(cross.get());
                    hit = candidate;
                }
            }
            if (hit == null) {
                return false;
            }
            // damage falls off with straight-line distance from the blast, not distance along the ray
            double fromCenter = center.distanceTo(hit.position());
            // Damage ranges from 25 at the center down to 5 at or beyond range. Half range gives
            // 15.
            float damage = (float) (5.0 + 20.0 * Math.max(0.0, 1.0 - fromCenter / range));
            hit.setInvulnerableTime(0);
            Compat.hurt(hit, shot, damage);
            return true;
        }

        private static boolean loaded(ServerLevel level, Vec3 point) {
            int x = Mth.floor(point.x);
            int z = Mth.floor(point.z);
            // getChunkNow never loads a chunk, so an unloaded column reads as not loaded.
            return level.getChunkSource().getChunkNow(x >> 4, z >> 4) != null && level.hasChunk(x >> 4, z >> 4);
        }
    }
}
