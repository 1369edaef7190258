/*
 * Hands each ShaderInstance to ThermalFeed.afterApply at the end of its apply method, after the
 * shader's own apply code has run.
 */
package ru.rennonor.vistathermal.mixin;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

@Mixin(ShaderInstance.class)
public abstract class ShaderInstanceApplyMixin {

    @Inject(method = "apply", at = @At("TAIL"))
    private void rennonor$thermalAfterApply(CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not statically a ShaderInstance.
        ThermalFeed.afterApply((ShaderInstance) (Object) this);
    }
}
