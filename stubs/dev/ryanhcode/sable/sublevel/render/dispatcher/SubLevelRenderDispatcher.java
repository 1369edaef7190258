// Stand-in for Sable's sub-level render dispatcher interface: the three passes that draw sub-levels and the block entity callback.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;

public interface SubLevelRenderDispatcher {

    void renderSectionLayer(Iterable<ClientSubLevel> subLevels, RenderType renderType, ShaderInstance shader,
            double camX, double camY, double camZ, Matrix4f modelView, Matrix4f projection, float partialTick);

    void renderAfterSections(Iterable<ClientSubLevel> subLevels, double camX, double camY, double camZ,
            Matrix4f modelView, Matrix4f projection, float partialTick);

    void renderBlockEntities(Iterable<ClientSubLevel> subLevels, BlockEntityRenderer renderer,
            double camX, double camY, double camZ, float partialTick);

    /** Draws one block entity of a sub-level; the pose is camera-relative and already placed by the sub-level's pose. */
    interface BlockEntityRenderer {
        void render(BlockEntity blockEntity, PoseStack poseStack, float partialTick);
    }
}
