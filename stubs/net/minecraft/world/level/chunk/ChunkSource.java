// Stand-in for Minecraft's ChunkSource (net.minecraft.world.level.chunk): hands out the loaded chunks of a Level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** The chunk if it is loaded, else null. */
    @Nullable
    public LevelChunk getChunk(int x, int z, boolean load) {
        return level.isChunkLoaded(x, z) ? level.getChunk(x, z) : null;
    }

    @Nullable
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunk(x, z, load);
    }
}
