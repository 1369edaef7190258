// Stand-in for Minecraft's ClientChunkCache (net.minecraft.client.multiplayer): the client level's chunk source.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    public ClientChunkCache(ClientLevel level) {
        super(level);
    }
}
