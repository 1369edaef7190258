package ru.rennonor.vistathermal.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import ru.rennonor.vistathermal.client.compat.DistantHorizonsGuard;

/**
 * DH reads the camera position from the game renderer's main camera, which a live feed swaps for
 * its own; the lookup goes through {@link DistantHorizonsGuard#cameraForDh} so DH can be handed the
 * player's real camera.
 *
 * <p>{@code @Pseudo + remap=false}: the target class belongs to another mod and is not remapped.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftRenderWrapper_neoforge", remap = false)
public abstract class DhRenderWrapperCameraMixin {

    @Redirect(method = "getCameraExactPosition",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/GameRenderer;getMainCamera()Lnet/minecraft/client/Camera;"))
    private Camera rennonor$cameraForDh(GameRenderer gameRenderer) {
        return DistantHorizonsGuard.cameraForDh(gameRenderer);
    }
}
