// Stand-in for NeoForge's RenderLevelStageEvent (net.neoforged.neoforge.client.event): a level render stage with its camera and matrices.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    /**
     * Only three stages, as an enum; NeoForge's Stage is a class with more constants, such as
     * AFTER_SOLID_BLOCKS.
     */
    public enum Stage { AFTER_SKY, AFTER_BLOCK_ENTITIES, AFTER_TRANSLUCENT_BLOCKS }

    private final Stage stage;
    private final Camera camera;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;

    public RenderLevelStageEvent(Stage stage, Camera camera, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        this.stage = stage;
        this.camera = camera;
        this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix;
    }

    public Stage getStage() {
        return stage;
    }

    public Camera getCamera() {
        return camera;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }
}
