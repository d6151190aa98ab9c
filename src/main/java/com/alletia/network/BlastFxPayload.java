/*
 * Sends a blast's position, radius, effect bits and implosion ticks for effects. flagsOf turns a
 * warhead's traits and a debris switch into the bit set, and has tests single bits after decoding.
 * The codec writes the three coordinates as doubles and the rest as varints, and it reads them
 * back in the same order.
 */
package com.alletia.network;

import com.alletia.AlleTiaMod;
import com.alletia.warhead.Warhead;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BlastFxPayload(double x, double y, double z, int radius, int flags, int implosionTicks) implements CustomPacketPayload {
    /**
     * Each flag is a distinct power of two, so flags combine with bitwise OR without colliding.
     */
    public static final int NEUTRON = 1;
    public static final int EMP = 2;
    public static final int THERMOBARIC = 4;
    public static final int EXOTIC = 8;
    public static final int FALLOUT = 16;
    public static final int COBALT = 32;
    public static final int VACUUM = 64;
    public static final int FRAGMENT = 128;
    public static final int CLUSTER = 256;
    public static final int SUBMUNITION = 512;
    public static final int RADIOLOGICAL = 1024;
    public static final int PHASED = 2048;
    public static final int CRYOGENIC = 4096;
    public static final int ION_STORM = 8192;
    public static final Type<BlastFxPayload> TYPE = new Type<>(AlleTiaMod.id("blast_fx"));
    public static final StreamCodec<FriendlyByteBuf, BlastFxPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> { buf.writeDouble(pkt.x()); buf.writeDouble(pkt.y()); buf.writeDouble(pkt.z()); buf.writeVarInt(pkt.radius()); buf.writeVarInt(pkt.flags()); buf.writeVarInt(pkt.implosionTicks()); },
            buf -> new BlastFxPayload(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

    public static int flagsOf(Warhead warhead, boolean hasDebris) {
        // Debris alone sets FALLOUT. For example, debris plus the NEUTRON and EMP traits gives 16
        // | 1 | 2 = 19.
        int flags = hasDebris ? FALLOUT : 0;
        if (warhead.is(Warhead.Trait.NEUTRON)) flags |= NEUTRON;
        if (warhead.is(Warhead.Trait.EMP)) flags |= EMP;
        // Some trait pairs share one effect bit. Thermobaric and incendiary both set THERMOBARIC,
        // and the same holds for EXOTIC and COBALT below.
        if (warhead.is(Warhead.Trait.THERMOBARIC) || warhead.is(Warhead.Trait.INCENDIARY)) flags |= THERMOBARIC;
        if (warhead.is(Warhead.Trait.ANTIMATTER) || warhead.is(Warhead.Trait.DARK_MATTER)) flags |= EXOTIC;
        if (warhead.is(Warhead.Trait.COBALT) || warhead.is(Warhead.Trait.DIRTY)) flags |= COBALT;
        if (warhead.is(Warhead.Trait.VACUUM)) flags |= VACUUM;
        if (warhead.is(Warhead.Trait.FRAGMENTATION)) flags |= FRAGMENT;
        if (warhead.is(Warhead.Trait.CLUSTER)) flags |= CLUSTER;
        if (warhead.is(Warhead.Trait.RADIOLOGICAL)) flags |= RADIOLOGICAL;
        if (warhead.is(Warhead.Trait.PHASED)) flags |= PHASED;
        if (warhead.is(Warhead.Trait.CRYOGENIC)) flags |= CRYOGENIC;
        if (warhead.is(Warhead.Trait.ION_STORM)) flags |= ION_STORM;
        return flags;
    }

    /**
     * Returns true if any bit of the argument is set, so a mask with several bits matches when at
     * least one of them is present.
     */
    public boolean has(int flag) { return (flags & flag) != 0; }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
