// Stand-in for Minecraft's GameRenderer (net.minecraft.client.renderer): the main camera, render distance and built-in shaders.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    public static ShaderInstance positionColorShader;

    public Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public static ShaderInstance getPositionColorShader() {
        return positionColorShader;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public float getRenderDistance() {
        // This is worked out on each call, while the game stores it once per tick.
        return Minecraft.getInstance().options.getEffectiveRenderDistance() * 16f;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }
}
