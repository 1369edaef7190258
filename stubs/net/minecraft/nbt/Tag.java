// Stand-in for Minecraft's Tag (net.minecraft.nbt): the NBT value type.
package net.minecraft.nbt;

public interface Tag {
}
