// Stand-in for Vista's VistaLevelRenderer: renders the level into a feed texture (the host's levelPass, no pixels) and tracks nesting.
package net.mehvahdjukaar.vista.client.renderer;

import net.mehvahdjukaar.vista.client.textures.perspective.PerspectiveTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public final class VistaLevelRenderer {
    /** What drawing the level into the feed means here; the host may set it (default: nothing). */
    public static Runnable levelPass = () -> {};

    private static int depth;

    private VistaLevelRenderer() {}

    public static void render(PerspectiveTexture text, BlockEntity renderingToken, SceneCameraSetup cameraSetup,
            float fov, boolean applyPostChain, @Nullable Matrix4f customProjection, @Nullable Vec3 bfsStartOverride,
            @Nullable Integer renderDistanceOverride) {
        depth++;
        try {
            levelPass.run();
        } finally {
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
