// Stand-in for Minecraft's EntityRenderDispatcher (net.minecraft.client.renderer.entity): renderers by entity type, registered by the host.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<Entity>> renderers = new HashMap<>();

    @Nullable
    public EntityRenderer<Entity> getRenderer(Entity entity) {
        return renderers.get(entity.getType());
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<Entity> renderer = getRenderer(entity);
        if (renderer != null) renderer.render(entity, rotationYaw, partialTick, poseStack, buffers, packedLight);
    }
}
