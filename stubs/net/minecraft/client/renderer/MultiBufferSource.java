// Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer): buffer sources that draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource();
    }

    class BufferSource implements MultiBufferSource {
        public void endBatch() {}
    }
}
