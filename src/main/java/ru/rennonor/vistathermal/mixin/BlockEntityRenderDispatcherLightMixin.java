package ru.rennonor.vistathermal.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import ru.rennonor.vistathermal.client.thermal.ThermalFeed;

/**
 * Block entities drawn into a thermal feed carry their temperature slot in the light handed to
 * their renderer; block entities with no known temperature keep their light.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherLightMixin {

    @ModifyArg(method = "setupAndRender", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;render("
                    + "Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;II)V"),
            index = 4)
    private static int rennonor$thermalBlockEntityLight(BlockEntity blockEntity, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        // Takes all of render's arguments, so the block entity comes with the light it modifies.
        return ThermalFeed.blockEntityLight(blockEntity, light);
    }
}
