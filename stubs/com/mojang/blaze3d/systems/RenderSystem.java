// Stand-in for Blaze3D's RenderSystem (com.mojang.blaze3d.systems): keeps the state the mod reads back, draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static Thread renderThread;
    private static final Queue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();
    private static ShaderInstance shader;
    private static final float[] FOG_COLOR = new float[4];
    private static final int[] TEXTURES = new int[12];
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);

    private RenderSystem() {}

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void recordRenderCall(Runnable call) {
        QUEUE.add(call);
    }

    public static void replayQueue() {
        for (Runnable call; (call = QUEUE.poll()) != null; ) call.run();
    }

    /**
     * Runs the supplier at once on any thread; Minecraft's RenderSystem queues the change with
     * recordRenderCall when called off the render thread.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static float[] getShaderFogColor() {
        return FOG_COLOR;
    }

    public static void setShaderFogColor(float r, float g, float b, float a) {
        FOG_COLOR[0] = r;
        FOG_COLOR[1] = g;
        FOG_COLOR[2] = b;
        FOG_COLOR[3] = a;
    }

    /**
     * A unit outside 0 to 11 throws here; the game ignores such a unit and, off the render thread,
     * defers the store to the render queue.
     */
    public static void setShaderTexture(int unit, int id) {
        TEXTURES[unit] = id;
    }

    /** The texture registered under the id, as its GL id (0 when none is registered). */
    public static void setShaderTexture(int unit, ResourceLocation id) {
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(id);
        TEXTURES[unit] = texture != null ? texture.getId() : 0;
    }

    public static int getShaderTexture(int unit) {
        return TEXTURES[unit];
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    // Drawing state only: no-ops.
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {}
    public static void backupProjectionMatrix() {}
    public static void restoreProjectionMatrix() {}
    public static void applyModelViewMatrix() {}
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthFunc(int func) {}
    public static void depthMask(boolean write) {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enablePolygonOffset() {}
    public static void disablePolygonOffset() {}
    public static void polygonOffset(float factor, float units) {}
    public static void viewport(int x, int y, int width, int height) {}
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}
}
