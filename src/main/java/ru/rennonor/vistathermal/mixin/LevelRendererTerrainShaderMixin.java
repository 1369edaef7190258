package ru.rennonor.vistathermal.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * Terrain layers of a thermal feed are drawn with the thermal terrain shader. The layer takes its
 * shader from RenderSystem once, so that one read is swapped, and the swap is undone after the
 * sections are drawn.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererTerrainShaderMixin {

    @ModifyExpressionValue(method = "renderSectionLayer", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;getShader()Lnet/minecraft/client/renderer/ShaderInstance;"))
    private ShaderInstance rennonor$thermalTerrainShader(ShaderInstance shader, RenderType renderType,
            double x, double y, double z, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        // Hands the original back when no thermal frame is active.
        return ThermalFeed.substituteShader(shader, renderType, frustumMatrix, projectionMatrix);
    }

    @Inject(method = "renderSectionLayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V"))
    private void rennonor$restoreTerrainShader(RenderType renderType, double x, double y, double z,
            Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        // Before clearRenderState, so blending is back on before the layer clears its own state.
        ThermalFeed.restoreShader();
    }
}
