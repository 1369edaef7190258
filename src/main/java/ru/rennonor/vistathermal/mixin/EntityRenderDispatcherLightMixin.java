package ru.rennonor.vistathermal.mixin;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * Every entity drawn into a thermal feed carries its temperature slot in its packed light, which the
 * thermal entity shader reads back.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherLightMixin {

    @ModifyVariable(method = "render(Lnet/minecraft/world/entity/Entity;DDDFFLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), argsOnly = true)
    private int rennonor$thermalEntityLight(int packedLight, Entity entity) {
        // At HEAD, so the renderer and everything it passes the light to see the slot.
        return ThermalFeed.entityLight(entity, packedLight);
    }
}
