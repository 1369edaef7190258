// Stand-in for Sable's plot: the square of chunks (inclusive) where a sub-level's blocks live, and their block bounds.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class LevelPlot {
    private final int minChunkX, minChunkZ, maxChunkX, maxChunkZ;
    @Nullable
    private BoundingBox3ic boundingBox;

    public LevelPlot(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        this.minChunkX = minChunkX;
        this.minChunkZ = minChunkZ;
        this.maxChunkX = maxChunkX;
        this.maxChunkZ = maxChunkZ;
    }

    public boolean contains(ChunkPos pos) {
        return pos.x >= minChunkX && pos.x <= maxChunkX && pos.z >= minChunkZ && pos.z <= maxChunkZ;
    }

    public boolean contains(Vec3 pos) {
        return contains(new ChunkPos((int) Math.floor(pos.x) >> 4, (int) Math.floor(pos.z) >> 4));
    }

    /** Block bounds of the structure inside the plot, or null while it has no blocks. */
    @Nullable
    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(@Nullable BoundingBox3ic boundingBox) {
        this.boundingBox = boundingBox;
    }
}
