/*
 * Injects a callback at each return of six query methods on another mod's render-wrapper class and
 * passes each method's name and return value to DhProbe.log, which does nothing unless the probe
 * property is set. The callbacks only read the result and never replace it, so the wrapped methods
 * return as before.
 */
package ru.rennonor.vistathermal.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.rennonor.vistathermal.client.thermal.DhProbe;

/**
 * Diagnostic hooks on DH's {@code MinecraftRenderWrapper_neoforge} query methods; each return value is
 * passed to {@link ru.rennonor.vistathermal.client.thermal.DhProbe}.
 *
 * <p>{@code @Pseudo + remap=false}: the target class belongs to another mod and is not remapped.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftRenderWrapper_neoforge", remap = false)
public abstract class DhRenderWrapperProbeMixin {

    /**
     * Because the type is Object, the handler needs no compile-time type from the other mod; at
     * RETURN, getReturnValue holds the value about to be returned.
     */
    @Inject(method = "getCameraExactPosition", at = @At("RETURN"))
    private void rennonor$probeCamera(CallbackInfoReturnable<Object> cir) {
        DhProbe.log("getCameraExactPosition", cir.getReturnValue());
    }

    @Inject(method = "getTargetFramebuffer", at = @At("RETURN"))
    private void rennonor$probeFramebuffer(CallbackInfoReturnable<Integer> cir) {
        DhProbe.log("getTargetFramebuffer", cir.getReturnValue());
    }

    @Inject(method = "getTargetFramebufferViewportWidth", at = @At("RETURN"))
    private void rennonor$probeViewport(CallbackInfoReturnable<Integer> cir) {
        DhProbe.log("getTargetFramebufferViewportWidth", cir.getReturnValue());
    }

    @Inject(method = "getRenderDistance", at = @At("RETURN"))
    private void rennonor$probeRenderDistance(CallbackInfoReturnable<Integer> cir) {
        DhProbe.log("getRenderDistance", cir.getReturnValue());
    }

    /**
     * The float parameter mirrors getFogColor's own argument, since an injector handler must list
     * the target method's parameters before the callback info.
     */
    @Inject(method = "getFogColor", at = @At("RETURN"))
    private void rennonor$probeFog(float partialTicks, CallbackInfoReturnable<Object> cir) {
        DhProbe.log("getFogColor", cir.getReturnValue());
    }

    @Inject(method = "getGlDepthTextureId", at = @At("RETURN"))
    private void rennonor$probeDepthTex(CallbackInfoReturnable<Integer> cir) {
        DhProbe.log("getGlDepthTextureId", cir.getReturnValue());
    }
}
