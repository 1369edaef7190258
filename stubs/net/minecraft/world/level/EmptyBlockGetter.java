// Stand-in for Minecraft's EmptyBlockGetter (net.minecraft.world.level): the empty world, passed to block-state lookups.
package net.minecraft.world.level;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE
}
