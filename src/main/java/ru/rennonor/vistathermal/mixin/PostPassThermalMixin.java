package ru.rennonor.vistathermal.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * Feeds the thermal post chain: its passes get the frame's uniforms, and the auto-gain pass is read
 * back once drawn. Both hooks filter on the effect's name, so other post chains are untouched.
 */
@Mixin(PostPass.class)
public abstract class PostPassThermalMixin {

    @Shadow
    @Final
    private EffectInstance effect;

    @Shadow
    @Final
    public RenderTarget outTarget;

    @Inject(method = "process", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/EffectInstance;apply()V"))
    private void rennonor$thermalPostUniforms(float partialTick, CallbackInfo ci) {
        // Before apply(), which uploads the uniforms; values set after it would miss this pass.
        ThermalFeed.applyPostUniforms(effect);
    }

    @Inject(method = "process", at = @At("TAIL"))
    private void rennonor$thermalReadLevel(float partialTick, CallbackInfo ci) {
        // At TAIL the pass has written its output target, so the level pixel can be read.
        ThermalFeed.readLevel(effect, outTarget);
    }
}
