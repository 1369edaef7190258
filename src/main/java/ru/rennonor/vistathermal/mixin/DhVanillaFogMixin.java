/*
 * Hooks the return of DH's static fog-cancel check. The target is named by string with @Pseudo, so
 * this applies only when DH's class is present. It can only turn a cancel into no cancel and never
 * adds a cancel.
 */
package ru.rennonor.vistathermal.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.rennonor.vistathermal.client.compat.DistantHorizonsGuard;

/**
 * Если DH'шный {@code MixinVanillaFogCommon_neoforge.cancelFog(Camera, FogMode)} отменяет ванильный туман,
 * а {@link DistantHorizonsGuard#keepVanillaFogInFeed()} требует сохранить его в feed'е, отмена снимается.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.commonMixins.MixinVanillaFogCommon_neoforge", remap = false)
public abstract class DhVanillaFogMixin {

    @Inject(method = "cancelFog", at = @At("RETURN"), cancellable = true)
    private static void rennonor$keepVanillaFogInLodlessFeed(Camera camera,
                                                            FogRenderer.FogMode mode,
                                                            CallbackInfoReturnable<Boolean> cir) {
        // getReturnValueZ reads DH's primitive boolean result. When DH returns false, or the guard
        // does not ask to keep fog, DH's result is left as is.
        if (cir.getReturnValueZ() && DistantHorizonsGuard.keepVanillaFogInFeed()) {
            cir.setReturnValue(false);
        }
    }
}
