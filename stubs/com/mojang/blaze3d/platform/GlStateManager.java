// Stand-in for Blaze3D's GlStateManager (com.mojang.blaze3d.platform): thin wrappers the mod mixes with its own GL calls, forwarded to LWJGL.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public final class GlStateManager {
    private static int activeTexture = GL13.GL_TEXTURE0;

    private GlStateManager() {}

    public static void _activeTexture(int unit) {
        activeTexture = unit;
        GL13.glActiveTexture(unit);
    }

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public static void _bindTexture(int id) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _pixelStore(int name, int value) {
        GL11.glPixelStorei(name, value);
    }

    // Drawing state only: no-ops.
    public static void _enableCull() {}
    public static void _disableCull() {}
}
