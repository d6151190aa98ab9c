// Stand-in of Minecraft: a receiver of packets.
package net.minecraft.network;

public interface PacketListener {
}
