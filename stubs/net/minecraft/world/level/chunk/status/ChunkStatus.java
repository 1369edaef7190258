// Stand-in for Minecraft's ChunkStatus (net.minecraft.world.level.chunk.status): only FULL, the status of a loaded chunk.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
