// Stand-in for Blaze3D's ByteBufferBuilder (com.mojang.blaze3d.vertex): only passed to MultiBufferSource.immediate.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    public ByteBufferBuilder(int capacity) {}
}
