// Stand-in for Minecraft's BlockGetter (net.minecraft.world.level): the world type that block-state lookups take; nothing reads through it.
package net.minecraft.world.level;

public interface BlockGetter {
}
