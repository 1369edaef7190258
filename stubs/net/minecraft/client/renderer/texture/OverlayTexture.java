// Stand-in for Minecraft's OverlayTexture (net.minecraft.client.renderer.texture): the "no overlay" packed coordinate.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
}
