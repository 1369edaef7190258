package ru.rennonor.vistathermal.mixin;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * While a thermal frame is active the thermal lightmap ramp (white, alpha from block light) is bound
 * instead of the vanilla lightmap, so sky light and time of day do not tint the thermal output.
 */
@Mixin(LightTexture.class)
public abstract class LightTextureLightmapMixin {

    @ModifyArg(method = "turnOnLightLayer", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderTexture(ILnet/minecraft/resources/ResourceLocation;)V"),
            index = 1)
    private ResourceLocation rennonor$thermalLightmap(ResourceLocation location) {
        return ThermalFeed.lightmapFor(location);
    }
}
