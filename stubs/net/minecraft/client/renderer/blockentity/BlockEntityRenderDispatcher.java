// Stand-in for Minecraft's BlockEntityRenderDispatcher (net.minecraft.client.renderer.blockentity): renderers by block entity type, registered by the host.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    public final Map<Class<?>, BlockEntityRenderer<BlockEntity>> renderers = new HashMap<>();

    @Nullable
    public BlockEntityRenderer<BlockEntity> getRenderer(BlockEntity be) {
        return renderers.get(be.getClass());
    }
}
