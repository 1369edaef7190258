// Stand-in for Sable's vanilla sub-level renderer: walks the sub-levels, counts section draws, places block entities by the render pose.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;

public class VanillaSubLevelRenderDispatcher implements SubLevelRenderDispatcher {
    private final Map<ClientSubLevel, VanillaChunkedSubLevelRenderData> renderData = new WeakHashMap<>();

    public VanillaChunkedSubLevelRenderData getRenderData(ClientSubLevel subLevel) {
        return renderData.computeIfAbsent(subLevel, k -> new VanillaChunkedSubLevelRenderData());
    }

    @Override
    public void renderSectionLayer(Iterable<ClientSubLevel> subLevels, RenderType renderType, ShaderInstance shader,
            double camX, double camY, double camZ, Matrix4f modelView, Matrix4f projection, float partialTick) {
        for (ClientSubLevel subLevel : subLevels) {
            getRenderData(subLevel).renderChunkedSubLevel(renderType, shader, modelView, camX, camY, camZ);
        }
    }

    /** Single-block sub-levels would be drawn here by the block renderer; nothing is drawn. */
    @Override
    public void renderAfterSections(Iterable<ClientSubLevel> subLevels, double camX, double camY, double camZ,
            Matrix4f modelView, Matrix4f projection, float partialTick) {
    }

    /** Hands each live block entity in a sub-level's plot to the renderer, placed by the sub-level's render pose. */
    @Override
    public void renderBlockEntities(Iterable<ClientSubLevel> subLevels, BlockEntityRenderer renderer,
            double camX, double camY, double camZ, float partialTick) {
        PoseStack poseStack = new PoseStack();
        for (ClientSubLevel subLevel : subLevels) {
            Pose3dc pose = subLevel.renderPose();
            Quaternionf orientation = new Quaternionf(pose.orientation());
            for (BlockEntity be : subLevel.getLevel().blockEntities()) {
                BlockPos p = be.getBlockPos();
                if (be.isRemoved() || !subLevel.getPlot().contains(new ChunkPos(p))) continue;
                Vector3d at = pose.transformPosition(new Vector3d(p.getX(), p.getY(), p.getZ()), new Vector3d())
                        .sub(camX, camY, camZ);
                poseStack.setIdentity();
                poseStack.last().pose().translation((float) at.x, (float) at.y, (float) at.z).rotate(orientation)
                        .scale((float) pose.scale().x(), (float) pose.scale().y(), (float) pose.scale().z());
                poseStack.last().normal().rotation(orientation);
                renderer.render(be, poseStack, partialTick);
            }
        }
    }
}
