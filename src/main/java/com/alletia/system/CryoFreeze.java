package com.alletia.system;

import com.alletia.Compat;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A cryo burst: freezes and slows living entities nearby, snuffs fires, and picks the frost blocks a frozen column
 * settles on.
 */
public final class CryoFreeze {
    /** Ticks of freezing added at the very centre, fading towards the edge. */
    public static final int FROZEN_TICKS = 600;

    private CryoFreeze() {
    }

    /** Flash-freezes living entities with range-attenuated falloff: {@link LivingEntity#setTicksFrozen} past the
     * freezing threshold plus Slowness / Mining Fatigue. Returns how many were caught. */
    public static int chill(ServerLevel level, Vec3 center, int radius) {
        // Reach a little past twice the burst radius.
        double reach = radius * 2.0 + 6.0;
        int caught = 0;
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(reach))) {
            double distance = living.position().distanceTo(center);
            // The entity query returns a box. This distance test trims its corners to a sphere.
            if (distance > reach || living.isSpectator()) {
                continue;
            }
            // Full freeze at the centre, fading to just-cold at the edge of the burst.
            double strength = 1.0 - distance / reach;
            // The max never shortens a stronger freeze that is already applied. Starting from the
            // freeze threshold puts every caught entity past it.
            living.setTicksFrozen(Math.max(living.getTicksFrozen(),
                    living.getTicksRequiredToFreeze() + (int) (FROZEN_TICKS * strength)));
            living.clearFire();
            // Entities inside half the reach get amplifier 3, the rest amplifier 1. The extra 60
            // ticks give even the edge a short slow.
            living.addEffect(new MobEffectInstance(Compat.slowness(), (int) (FROZEN_TICKS * strength) + 60, strength > 0.5 ? 3 : 1));
            living.addEffect(new MobEffectInstance(Compat.miningFatigue(), (int) (FROZEN_TICKS * strength) + 60, 1));
            // Stop the entity in place.
            living.setDeltaMovement(Vec3.ZERO);
            caught++;
        }
        // Put out fires within the reach, capped at 48 blocks.
        snuffFires(level, center, (int) Math.min(48.0, reach));
        level.sendParticles(ParticleTypes.SNOWFLAKE, center.x, center.y + 2.0, center.z, 400,
                radius * 0.8, 3.0, radius * 0.8, 0.08);
        level.sendParticles(ParticleTypes.CLOUD, center.x, center.y + 1.0, center.z, 160,
                radius * 0.6, 1.5, radius * 0.6, 0.02);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 6.0F, 0.5F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.POWDER_SNOW_BREAK, SoundSource.BLOCKS, 8.0F, 0.6F);
        return caught;
    }

    /** Removes fire and soul fire in loaded blocks within a disc of {@code reach} around {@code center}, from 6
     * blocks below to 10 blocks above it. */
    private static void snuffFires(ServerLevel level, Vec3 center, int reach) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int cx = (int) Math.floor(center.x);
        int cy = (int) Math.floor(center.y);
        int cz = (int) Math.floor(center.z);
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                if (x * x + z * z > reach * reach) {
                    continue;
                }
                for (int y = -6; y <= 10; y++) {
                    cursor.set(cx + x, cy + y, cz + z);
                    // Unloaded positions are skipped so the scan doesn't read chunks that aren't
                    // in memory.
                    if (!level.isLoaded(cursor)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(cursor);
                    if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
                        // Flag 3 notifies neighbours and sends the change to clients.
                        level.setBlock(cursor, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /** The block a frozen column settles on, by its distance ratio from the centre. */
    public static BlockState frost(double ratio, RandomSource random) {
        // The inner half is 35% blue ice and otherwise packed ice. The outer ring is 25% packed
        // ice and otherwise snow blocks.
        if (ratio < 0.5) {
            return random.nextFloat() < 0.35F ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState();
        }
        return random.nextFloat() < 0.25F ? Blocks.PACKED_ICE.defaultBlockState() : Blocks.SNOW_BLOCK.defaultBlockState();
    }
}
