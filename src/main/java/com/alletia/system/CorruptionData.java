package com.alletia.system;

import com.alletia.Nbt;
import com.alletia.AlleTiaMod;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved world-corruption state: the active {@link Field}s, the id counter, the spread counter
 * and the capped spread frontier.
 */
public final class CorruptionData extends SavedData {

    public static final String FILE = "alletia_corruption";

    /**
     * Stored under FILE; read rebuilds the state from the compound tag, and write fills a fresh
     * tag on save.
     */
    public static final SavedDataType<CorruptionData> TYPE = new SavedDataType<>(
            AlleTiaMod.id(FILE), CorruptionData::new,
            CompoundTag.CODEC.xmap(CorruptionData::read, data -> data.write(new CompoundTag())),
            null);

    /** One active corruption field. */
    public static final class Field {

        public int id;
        public int spec;
        public double x;
        public double y;
        public double z;
        /** The field radius, blocks. */
        public int radius;
        public int core;
        public int crater;
        /** The game time the field was added at. */
        public long start;
        public double front;
        /** The next ring the sweep will take, in chunks from the centre. */
        public int ring;
        public int slot;
        /** The chunk currently being worked, packed, or {@link Long#MIN_VALUE} when none. */
        public long workChunk = Long.MIN_VALUE;
        /** The next column within {@link #workChunk} to work on. */
        public int workColumn;
        public boolean boss;
        public int echoes;
        /** Packed chunks the sweep has already finished. */
        public final LongOpenHashSet done = new LongOpenHashSet();

        public int centreChunkX() {
            // Floor before the cast so negative coordinates fall in the right chunk: x = -0.5
            // floors to -1, and -1 >> 4 is chunk -1. A plain cast would give 0.
            return (int) Math.floor(x) >> 4;
        }

        public int centreChunkZ() {
            return (int) Math.floor(z) >> 4;
        }

        /** The outermost ring the sweep takes: one chunk past the radius. */
        public int maxRing() {
            // Example: radius 40 gives 40 >> 4 = 2, plus 1, so ring 3.
            return (radius >> 4) + 1;
        }

        public boolean swept() {
            // True only after the maxRing ring itself has been taken.
            return ring > maxRing();
        }

        /** Outward sweep progress, {@code 0..1}. */
        public float progress() {
            // The denominator is maxRing + 1, so progress reaches 1 when ring passes maxRing.
            // Radius 40 (maxRing 3) at ring 2 gives 2 / 4 = 0.5. The min caps any ring beyond
            // that.
            return Math.min(1.0F, (float) ring / (maxRing() + 1));
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Id", this.id);
            tag.putInt("Spec", this.spec);
            tag.putDouble("X", this.x);
            tag.putDouble("Y", this.y);
            tag.putDouble("Z", this.z);
            tag.putInt("Radius", this.radius);
            tag.putInt("Core", this.core);
            tag.putInt("Crater", this.crater);
            tag.putLong("Start", this.start);
            tag.putDouble("Front", this.front);
            tag.putInt("Ring", this.ring);
            tag.putInt("Slot", this.slot);
            tag.putBoolean("Boss", this.boss);
            tag.putInt("Echoes", this.echoes);
            // Written even when no chunk is in progress, so Long.MIN_VALUE survives a reload.
            tag.putLong("Work", this.workChunk);
            tag.putInt("Column", this.workColumn);
            // Stored as a flat array. Set order is not kept.
            tag.putLongArray("Done", this.done.toLongArray());
            return tag;
        }

        public static Field load(CompoundTag tag) {
            Field f = new Field();
            f.id = Nbt.getInt(tag, "Id");
            f.spec = Nbt.getInt(tag, "Spec");
            f.x = Nbt.getDouble(tag, "X");
            f.y = Nbt.getDouble(tag, "Y");
            f.z = Nbt.getDouble(tag, "Z");
            f.radius = Nbt.getInt(tag, "Radius");
            f.core = Nbt.getInt(tag, "Core");
            f.crater = Nbt.getInt(tag, "Crater");
            f.start = Nbt.getLong(tag, "Start");
            f.front = Nbt.getDouble(tag, "Front");
            f.ring = Nbt.getInt(tag, "Ring");
            f.slot = Nbt.getInt(tag, "Slot");
            f.boss = Nbt.getBoolean(tag, "Boss");
            f.echoes = Nbt.getInt(tag, "Echoes");
            // A missing key means no chunk in progress, not the packed value 0.
            f.workChunk = tag.contains("Work") ? Nbt.getLong(tag, "Work") : Long.MIN_VALUE;
            f.workColumn = Nbt.getInt(tag, "Column");
            for (long chunk : Nbt.getLongArray(tag, "Done")) {
                f.done.add(chunk);
            }
            return f;
        }
    }

    public final List<Field> fields = new ArrayList<>();
    /** The id the next added field takes. */
    public int nextId = 1;
    public long spread;

    /** Packed positions waiting to spread. Bounded by {@link #MAX_FRONTIER}. */
    public final LongArrayList frontier = new LongArrayList();

    /** The frontier never grows past this; seeds beyond it are dropped. */
    public static final int MAX_FRONTIER = 4096;

    public static CorruptionData get(ServerLevel level) {
        // With no saved file, this creates an empty state through the no-argument constructor.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public Field add(int spec, double x, double y, double z, int radius, int core, long start) {
        Field f = new Field();
        // Ids count up from nextId and are never reused by this class.
        f.id = this.nextId++;
        f.spec = spec;
        f.x = x;
        f.y = y;
        f.z = z;
        f.radius = radius;
        f.core = core;
        f.start = start;
        this.fields.add(f);
        // Marks the data dirty so the new field is saved.
        setDirty();
        return f;
    }

    /** Queue a position on the frontier, dropping it if the frontier is full. */
    public void seed(long packedPos) {
        // Once the frontier is full, further seeds are dropped without notice.
        if (this.frontier.size() < MAX_FRONTIER) {
            this.frontier.add(packedPos);
        }
    }

    /**
     * Fields and counters are public. Code that changes them directly must call this, or the
     * change is not saved.
     */
    public void touch() {
        setDirty();
    }

    private CompoundTag write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Field f : this.fields) {
            list.add(f.save());
        }
        tag.put("Fields", list);
        tag.putInt("NextId", this.nextId);
        tag.putLong("Spread", this.spread);
        tag.putLongArray("Frontier", this.frontier.toLongArray());
        return tag;
    }

    private static CorruptionData read(CompoundTag tag) {
        CorruptionData data = new CorruptionData();
        // 10 is the NBT compound tag type. Entries of any other type are not read as fields.
        ListTag list = Nbt.getList(tag, "Fields", 10);
        for (int i = 0; i < list.size(); i++) {
            data.fields.add(Field.load(Nbt.getCompound(list, i)));
        }
        // Keeps new ids at 1 or above even if the stored counter is missing or not positive.
        data.nextId = Math.max(1, Nbt.getInt(tag, "NextId"));
        data.spread = Nbt.getLong(tag, "Spread");
        for (long pos : Nbt.getLongArray(tag, "Frontier")) {
            data.frontier.add(pos);
        }
        return data;
    }
}
