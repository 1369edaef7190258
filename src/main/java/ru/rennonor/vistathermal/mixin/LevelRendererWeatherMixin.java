/*
 * Cancels vanilla rain and snow rendering at its head while a thermal feed is active, so no
 * weather is drawn into that render.
 */
package ru.rennonor.vistathermal.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererWeatherMixin {

    @Inject(method = "renderSnowAndRain", at = @At("HEAD"), cancellable = true)
    private void rennonor$noWeatherInThermal(LightTexture lightTexture, float partialTick,
            double camX, double camY, double camZ, CallbackInfo ci) {
        // Active state is read on each call, so weather returns as soon as ThermalFeed reports
        // inactive.
        if (ThermalFeed.isActive()) {
            ci.cancel();
        }
    }
}
