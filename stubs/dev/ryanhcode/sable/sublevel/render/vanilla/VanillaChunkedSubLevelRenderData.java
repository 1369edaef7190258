// Stand-in for Sable's per-sub-level chunked render data (vanilla path): a chunked draw, counted instead of drawn.
package dev.ryanhcode.sable.sublevel.render.vanilla;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VanillaChunkedSubLevelRenderData {
    public int draws;

    public void renderChunkedSubLevel(RenderType renderType, ShaderInstance shader, Matrix4f modelView,
            double camX, double camY, double camZ) {
        draws++;
    }
}
