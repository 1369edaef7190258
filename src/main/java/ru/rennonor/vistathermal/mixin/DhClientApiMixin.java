package ru.rennonor.vistathermal.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.rennonor.vistathermal.client.compat.DistantHorizonsGuard;
import ru.rennonor.vistathermal.client.thermal.ThermalDhDepth;
import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * Tells the feed guard when DH has drawn its LODs (and, in a thermal feed, copies DH's depth into
 * the main depth buffer), and drops DH's fade passes in feeds where
 * {@link DistantHorizonsGuard#skipFadeInFeed()} says so.
 *
 * <p>{@code @Pseudo + remap=false}: Distant Horizons is optional and its classes are not remapped.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.api.internal.ClientApi", remap = false)
public abstract class DhClientApiMixin {

    /**
     * TAIL: only a pass that ran to its end counts as drawn LODs. markTerrainDepth itself runs at
     * most once per feed.
     */
    @Inject(method = "renderLods()V", at = @At("TAIL"))
    private void rennonor$lodsRendered(CallbackInfo ci) {
        DistantHorizonsGuard.onLodRendered();
        if (ThermalFeed.isActive()) {
            ThermalDhDepth.markTerrainDepth();
        }
    }

    @Inject(method = {"renderFadeOpaque()V", "renderFadeTransparent()V"}, at = @At("HEAD"), cancellable = true)
    private void rennonor$skipFadeInFeed(CallbackInfo ci) {
        if (DistantHorizonsGuard.skipFadeInFeed()) {
            ci.cancel();
        }
    }
}
