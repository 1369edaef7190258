// Stand-in for Minecraft's EffectInstance (net.minecraft.client.renderer): a post pass program, loads shaders/program/<name>.json and exposes its uniforms; links its GLSL when a GL context is current.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public class EffectInstance {
    private final String name;
    private final Map<String, Uniform> uniforms;
    private final ShaderInstance.Program program;
    private final Map<String, IntSupplier> samplers = new LinkedHashMap<>();

    public EffectInstance(ResourceProvider provider, String name) throws IOException {
        this.name = name;
        ResourceLocation id = ResourceLocation.parse(name);
        program = new ShaderInstance.Program(provider, id.getNamespace(), "shaders/program/", id.getPath());
        uniforms = program.uniforms;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return program.id;
    }

    @Nullable
    public Uniform getUniform(String name) {
        return uniforms.get(name);
    }

    public AbstractUniform safeGetUniform(String name) {
        Uniform u = uniforms.get(name);
        return u != null ? u : ShaderInstance.DUMMY;
    }

    public void setSampler(String name, IntSupplier texture) {
        samplers.put(name, texture);
    }

    // The samplers take units 0.. in the order they were set.
    public void apply() {
        // The JSON's blend mode is never applied, while the game's EffectInstance sets it in
        // apply.
        program.apply();
        // With no current GL context the id is 0, so no texture is bound, while the game always
        // has a linked program.
        if (program.id == 0) return;
        int unit = 0;
        for (Map.Entry<String, IntSupplier> s : samplers.entrySet()) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, s.getValue().getAsInt());
            GL20.glUniform1i(GL20.glGetUniformLocation(program.id, s.getKey()), unit++);
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    public void clear() {
        program.clear();
        if (program.id == 0) return;
        for (int unit = samplers.size() - 1; unit >= 0; unit--) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }
    }
}
