/*
 * Wraps each vista feed render so it runs inside a thermal scope and a guarded Distant Horizons
 * state. Before the render it pushes the thermal view finder, or null, and records the real
 * camera. It also starts the Distant Horizons and thermal depth feeds and saves the Distant
 * Horizons render state and the shader fog colour. After the render it pops the thermal scope and
 * restores those in the finally block. As a result the thermal scope is popped and the fog and
 * Distant Horizons state are restored even when the render throws.
 */
package ru.rennonor.vistathermal.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.mehvahdjukaar.vista.client.renderer.SceneCameraSetup;
import net.mehvahdjukaar.vista.client.renderer.VistaLevelRenderer;
import net.mehvahdjukaar.vista.client.textures.perspective.PerspectiveTexture;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;

import ru.rennonor.vistathermal.client.CameraOverlay;
import ru.rennonor.vistathermal.client.compat.DistantHorizonsGuard;
import ru.rennonor.vistathermal.client.thermal.ThermalDhDepth;
import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

@Mixin(value = VistaLevelRenderer.class, remap = false)
public abstract class VistaLevelRendererMixin {

    @WrapMethod(method = "render(Lnet/mehvahdjukaar/vista/client/textures/perspective/PerspectiveTexture;"
                + "Lnet/minecraft/world/level/block/entity/BlockEntity;"
                + "Lnet/mehvahdjukaar/vista/client/renderer/SceneCameraSetup;"
                + "FZLorg/joml/Matrix4f;Lnet/minecraft/world/phys/Vec3;Ljava/lang/Integer;)V")
    private static void rennonor$wrapFeedRender(PerspectiveTexture texture,
            BlockEntity renderingToken, SceneCameraSetup cameraSetup, float fov,
            boolean applyPostChain, @Nullable Matrix4f customProjection,
            @Nullable Vec3 bfsStartOverride, @Nullable Integer renderDistanceOverride,
            Operation<Void> original) {
        // Null is pushed for non-view-finder or non-thermal renders, so every push is matched by
        // the pop in finally.
        ThermalFeed.push(renderingToken instanceof ViewFinderBlockEntity vf
                && ThermalFeed.isThermal(vf) ? vf : null);
        DistantHorizonsGuard.rememberRealCamera(Minecraft.getInstance());
        // The flag returned here is handed back to onFeedEnd after the render.
        boolean dhLodFlag = DistantHorizonsGuard.onFeedStart();
        ThermalDhDepth.onFeedStart();
        Object[] dhState = DistantHorizonsGuard.captureRenderState();
        // The fog colour is copied so that any later change to the returned array cannot alter the
        // saved values.
        float[] fog = RenderSystem.getShaderFogColor().clone();
        try {
            original.call(texture, renderingToken, cameraSetup, fov, applyPostChain,
                    customProjection, bfsStartOverride, renderDistanceOverride);
            // The overlay is drawn for any view finder, thermal or not, and only when the original
            // render returns normally.
            if (renderingToken instanceof ViewFinderBlockEntity vf) {
                CameraOverlay.draw(texture, vf);
            }
        } finally {
            ThermalFeed.pop();
            RenderSystem.setShaderFogColor(fog[0], fog[1], fog[2], fog[3]);
            DistantHorizonsGuard.restoreRenderState(dhState);
            DistantHorizonsGuard.onFeedEnd(dhLodFlag);
        }
    }
}
