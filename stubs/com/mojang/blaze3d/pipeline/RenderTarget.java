// Stand-in for Blaze3D's RenderTarget (com.mojang.blaze3d.pipeline): a real GL framebuffer with colour and depth textures, created on first use.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public int frameBufferId = -1;
    private int colorTextureId = -1;
    private int depthTextureId = -1;

    /**
     * Takes its size directly and makes no GL call until a texture id or bindWrite is needed;
     * Minecraft's RenderTarget instead takes a depth flag and creates its GL objects when resized.
     */
    public RenderTarget(int width, int height) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }

    public int getColorTextureId() {
        if (frameBufferId < 0) createBuffers();
        return colorTextureId;
    }

    public int getDepthTextureId() {
        if (frameBufferId < 0) createBuffers();
        return depthTextureId;
    }

    public void bindWrite(boolean setViewport) {
        if (frameBufferId < 0) createBuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GL11.glViewport(0, 0, viewWidth, viewHeight);
    }

    public void unbindWrite() {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    private void createBuffers() {
        colorTextureId = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        depthTextureId = texture(GL30.GL_DEPTH_COMPONENT24, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
        frameBufferId = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTextureId, 0);
    }

    private int texture(int internalFormat, int format, int type) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        return id;
    }
}
