package com.alletia.system;

import com.alletia.Nbt;
import com.alletia.AlleTiaMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/**
 * Everything the world remembers about radiation.
 *
 * Radiation is stored as *zones*: a place, a size, a strength and the time they started. Nothing is stored per block; the dose at any point is the sum over all zones, each falling off with distance, and the whole thing serializes as a short list of numbers.
 *
 * Zones decay linearly over their duration. Once fully decayed, the
 * zone is dropped on the next prune.
 */
public final class RadiationData extends SavedData {

    public static final String FILE = "alletia_fallout";

    /**
     * Loading goes through read and saving through write, both by way of a CompoundTag.
     */
    public static final SavedDataType<RadiationData> TYPE = new SavedDataType<>(AlleTiaMod.id("alletia_fallout"),
        RadiationData::new,
        CompoundTag.CODEC.xmap(RadiationData::read, data -> data.write(new CompoundTag())), null);

    /**
     * Order does not matter, and zones that overlap add up.
     */
    private final List<Zone> zones = new ArrayList<>();

    // --- The zone. ----------------------------------------------------------

    /**
     * A contaminated place.
     *
     * @param x        centre x
     * @param y        centre y
     * @param z        centre z
     * @param radius   how far it is dangerous
     * @param strength rads/second at the dead centre, when it was made
     * @param start    game time it was made
     * @param duration ticks until it has fully decayed
     */
    public record Zone(double x, double y, double z, double radius, float strength,
                       long start, long duration) {

        /** 0..1, fading linearly to nothing over the duration. */
        public float remaining(long now) {
            long age = now - start;
            // A start still in the future counts as full strength.
            if (age <= 0) return 1.0F;
            if (age >= duration) return 0.0F;
            // Duration 1000 at age 250 leaves 0.75.
            return 1.0F - (float) age / (float) duration;
        }

        /** Dose this zone alone delivers at a point, scaled by how much of its life it has left. */
        public float doseAt(double px, double py, double pz, long now) {
            double dx = px - x, dy = py - y, dz = pz - z;
            double dsq = dx * dx + dy * dy + dz * dz;
            double rsq = radius * radius;
            // Comparing squares skips the root for points outside. Radius 0 always returns here,
            // before any division by it.
            if (dsq >= rsq) return 0.0F;

            // Quadratic falloff towards the edge.
            double proximity = 1.0 - Math.sqrt(dsq) / radius;
            return (float) (strength * proximity * proximity * remaining(now));
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("X", x);
            tag.putDouble("Y", y);
            tag.putDouble("Z", z);
            tag.putDouble("Radius", radius);
            tag.putFloat("Strength", strength);
            tag.putLong("Start", start);
            tag.putLong("Duration", duration);
            return tag;
        }

        public static Zone load(CompoundTag tag) {
            // Keys must match those written in save.
            return new Zone(Nbt.getDouble(tag, "X"), Nbt.getDouble(tag, "Y"), Nbt.getDouble(tag, "Z"),
                Nbt.getDouble(tag, "Radius"), Nbt.getFloat(tag, "Strength"),
                Nbt.getLong(tag, "Start"), Nbt.getLong(tag, "Duration"));
        }
    }

    // --- The data. ----------------------------------------------------------

    public static RadiationData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public void add(Zone zone) {
        zones.add(zone);
        // Without setDirty the new zone would not be saved.
        setDirty();
    }

    /** Add a zone from its parts. */
    public void addZone(Vec3 center, double radius, float strength, long now, long duration) {
        add(new Zone(center.x, center.y, center.z, radius, strength, now, duration));
    }

    /** The dose a point receives, from every zone the world still remembers. */
    public float doseAt(Vec3 pos, long now) {
        float total = 0.0F;
        for (Zone zone : zones) {
            // The sum is not capped; overlapping zones simply add.
            total += zone.doseAt(pos.x, pos.y, pos.z, now);
        }
        return total;
    }

    public float doseAt(BlockPos pos, long now) {
        // Measured at the block's centre, 0.5 in from its corner.
        return doseAt(Vec3.atCenterOf(pos), now);
    }

    /** Drop zones that have fully decayed. */
    public void prune(long now) {
        // Marked dirty only when something was actually removed.
        if (zones.removeIf(z -> z.remaining(now) <= 0.0F)) setDirty();
    }

    public List<Zone> zones() {
        // A read-only view that follows later changes to the list.
        return Collections.unmodifiableList(zones);
    }

    /** Wipe it all. Returns how many zones were dropped. */
    public int clear() {
        int dropped = zones.size();
        zones.clear();
        setDirty();
        return dropped;
    }

    private CompoundTag write(CompoundTag root) {
        ListTag list = new ListTag();
        for (Zone zone : zones) {
            list.add(zone.save());
        }
        root.put("Zones", list);
        return root;
    }

    private static RadiationData read(CompoundTag root) {
        RadiationData data = new RadiationData();
        // 10 is the NBT tag type of a compound; entries of other types are not read as zones.
        ListTag list = Nbt.getList(root, "Zones", 10);
        for (int i = 0; i < list.size(); i++) {
            data.zones.add(Zone.load(Nbt.getCompound(list, i)));
        }
        return data;
    }
}
