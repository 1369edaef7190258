// Stand-in for Vista's VistaLevelRenderer: renders the level into a feed texture from the view finder's camera (the game's level pass, then the feed's post chain) and tracks nesting.
package net.mehvahdjukaar.vista.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.mehvahdjukaar.vista.client.textures.perspective.LiveFeedTexture;
import net.mehvahdjukaar.vista.client.textures.perspective.PerspectiveTexture;
import net.mehvahdjukaar.vista.common.view_finder.ViewFinderBlockEntity;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class VistaLevelRenderer {
    /** Extra drawing the host adds into the feed after the level pass (default: nothing). */
    public static Runnable levelPass = () -> {};

    private static int depth;

    private VistaLevelRenderer() {}

    public static void render(PerspectiveTexture text, BlockEntity renderingToken, SceneCameraSetup cameraSetup,
            float fov, boolean applyPostChain, @Nullable Matrix4f customProjection, @Nullable Vec3 bfsStartOverride,
            @Nullable Integer renderDistanceOverride) {
        depth++;
        Minecraft mc = Minecraft.getInstance();
        Camera playerCamera = mc.gameRenderer.mainCamera;
        try {
            // The feed's camera sits at the lens and looks along the view finder's world orientation
            // (its +Z); view space looks down -Z, hence the half turn before inverting.
            Camera camera = new Camera();
            Quaternionf look = new Quaternionf();
            if (renderingToken instanceof ViewFinderBlockEntity vf) {
                camera.position = vf.getGlobalPosition(1f);
                look = new Quaternionf(vf.getReferenceFrame().getRotation(1f)).mul(vf.getLocalOrientation(1f));
            } else {
                camera.position = Vec3.atCenterOf(renderingToken.getBlockPos());
            }
            mc.gameRenderer.mainCamera = camera;
            Matrix4f modelView = new Matrix4f().rotation(look.rotateY((float) Math.PI).conjugate());
            RenderTarget target = text.getRenderTarget();
            Matrix4f projection = customProjection != null ? customProjection : new Matrix4f().perspective(
                    (float) Math.toRadians(fov), (float) target.width / target.height, 0.05f,
                    mc.gameRenderer.getRenderDistance() * 4f);
            target.bindWrite(true);
            mc.levelRenderer.renderLevel(mc.getTimer(), camera, mc.gameRenderer, mc.gameRenderer.lightTexture(),
                    modelView, projection);
            levelPass.run();
            if (applyPostChain && text instanceof LiveFeedTexture live && live.getPostChain() != null) {
                live.getPostChain().process(mc.getTimer().getGameTimeDeltaPartialTick(false));
            }
            mc.getMainRenderTarget().bindWrite(true);
        } finally {
            mc.gameRenderer.mainCamera = playerCamera;
            depth--;
        }
    }

    public static boolean isRenderingLiveFeed() {
        return depth > 0;
    }

    /** How many feed renders are nested right now (0 outside any). */
    public static int getCurrentDepth() {
        return depth;
    }
}
