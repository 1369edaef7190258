// Stand-in for Minecraft's LevelAccessor (net.minecraft.world.level): the level interface (named by the Flywheel reflection).
package net.minecraft.world.level;

public interface LevelAccessor extends BlockAndTintGetter {
}
