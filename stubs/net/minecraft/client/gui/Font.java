// Stand-in for Minecraft's Font (net.minecraft.client.gui): draws nothing, records the strings drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public class Font {
    public enum DisplayMode { NORMAL }

    public final List<String> drawn = new ArrayList<>();

    /**
     * Only records the text, while the game's Font adds glyph quads to the buffers.
     */
    public void drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int background, int packedLight) {
        drawn.add(text);
    }
}
