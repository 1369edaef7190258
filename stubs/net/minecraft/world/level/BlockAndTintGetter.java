// Stand-in for Minecraft's BlockAndTintGetter (net.minecraft.world.level): the block getter the renderer's light lookups take.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
