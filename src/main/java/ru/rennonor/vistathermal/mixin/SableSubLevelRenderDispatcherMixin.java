package ru.rennonor.vistathermal.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;
import ru.rennonor.vistathermal.client.thermal.ThermalStructures;

/**
 * Joins Sable's vanilla sub-level renderer to the thermal view: per-craft terrain uniforms before
 * each craft's sections are drawn, the single-block pass flag around the after-sections pass, and
 * the owning craft while its block entities are drawn.
 *
 * <p>{@code @Pseudo + remap=false}: Sable is optional and its classes are not remapped.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.sublevel.render.dispatcher.VanillaSubLevelRenderDispatcher", remap = false)
public abstract class SableSubLevelRenderDispatcherMixin {

    /**
     * Runs just before each craft's chunked draw, while the shader is bound, which
     * {@link ThermalStructures#applyUniforms} requires. Only the thermal terrain shader gets the
     * craft's uniforms.
     */
    @Inject(method = "renderSectionLayer",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/render/vanilla/VanillaChunkedSubLevelRenderData;"
                            + "renderChunkedSubLevel(Lnet/minecraft/client/renderer/RenderType;"
                            + "Lnet/minecraft/client/renderer/ShaderInstance;Lorg/joml/Matrix4f;DDD)V"))
    private void rennonor$craftUniforms(Iterable<ClientSubLevel> subLevels, RenderType renderType,
            ShaderInstance shader, double camX, double camY, double camZ, Matrix4f modelView,
            Matrix4f projection, float partialTick, CallbackInfo ci,
            @Local ClientSubLevel subLevel) {
        if (ThermalFeed.isTerrainShader(shader)) {
            ThermalStructures.applyUniforms(shader, subLevel, camX, camY, camZ);
        }
    }

    /**
     * Single-block crafts are drawn in this pass with the block shaders; while the flag is on,
     * ThermalFeed sends those to the terrain shader.
     */
    @Inject(method = "renderAfterSections", at = @At("HEAD"))
    private void rennonor$singleBlockPassStart(CallbackInfo ci) {
        ThermalFeed.setSingleBlockPass(true);
    }

    @Inject(method = "renderAfterSections", at = @At("RETURN"))
    private void rennonor$singleBlockPassEnd(CallbackInfo ci) {
        ThermalFeed.setSingleBlockPass(false);
    }

    /**
     * Set before every block entity of a craft is handed to the renderer, so the block entity
     * light hook reads the craft's temperature instead of world heat.
     */
    @Inject(method = "renderBlockEntities",
            at = @At(value = "INVOKE",
                    target = "Ldev/ryanhcode/sable/sublevel/render/dispatcher/SubLevelRenderDispatcher$BlockEntityRenderer;"
                            + "render(Lnet/minecraft/world/level/block/entity/BlockEntity;"
                            + "Lcom/mojang/blaze3d/vertex/PoseStack;F)V"))
    private void rennonor$blockEntityStructure(CallbackInfo ci, @Local ClientSubLevel subLevel) {
        ThermalFeed.setBlockEntityStructure(subLevel);
    }

    /** Cleared at every exit, so block entities drawn later count as plain world ones again. */
    @Inject(method = "renderBlockEntities", at = @At("RETURN"))
    private void rennonor$blockEntityStructureEnd(CallbackInfo ci) {
        ThermalFeed.setBlockEntityStructure(null);
    }
}
