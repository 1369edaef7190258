// Stand-in for Minecraft's BlockEntityRenderDispatcher (net.minecraft.client.renderer.blockentity): renderers by block entity type, registered by the host.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    public final Map<Class<?>, BlockEntityRenderer<BlockEntity>> renderers = new HashMap<>();

    @Nullable
    public BlockEntityRenderer<BlockEntity> getRenderer(BlockEntity be) {
        return renderers.get(be.getClass());
    }

    public void render(BlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        BlockEntityRenderer<BlockEntity> renderer = getRenderer(blockEntity);
        if (renderer != null) setupAndRender(renderer, blockEntity, partialTick, poseStack, buffers);
    }

    private static <T extends BlockEntity> void setupAndRender(BlockEntityRenderer<T> renderer, T blockEntity, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers) {
        Level level = blockEntity.getLevel();
        // Without a level the block entity is drawn full bright.
        int light = level != null
                ? LevelRenderer.getLightColor(level, level.getBlockState(blockEntity.getBlockPos()), blockEntity.getBlockPos())
                : 0xF000F0;
        renderer.render(blockEntity, partialTick, poseStack, buffers, light, OverlayTexture.NO_OVERLAY);
    }
}
