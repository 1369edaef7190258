/*
 * Passes every shader supplier given to RenderSystem.setShader through
 * ThermalFeed.substituteSetShader before the method body uses it.
 */
package ru.rennonor.vistathermal.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

@Mixin(value = RenderSystem.class, remap = false)
public abstract class RenderSystemShaderMixin {

    /**
     * Rewrites the argument at HEAD, so whatever supplier substituteSetShader returns is the one
     * setShader installs.
     */
    @ModifyVariable(method = "setShader", at = @At("HEAD"), argsOnly = true)
    private static Supplier<ShaderInstance> rennonor$thermalShader(
            Supplier<ShaderInstance> supplier) {
        return ThermalFeed.substituteSetShader(supplier);
    }
}
