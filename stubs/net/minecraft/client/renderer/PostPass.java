// Stand-in for Minecraft's PostPass (net.minecraft.client.renderer): one post effect from an input to an output target; with a current GL context draws a full-screen quad into the output.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.util.function.IntSupplier;

import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class PostPass {
    private static int quadVao;
    private static int quadVbo;

    private final EffectInstance effect;
    public final RenderTarget inTarget;
    public final RenderTarget outTarget;

    public PostPass(ResourceProvider provider, String name, RenderTarget inTarget, RenderTarget outTarget) throws IOException {
        this.effect = new EffectInstance(provider, name);
        this.inTarget = inTarget;
        this.outTarget = outTarget;
        effect.setSampler("DiffuseSampler", inTarget::getColorTextureId);
    }

    public void addAuxAsset(String name, IntSupplier texture) {
        effect.setSampler(name, texture);
    }

    public void process(float partialTick) {
        boolean gl = GLFW.glfwGetCurrentContext() != 0 && effect.getId() != 0;
        if (gl) inTarget.unbindWrite();
        effect.safeGetUniform("ProjMat").set(new Matrix4f().setOrtho(0f, outTarget.width, 0f, outTarget.height, 0.1f, 1000f));
        effect.safeGetUniform("InSize").set((float) inTarget.width, (float) inTarget.height);
        effect.safeGetUniform("OutSize").set((float) outTarget.width, (float) outTarget.height);
        effect.safeGetUniform("Time").set(partialTick);
        effect.apply();
        if (gl) {
            // The output is not cleared before it is drawn into, while the game clears it first.
            outTarget.bindWrite(true);
            // Blending is always off here, while the game uses the blend mode from the effect's
            // JSON.
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDepthFunc(GL11.GL_ALWAYS);
            if (quadVao == 0) {
                quadVao = GL30.glGenVertexArrays();
                quadVbo = GL15.glGenBuffers();
            }
            GL30.glBindVertexArray(quadVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, quadVbo);
            float w = outTarget.width, h = outTarget.height;
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, new float[]{0f, 0f, w, 0f, w, h, 0f, h}, GL15.GL_STREAM_DRAW);
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 0, 0L);
            GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
            GL30.glBindVertexArray(0);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            outTarget.unbindWrite();
        }
        effect.clear();
    }

    public EffectInstance getEffect() {
        return effect;
    }
}
