// Stand-in for Blaze3D's NativeImage (com.mojang.blaze3d.platform): pixels in an int array, uploaded to the bound GL texture.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    // Packed as the game packs it: red in the low byte, alpha in the high byte.
    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[x + y * width] = abgr;
    }

    public void upload() {
        IntBuffer buf = MemoryUtil.memAllocInt(pixels.length).put(pixels).flip();
        try {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    @Override
    public void close() {}
}
