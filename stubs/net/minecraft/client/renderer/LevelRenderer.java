// Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer): the weather pass (counted) and terrain layers (shader set up), drawn nothing; light colours.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class LevelRenderer {
    public int weatherPasses;

    public void renderSnowAndRain(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ) {
        weatherPasses++;
    }

    public void renderSectionLayer(RenderType renderType, double x, double y, double z, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        renderType.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        if (shader != null) {
            shader.setDefaultUniforms(VertexFormat.Mode.QUADS, frustumMatrix, projectionMatrix, Minecraft.getInstance().getWindow());
            shader.apply();
            // The compiled sections of the layer are not drawn here.
            shader.clear();
        }
        renderType.clearRenderState();
    }

    /** Packed sky and block light; no light engine here: full sky light, block light from the state's own emission. */
    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        return 15 << 20 | state.getLightEmission() << 4;
    }
}
