package com.alletia.system;

import com.alletia.block.entity.BombBlockEntity;
import com.alletia.entity.FallingBombEntity;
import com.alletia.warhead.CustomDesign;
import com.alletia.warhead.Warhead;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Fuse behaviour for custom warheads: fuse lookup, the AIRBURST height check, the proximity
 * check and remote triggering.
 *
 * <p>A warhead with no parsable design has no fuse, so it cannot airburst.
 */
public final class CustomFuses {

    /** How far from the player a remote trigger reaches, in blocks. */
    public static final double REMOTE_RANGE = 256.0;
    /** AIRBURST bursts below this many blocks above the ground beneath the warhead. */
    public static final double AIRBURST_HEIGHT = 9.0;

    /** Placed remote-fuse bombs, held weakly so unloaded block entities can be collected. */
    private static final Set<BombBlockEntity> REMOTE_BOMBS =
            Collections.newSetFromMap(new WeakHashMap<BombBlockEntity, Boolean>());

    private CustomFuses() {
    }

    /** The fuse of a custom warhead, or {@code null} when there is no warhead or no parsable design. */
    @Nullable
    public static CustomDesign.Fuse fuse(@Nullable Warhead warhead) {
        // No warhead means no fuse.
        if (warhead == null) {
            return null;
        }
        CustomDesign design = CustomDesign.parse(warhead.id());
        return design == null ? null : design.fuse();
    }

    /**
     * The height above the ground in this column, in blocks, measured against
     * {@code Heightmap.Types.MOTION_BLOCKING}.
     */
    public static double heightAboveGround(Level level, Vec3 at) {
        // Floor the coordinates so negative positions pick the right column. MOTION_BLOCKING gives
        // the first free y above the top blocking block. With the top block at 63, ground is 64,
        // and a warhead at 72.5 is 8.5 up.
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(at.x), (int) Math.floor(at.z));
        return at.y - ground;
    }

    /** True when this warhead has an AIRBURST fuse and is below burst height. */
    public static boolean airburst(Level level, Warhead warhead, Vec3 at) {
        // The fuse is checked first, so the heightmap is only read for AIRBURST warheads.
        return fuse(warhead) == CustomDesign.Fuse.AIRBURST
                && heightAboveGround(level, at) < AIRBURST_HEIGHT;
    }

    /**
     * Whether a living, non-spectator, non-creative entity other than the owner is within
     * {@code reach} of {@code at}.
     */
    public static boolean someoneNear(Level level, Vec3 at, @Nullable UUID owner, double reach) {
        // The box is a cube. The distance test in the filter trims the match to a sphere of radius
        // reach.
        AABB box = new AABB(at.x - reach, at.y - reach, at.z - reach, at.x + reach, at.y + reach, at.z + reach);
        return !level.getEntitiesOfClass(LivingEntity.class, box, entity ->
                entity.isAlive()
                        && !entity.isSpectator()
                        && !(entity instanceof Player player && player.isCreative())
                        && (owner == null || !owner.equals(entity.getUUID()))
                        && entity.position().distanceTo(at) <= reach
        ).isEmpty();
    }

    public static void watchRemote(BombBlockEntity bomb) {
        REMOTE_BOMBS.add(bomb);
    }

    public static void forgetRemote(BombBlockEntity bomb) {
        REMOTE_BOMBS.remove(bomb);
    }

    /**
     * Triggers the remote-fuse bombs and falling bombs within {@link #REMOTE_RANGE} that accept
     * this player's trigger.
     *
     * @return how many bombs were triggered
     */
    public static int triggerRemote(ServerLevel level, Player player) {
        int count = 0;
        Vec3 from = player.position();
        // Iterate over a copy, because the loop removes entries from the set.
        List<BombBlockEntity> bombs = new ArrayList<>(REMOTE_BOMBS);
        for (BombBlockEntity be : bombs) {
            // Bombs that were removed or are in another level are dropped from tracking.
            if (be.isRemoved() || be.getLevel() != level) {
                REMOTE_BOMBS.remove(be);
                continue;
            }
            BlockPos pos = be.getBlockPos();
            // remoteTrigger is only asked of bombs in range. A triggered bomb leaves the set, so
            // it is counted once.
            if (from.distanceTo(Vec3.atCenterOf(pos)) <= REMOTE_RANGE && be.remoteTrigger(player.getUUID())) {
                REMOTE_BOMBS.remove(be);
                count++;
            }
        }
        // Falling bombs are not tracked, so look for them around the player.
        AABB box = player.getBoundingBox().inflate(REMOTE_RANGE);
        for (FallingBombEntity falling : level.getEntitiesOfClass(FallingBombEntity.class, box,
                entity -> from.distanceTo(entity.position()) <= REMOTE_RANGE
                        && entity.waitingForRemote(player.getUUID()))) {
            falling.remoteTrigger();
            count++;
        }
        return count;
    }
}
