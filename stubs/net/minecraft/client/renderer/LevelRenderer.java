// Stand-in for Minecraft's LevelRenderer (net.minecraft.client.renderer): the level pass in the game's order (target cleared, stage events, terrain layers with their shader set up, entities, block entities, clouds, weather counted), drawing nothing; light colours.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

public class LevelRenderer {
    /** Extra terrain the host draws in a layer while the layer's shader is bound (default: nothing). */
    public static SectionLayerHook sectionLayerHook = (renderType, shader, x, y, z, modelView, projection) -> {};

    public int weatherPasses;

    /** One frame of the level as seen from the camera: fog and sky, solid terrain, entities, block entities, translucent terrain, clouds, weather. */
    public void renderLevel(DeltaTracker deltaTracker, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture,
            Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 cam = camera.getPosition();
        float far = gameRenderer.getRenderDistance();
        if (GLFW.glfwGetCurrentContext() != 0) {
            // The frame starts empty: clear colour, far depth (the sky).
            GL11.glClearColor(0f, 0f, 0f, 0f);
            GL11.glClearDepth(1.0);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        }
        NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(far * 0.75f, far));
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, camera, frustumMatrix, projectionMatrix);
        lightTexture.turnOnLightLayer();
        renderSectionLayer(RenderType.solid(), cam.x, cam.y, cam.z, frustumMatrix, projectionMatrix);
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        for (Entity e : level.entitiesForRendering()) {
            if (e.position().distanceToSqr(cam) > far * far) continue;
            mc.getEntityRenderDispatcher().render(e, e.getX() - cam.x, e.getY() - cam.y, e.getZ() - cam.z, 0f, partialTick,
                    poseStack, buffers, getLightColor(level, level.getBlockState(e.blockPosition()), e.blockPosition()));
        }
        for (BlockEntity be : level.blockEntities()) {
            if (Vec3.atCenterOf(be.getBlockPos()).distanceToSqr(cam) <= far * far) {
                mc.getBlockEntityRenderDispatcher().render(be, partialTick, poseStack, buffers);
            }
        }
        buffers.endBatch();
        stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, camera, frustumMatrix, projectionMatrix);
        renderSectionLayer(RenderType.translucent(), cam.x, cam.y, cam.z, frustumMatrix, projectionMatrix);
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, camera, frustumMatrix, projectionMatrix);
        level.getCloudColor(partialTick);
        renderSnowAndRain(lightTexture, partialTick, cam.x, cam.y, cam.z);
    }

    private static void stage(RenderLevelStageEvent.Stage stage, Camera camera, Matrix4f modelView, Matrix4f projection) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera, modelView, projection));
    }

    public void renderSnowAndRain(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ) {
        weatherPasses++;
    }

    public void renderSectionLayer(RenderType renderType, double x, double y, double z, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        renderType.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        if (shader != null) {
            shader.setDefaultUniforms(VertexFormat.Mode.QUADS, frustumMatrix, projectionMatrix, Minecraft.getInstance().getWindow());
            shader.apply();
            // The compiled sections of the layer are not drawn here.
            sectionLayerHook.draw(renderType, shader, x, y, z, frustumMatrix, projectionMatrix);
            shader.clear();
        }
        renderType.clearRenderState();
    }

    /** Packed sky and block light; no light engine here: full sky light, block light from the state's own emission. */
    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        return 15 << 20 | state.getLightEmission() << 4;
    }

    public interface SectionLayerHook {
        void draw(RenderType renderType, ShaderInstance shader, double x, double y, double z, Matrix4f modelView, Matrix4f projection);
    }
}
