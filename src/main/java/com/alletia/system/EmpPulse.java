package com.alletia.system;

import com.alletia.Compat;
import com.alletia.entity.MissileEntity;
import com.alletia.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * What the detonation's pulse does to nearby redstone, vehicles, missiles and
 * living things.
 */
public final class EmpPulse
{
    /** Blocks from the epicentre knocked out. */
    private static final int REACH = 28;

    private EmpPulse() {}

    /**
     * Knocks out redstone around an epicentre. Returns how many things dropped.
     */
    public static int fire(ServerLevel level, Vec3 center, int radius)
    {
        // Only redstone changes are counted; entities affected are not.
        int changed = knockOutRedstone(level, center);

        // Living things nearby are blinded and slowed.
        blind(level, center, radius);

        // Vehicles inside the field go dark and cannot be driven.
        knockOutVehicles(level, center, radius);

        level.playSound(null, center.x, center.y, center.z,
            ModSounds.EMP_PULSE.get(), SoundSource.BLOCKS, 12.0F, 1.0F);

        return changed;
    }

    /**
     * Switches off lit torches and lamps and powered repeaters, comparators
     * and wire in range; nothing is moved or broken.
     */
    private static int knockOutRedstone(ServerLevel level, Vec3 center)
    {
        BlockPos origin = BlockPos.containing(center);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        int changed = 0;
        for (int x = -REACH; x <= REACH; x++)
        {
            // The scan covers 57 × 29 × 57 positions, roughly 94,000, with half the reach
            // vertically.
            for (int y = -REACH / 2; y <= REACH / 2; y++)
            {
                for (int z = -REACH; z <= REACH; z++)
                {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    // Unloaded positions are skipped so the pulse never loads chunks.
                    if (!level.isLoaded(cursor)) continue;

                    BlockState state = level.getBlockState(cursor);
                    BlockState off = darkened(state);
                    if (off == null) continue;

                    // Block-updating: the point is that the whole network
                    // behind the line drops with it.
                    level.setBlock(cursor, off, Block.UPDATE_ALL);
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * The state this block has once the pulse hits it, or {@code null} if it is
     * already dark / isn't redstone.
     *
     * <p>Pure: no level, no writes. Shared with the outage in
     * DetonationPhases, so the two agree about what an EMP does to a block.
     */
    static BlockState darkened(BlockState state)
    {
        // A state that is already off gives null, so callers only count and write real changes.
        if (state.getBlock() instanceof RedstoneTorchBlock && state.getValue(RedstoneTorchBlock.LIT)) {
            return state.setValue(RedstoneTorchBlock.LIT, false);
        }
        if (state.getBlock() instanceof RedstoneLampBlock && state.getValue(RedstoneLampBlock.LIT)) {
            return state.setValue(RedstoneLampBlock.LIT, false);
        }
        if (state.getBlock() instanceof RepeaterBlock && state.getValue(RepeaterBlock.POWERED)) {
            return state.setValue(RepeaterBlock.POWERED, false);
        }
        if (state.getBlock() instanceof ComparatorBlock && state.getValue(ComparatorBlock.POWERED)) {
            return state.setValue(ComparatorBlock.POWERED, false);
        }
        // Wire carries a power level from 0 to 15 rather than a powered flag.
        if (state.is(Blocks.REDSTONE_WIRE) && state.getValue(BlockStateProperties.POWER) > 0) {
            return state.setValue(BlockStateProperties.POWER, 0);
        }
        return null;
    }

    private static void knockOutVehicles(ServerLevel level, Vec3 center, int radius)
    {
        // Vehicles are disabled for 600 ticks at the centre, falling to 200 at the edge of reach.
        // Missiles are only hit within three radii.
        double reach = radius * 4.0 + 16.0;
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(center, center).inflate(reach);

        for (var entity : level.getEntities((Entity) null, box, e -> true)) {
            double distance = entity.position().distanceTo(center);
            if (distance > reach) continue;

            if (entity instanceof com.alletia.vehicle.AbstractVehicle vehicle)
            {
                int ticks = (int) (200 + 400 * (1.0 - distance / reach));
                vehicle.empDisable(ticks);
            }
            else if (entity instanceof MissileEntity missile && distance < radius * 3.0)
            {
                // The missile's electronics fail and it bursts without breaking blocks.
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    missile.getX(), missile.getY(), missile.getZ(), 40, .6, .6, .6, .3);
                // The missile is the source of the explosion, and NONE means no blocks are broken.
                level.explode(missile, missile.getX(), missile.getY(), missile.getZ(),
                    3.0F, Level.ExplosionInteraction.NONE);
                missile.discard();
            }
        }
    }

    /** Blinds and slows living things near the epicentre. */
    private static void blind(ServerLevel level, Vec3 center, int radius)
    {
        // The box is a cube, and the distance check trims it to a sphere.
        double reach = radius * 1.5;
        net.minecraft.world.phys.AABB box =
            new net.minecraft.world.phys.AABB(
                center.x - reach, center.y - reach, center.z - reach,
                center.x + reach, center.y + reach, center.z + reach);

        for (var entity : level.getEntities((Entity) null, box, e -> e instanceof LivingEntity)) {
            // The predicate already keeps only living entities; the pattern match supplies the
            // cast.
            if (entity instanceof LivingEntity living) {
                double distance = entity.position().distanceTo(center);
                if (distance > reach) continue;

                // Effects last 260 ticks at the centre and 60 at the edge. Slowness uses amplifier
                // 1, which is level II.
                int ticks = (int) (200 * (1.0 - distance / reach)) + 60;
                living.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, ticks, 0, false, true, true));
                living.addEffect(new MobEffectInstance(Compat.slowness(), ticks, 1, false, true, true));
            }
        }
    }
}
