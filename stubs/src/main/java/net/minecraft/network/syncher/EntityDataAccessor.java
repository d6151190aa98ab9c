// Stand-in of Minecraft: the key of one synched entity value (its id within the entity class and its serializer).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
