package com.alletia.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Environment effect: <b>acid rain</b>.
 *
 * <p>The rain belongs to a <i>cloud</i> hanging high above a center point. After a start
 * delay the rain begins and keeps falling beneath the cloud for a fixed duration, after
 * which it clears on its own.
 *
 * <p>While it rains the deluge gradually dissolves exposed grass into coarse dirt, rots
 * leaves away, and poisons/withers everything caught under the open sky (spectators and
 * creative-mode players are immune).
 */
public final class AcidRain {
    /** Per-dimension list of clouds; a dimension can hold several overlapping showers. */
    private static final Map<ResourceKey<Level>, List<Cloud>> ACTIVE = new HashMap<>();
    /** Ticks the rain falls beneath a cloud once its delay has run out (12 s). */
    public static final int DURATION = 240;

    private AcidRain() {}

    /** Spawns a cloud above {@code center} that starts raining after {@code delay} + 20 ticks. */
    public static void start(ServerLevel level, Vec3 center, int radius, int delay) {
        // The extra 20 ticks mean even a delay of 0 waits a second, and a delay of 40 gives 60
        // silent ticks before the first raining tick.
        ACTIVE.computeIfAbsent(level.dimension(), d -> new ArrayList<>())
                .add(new Cloud(center, radius, delay + 20));
    }

    /** Advances every cloud in this dimension and removes the finished ones. */
    public static void tick(ServerLevel level) {
        List<Cloud> clouds = ACTIVE.get(level.dimension());
        // An emptied list stays in the map until forget(), so the empty check matters as much as
        // the null check.
        if (clouds == null || clouds.isEmpty()) return;
        // Removal goes through the iterator, because removing from the list inside the loop would
        // throw ConcurrentModificationException.
        Iterator<Cloud> it = clouds.iterator();
        while (it.hasNext()) if (it.next().tick(level)) it.remove();
    }

    /** Drops a dimension's clouds. */
    public static void forget(ServerLevel level) {
        // Clouds dropped here vanish mid-shower and never finish their duration.
        ACTIVE.remove(level.dimension());
    }

    /** One cloud: it waits out its delay, then rains for a while. */
    private static final class Cloud {
        private final Vec3 center;
        private final int radius;
        /** Ticks left before the rain starts. */
        private int delay;
        /** Ticks of active rain — 0 until the delay runs out, then counts up to {@link #DURATION}. */
        private int age;
        /**
         * Counts surface samples that were found, whether or not the block changed, and is capped
         * at radius * 20.
         */
        private int placed;

        Cloud(Vec3 center, int radius, int delay) {
            this.center = center;
            this.radius = radius;
            this.delay = delay;
        }

        /** Ticks the cloud; returns true when its rain window has ended and it should be removed. */
        boolean tick(ServerLevel level) {
            if (delay > 0) {
                delay--;                                    // not raining yet — no visual
                return false;
            }
            age++;
            RandomSource random = level.getRandom();
            double hang = 18.0;
            // Radius of the affected disc, e.g. radius 4 reaches 12 blocks.
            double reach = radius * 3.0;

            if (age % 2 == 0) {
                // the deluge falling from the hanging cloud
                level.sendParticles(ParticleTypes.ITEM_SLIME, center.x, center.y + hang, center.z,
                        60, reach * 0.5, 2.0, reach * 0.5, 0.0);
                level.sendParticles(ParticleTypes.FALLING_WATER, center.x, center.y + hang - 2.0,
                        center.z, 80, reach * 0.5, 1.0, reach * 0.5, 0.0);
                level.sendParticles(ParticleTypes.SNEEZE, center.x, center.y + hang + 2.0, center.z,
                        20, reach * 0.4, 1.5, reach * 0.4, 0.0);
            }
            if (age % 20 == 0) {                            // once a second: audio + corrosive hit
                level.playSound(null, center.x, center.y, center.z, SoundEvents.WEATHER_RAIN,
                        SoundSource.WEATHER, 6.0F, 0.6F);
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(center, center).inflate(reach, 64.0, reach))) {
                    if (target.isSpectator()) continue;
                    if (target instanceof Player player && player.isCreative()) continue;
                    // The box is square and 64 high, and this 3D distance trims it to a sphere, so
                    // height above or below the center counts too.
                    if (target.position().distanceTo(center) >= reach) continue;
                    // Shelter is judged from the block above the entity's feet, so any roof over
                    // that spot blocks the effects.
                    if (level.canSeeSky(target.blockPosition().above())) {
                        // Poison II for 80 ticks and Wither for 60, reapplied every 20 ticks, so
                        // both stay active while exposed and linger briefly after.
                        target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1));
                        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0));
                    }
                }
            }
            // Four samples every other tick; radius 5 caps at 100 samples, reached after 50
            // raining ticks. Over 240 ticks at most 480 samples occur, so the cap only binds below
            // radius 24.
            if (age % 2 == 0 && placed < radius * 20) {     // gradual, capped dissolution
                for (int i = 0; i < 4; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // The square root spreads samples evenly over the disc's area rather than
                    // bunching them at the center.
                    double distance = Math.sqrt(random.nextDouble()) * reach;
                    int x = (int) Math.floor(center.x + Math.cos(angle) * distance);
                    int z = (int) Math.floor(center.z + Math.sin(angle) * distance);
                    BlockPos top = surface(level, x, (int) Math.floor(center.y), z);
                    // Unloaded or empty columns are skipped without counting toward the cap.
                    if (top == null) continue;
                    BlockState state = level.getBlockState(top);
                    if (state.is(Blocks.GRASS_BLOCK)) {
                        // Flag 3 notifies neighbours and sends the change to clients.
                        level.setBlock(top, Blocks.COARSE_DIRT.defaultBlockState(), Block.UPDATE_ALL);
                    } else if (state.is(BlockTags.LEAVES)) {
                        level.setBlock(top, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                    placed++;
                }
            }
            // True on the tick age reaches 240, so the rain lasts exactly DURATION ticks.
            return age >= DURATION;
        }

        /** The first non-air block scanning down from 24 above the given column, within 48 blocks. */
        private static BlockPos surface(ServerLevel level, int x, int y, int z) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y + 24, z);
            // Only the starting block's chunk is checked, which covers the whole column since x
            // and z stay fixed.
            if (!level.isLoaded(cursor)) return null;
            // Scans y + 23 down to y - 24 inclusive; null if all 48 are air.
            for (int i = 0; i < 48; i++) {
                cursor.move(0, -1, 0);
                if (!level.getBlockState(cursor).isAir()) {
                    return cursor.immutable();
                }
            }
            return null;
        }
    }
}
