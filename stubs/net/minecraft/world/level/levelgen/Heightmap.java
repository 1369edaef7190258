// Stand-in for Minecraft's Heightmap (net.minecraft.world.level.levelgen): only the heightmap kinds.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING
    }
}
