// Stand-in for Minecraft's EntityRenderer (net.minecraft.client.renderer.entity): draws one entity.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public interface EntityRenderer<T extends Entity> {
    void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight);
}
