// Stand-in for Minecraft's DynamicTexture (net.minecraft.client.renderer.texture): an image uploaded to its own GL texture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

public class DynamicTexture extends AbstractTexture {
    @Nullable
    private final NativeImage pixels;

    public DynamicTexture(int width, int height, boolean useCalloc) {
        pixels = new NativeImage(width, height, useCalloc);
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        GlStateManager._bindTexture(getId());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        pixels.upload();
    }
}
