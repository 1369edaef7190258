package ru.rennonor.vistathermal.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * Block entity renderers that look up their own light still get the temperature slot that
 * ThermalHotBlockEntities forces while it draws them.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererLightColorMixin {

    // The full descriptor keeps the (level, pos) overload, which calls this one, from being
    // relit twice. ModifyReturnValue, not a cancellable Inject: this runs for every light lookup.
    @ModifyReturnValue(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;"
            + "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"))
    private static int rennonor$relightDuringBlockEntity(int light) {
        return ThermalFeed.relightDuringBlockEntity(light);
    }
}
